package com.vellator.built;

import org.json.JSONObject;

/**
 * Told when an {@link HTTPDownloadConnection} has finished or failed.
 */
public interface IRequestModelHTTP {

    void onRequestFinished(HTTPConnection connection);

    /**
     * Failure passes the error body, the HTTP status code and the caller's callback.
     */
    void onRequestFailed(JSONObject errorJson, int statusCode, ResultCallBack callBackObject);
}
