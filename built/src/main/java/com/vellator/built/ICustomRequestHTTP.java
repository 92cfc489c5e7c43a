package com.vellator.built;

import org.json.JSONObject;

/*
    Callback interface used by HttpCustomRequest to send a custom url request and report its result.
 */
public interface ICustomRequestHTTP {

    /*
        To send request for specified url, Paramaters of method are need to provide before request.
     */
    public void sendRequest();

    /*
        Called when the request has finished with a response.
     */
    public void onRequestFinished(HttpCustomRequest request);

    /*
        Called when the request has failed, with the error response, the status code and the callback object.
     */

    public void onRequestFailed(JSONObject responseJSON, int responseCode, ResultCallBack callBackObject);
}
