/*
 * Builds a Volley JSON request for a caller-supplied URL, queues it through
 * Built.addToRequestQueue and reports the parsed response or an error JSON to the
 * ICustomRequestHTTP owner. The caller first configures it through setters (headers, request
 * method or extension method, body, query parameters, info key and callback) and then calls send.
 * send appends the query string, picks the scheme key, merges fixed headers onto the caller's and
 * creates the request. A successful response is stored in responseJSON, which getResponse reads
 * back, before onRequestFinished is called. Volley errors, and exceptions thrown while send builds
 * the request, both go through generateBuiltError to onRequestFailed.
 */
package com.vellator.built;

import android.net.Uri;
import android.text.TextUtils;

import com.vellator.built.utilities.BuiltAppConstants;
import com.vellator.built.utilities.BuiltSharedPrefrence;
import com.vellator.built.utilities.RawAppUtils;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

public class HttpCustomRequest implements IURLRequestHTTP {

    private static final String TAG = "HttpCustomRequest";
    private ICustomRequestHTTP request;
    private JSONObject responseJSON;
    /**
     * Stored by reference from setHeaders and not copied, so changes the caller makes before send
     * are included.
     */
    private WeakHashMap<String, Object> requestHeaders;
    private WeakHashMap<String, Object> requestParameter;
    private String urlPath;
    private JSONUTF8Request jsonObjectRequest;
    private BuiltAppConstants.RequestMethod method;
    /**
     * When set, this takes precedence over method in send.
     */
    private BuiltExtension.RequestMethod extMethod;
    private JSONObject requestJSON;
    private String requestInfo;
    private ResultCallBack callBackObject;
    private String controller;

    /*
        To set the inputs to custom Url.
     */
    HttpCustomRequest(String urlToCall, ICustomRequestHTTP request) {
        this.urlPath = urlToCall;
        this.request = request;
    }

    /**
     * Keys and values are URL-encoded and joined. The order follows the map's iteration order and
     * is not fixed.
     */
    private String buildQueryString(WeakHashMap<String, Object> requestParameter) {
        // Given {"q": "a b"}, the result is "?q=a%20b"; a null value is written as the text
        // "null".
        if (requestParameter != null && requestParameter.size() > 0) {
            String urlParams = null;
            for (Map.Entry<String, Object> e : requestParameter.entrySet()) {
                if (urlParams == null) {
                    urlParams = "?" + Uri.encode(e.getKey()) + "=" + Uri.encode(String.valueOf(e.getValue()));
                } else {
                    urlParams += "&" + Uri.encode(e.getKey()) + "=" + Uri.encode(String.valueOf(e.getValue()));
                }
            }
            return urlParams;
        }
        return null;
    }

    /*
        To send the request to web api.
     */
    @Override
    public void send() {
        try {
            String url = null;
            // This default is kept when the URL contains neither scheme constant.
            String httpsORhttp = BuiltAppConstants.URLSCHEMA_HTTPS;
            HashMap<String, String> headers = new HashMap<String, String>();

            // The query string is rebuilt for the URL; buildQueryString returns null when the map
            // is empty.
            if (requestParameter != null && buildQueryString(requestParameter) != null) {
                url = urlPath + buildQueryString(requestParameter);
            } else {
                url = urlPath;
            }

            // The https test runs first, so a URL matching both constants gets the https key.
            if (url.contains(BuiltAppConstants.URLSCHEMA_HTTPS)) {
                httpsORhttp = BuiltAppConstants.URLSCHEMA_HTTPS;
            } else if (url.contains(BuiltAppConstants.URLSCHEMA_HTTP)) {
                httpsORhttp = BuiltAppConstants.URLSCHEMA_HTTP;
            }

            // setHeaders must have been called first; a null map throws here, and the outer catch
            // reports the failure.
            for (Map.Entry<String, Object> entry : requestHeaders.entrySet()) {
                // Every header value must be a String, or the cast fails and the request fails.
                headers.put(entry.getKey(), (String) entry.getValue());
            }
            // These are put after the caller's headers, so they replace caller values under the
            // same names. The User-Agent is defaultUserAgent() followed by "/4.2.0".
            headers.put("Content-Type", "application/json; charset=utf-8");
            headers.put("User-Agent", defaultUserAgent() + "/" + "4.2.0");

            // device_id is added only when an application context exists and a non-empty
            // registration id is stored.
            if(Built.applicationContext!=null && !TextUtils.isEmpty(BuiltSharedPrefrence.getRegistrationId(Built.applicationContext))) {
                headers.put("device_id", BuiltSharedPrefrence.getRegistrationId(Built.applicationContext));
            }
            /*
                If the request method is defined by an extension, the request is sent with that method.
             */

            if (extMethod != null) {
                jsonObjectRequest = new JSONUTF8Request(true, extMethod.getValue(), url,
                        requestJSON, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        responseJSON = response;
                        // A null response calls neither onRequestFinished nor onRequestFailed, so
                        // the owner is not told anything.
                        if (responseJSON != null) {
                            request.onRequestFinished(HttpCustomRequest.this);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        generateBuiltError(error);
                    }
                }) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return headers;
                    }

                };

