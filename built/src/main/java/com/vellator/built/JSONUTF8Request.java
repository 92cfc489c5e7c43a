/*
 * Extends Volley's JsonRequest so the request body goes out as JSON text and the response bytes
 * are decoded strictly as UTF-8.
 */
package com.vellator.built;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONObject;

/**
 * A Volley JSON request that reads the response body as UTF-8, whatever charset the server names.
 */
class JSONUTF8Request extends JsonRequest<JSONObject> {

    JSONUTF8Request(boolean isUTF8, int method, String url, JSONObject requestBody,
                    Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null body is passed on as null, so no request body is sent.
        super(method, url, requestBody == null ? null : requestBody.toString(), listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            String body = new String(response.data, "UTF-8");
            return Response.success(new JSONObject(body), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            // Undecodable bytes or text that is not a JSON object both become a ParseError for the
            // error listener.
            return Response.error(new ParseError(e));
        }
    }
}