                // Caching is turned off only on this extension branch; the other branch keeps
                // Volley's default.
                jsonObjectRequest.setShouldCache(false);
                // The timeout is 15000 ms with zero retries and a backoff multiplier of 0, so a
                // timeout fails at once.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0));
                Built.addToRequestQueue(httpsORhttp, jsonObjectRequest, requestInfo);
            } else {
                
                // Reached only when no extension method is set; method must then be non-null, or
                // the request fails.
                jsonObjectRequest = new JSONUTF8Request(true, method.getValue(), url,
                        requestJSON, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        responseJSON = response;
                        if (responseJSON != null) {
                            request.onRequestFinished(HttpCustomRequest.this);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        generateBuiltError(error);
                    }
                }) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return headers;
                    }

                };

                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0));
                Built.addToRequestQueue(httpsORhttp, jsonObjectRequest, requestInfo);
            }

        } catch (Exception e) {
            // The wrapped error has no networkResponse, so generateBuiltError reports status 0
            // with e.toString() as the message.
            generateBuiltError(new VolleyError(e));
        }
    }

    /*
        Builds the error response from the Volley error and reports the failure to the request.
     */
    private void generateBuiltError(VolleyError error) {
        try {
            // These defaults, status 0 and the generic message, are what the owner gets unless a
            // server body replaces them.
            int statusCode=0;
            responseJSON=new JSONObject();
            responseJSON.put("error_message", "Oops! Something went wrong. Please try again.");

            if (error!=null){
                try {
                    if (error.networkResponse!=null) {
                        if (error.networkResponse!=null) {
                            // When the server sent a body, its status code is kept and the body is
                            // decoded as UTF-8 and parsed as JSON, replacing the default message.
                            // A body that is not JSON throws, and the inner catch reports the
                            // default JSON with status 0.
                            if (error.networkResponse.data!=null) {
                                statusCode=error.networkResponse.statusCode;
                                String str = new String(error.networkResponse.data, "utf-8");
                                if(str!=null){
                                    responseJSON = new JSONObject(str);
                                }else{
                                    responseJSON = new JSONObject();
                                }

                            } else {
                                // toString equals the bare class name only when the error has no
                                // message, so a TimeoutError without a message maps to the retry
                                // text. An error that carries a message skips these cases and uses
                                // getMessage.
                                if (error.toString().equalsIgnoreCase("com.android.volley.NoConnectionError")) {
                                    responseJSON.put("error_message", "Connection error");
                                } else if (error.toString().equalsIgnoreCase("com.android.volley.AuthFailureError")) {
                                    responseJSON.put("error_message", "Authentication Not present.");
                                } else if (error.toString().equalsIgnoreCase("com.android.volley.NetworkError")) {
                                    responseJSON.put("error_message", "Network not available.");
                                } else if (error.toString().equalsIgnoreCase("com.android.volley.ParseError")) {
                                    responseJSON.put("error_message", "Parsing Error.");
                                } else if (error.toString().equalsIgnoreCase("com.android.volley.ServerError")) {
                                    responseJSON.put("error_message", "Server interaction went wrong, Please try again.");
                                } else if (error.toString().equalsIgnoreCase("com.android.volley.TimeoutError")) {
                                    responseJSON.put("error_message", "Server interaction went wrong, Please try again.");
                                } else if(error.getMessage()!=null) {
                                    responseJSON.put("error_message", error.getMessage());
                                }
                                // The raw error text is also nested as {"errors": {"errors":
                                // "<error text>"}}.
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("errors", error.toString());
                                responseJSON.put("errors", jsonObject);
                            }
                        }

                    } else {
                        if (error.toString().equalsIgnoreCase("com.android.volley.NoConnectionError")) {
                            responseJSON.put("error_message", "Connection error");
                        } else if (error.toString().equalsIgnoreCase("com.android.volley.AuthFailureError")) {
                            responseJSON.put("error_message", "Authentication Not present.");
                        } else if (error.toString().equalsIgnoreCase("com.android.volley.NetworkError")) {
                            responseJSON.put("error_message", "Network not available.");
                        } else if (error.toString().equalsIgnoreCase("com.android.volley.ParseError")) {
                            responseJSON.put("error_message", "Parsing Error.");
                        } else if (error.toString().equalsIgnoreCase("com.android.volley.ServerError")) {
                            responseJSON.put("error_message", "Server interaction went wrong, Please try again.");
                        } else if (error.toString().equalsIgnoreCase("com.android.volley.TimeoutError")) {
                            responseJSON.put("error_message", "Server interaction went wrong, Please try again.");
                        } else if(error.getMessage()!=null) {
                            responseJSON.put("error_message", error.getMessage());
                        }
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("errors", error.toString());
                        responseJSON.put("errors", jsonObject);
                    }
                    // The status code is non-zero only when the server sent a body.
                    request.onRequestFailed(responseJSON, statusCode,callBackObject);

                } catch (Exception e) {
                    request.onRequestFailed(responseJSON, 0,callBackObject);
                }

            }else{
                // A null error still produces a failure, carrying the generic message and status
                // 0.
                request.onRequestFailed(responseJSON, 0,callBackObject);
            }
        } catch (Exception e) {
            // If building the error JSON or the owner's onRequestFailed throws here, the exception
            // is only logged.
            RawAppUtils.showLog(TAG, e.toString());
        }
    }

    /**
     * @return The "http.agent" system property, or "Java" followed by the Java version (ex. "Java1.6.0_22")
     */
    private String defaultUserAgent() {
        String agent = System.getProperty("http.agent");
        return (agent != null) ? agent : ("Java" + System.getProperty("java.version"));
    }

    /*
       This method is to set the headers in WeakHashMap type
    */
    @Override
    public void setHeaders(WeakHashMap<String, Object> headers) {
        this.requestHeaders = headers;
    }

    @Override
    public void setInfo(String requestInfo) {
        this.requestInfo = requestInfo;

    }

    @Override
    public WeakHashMap<String, Object> getHeaders() {
        return requestHeaders;
    }

    @Override
    public void setController(String controller) {
        this.controller = controller;

    }

    @Override
    public String getController() {
        return controller;
    }

    @Override
    public void setCallBackObject(ResultCallBack resultCallback) {
        this.callBackObject = resultCallback;
    }

    @Override
    public ResultCallBack getCallBackObject() {
        return null;
    }

    @Override
    public void setRequestMethod(BuiltAppConstants.RequestMethod requestMethod) {
        this.method = requestMethod;
    }

    public void setRequestMethod(BuiltExtension.RequestMethod requestMethod) {
        this.extMethod = requestMethod;
    }

    @Override
    public BuiltAppConstants.RequestMethod getRequestMethod() {
        return null;
    }

    @Override
    public JSONObject getResponse() {
        return responseJSON;
    }

    @Override
    public void setTreatDuplicateKeysAsArrayItems(boolean treatDuplicateKeysAsArrayItems) {}

    @Override
    public boolean getTreatDuplicateKeysAsArrayItems() {
        return false;
    }

    /**
     * The body sent with the request; it must be set before send.
     */
    void setRequestJSON(JSONObject requestJSON) {
        this.requestJSON = requestJSON;
    }

    /**
     * A null or empty map leaves the URL unchanged in send.
     */
    void setRequestParameter(WeakHashMap<String, Object> requestParameter) {
        this.requestParameter = requestParameter;
    }

}
