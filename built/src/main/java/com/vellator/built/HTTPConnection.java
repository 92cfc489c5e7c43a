package com.vellator.built;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * One HTTP connection of an upload or download: it can be cancelled, and holds the answer.
 */
public class HTTPConnection {

    HttpURLConnection urlConnection;
    private JSONObject response;

    /**
     * Does nothing while urlConnection is null, so a cancel before a connection exists has no
     * effect.
     */
    void cancelCall() {
        if (urlConnection != null) {
            urlConnection.disconnect();
        }
    }

    void setResponse(JSONObject response) {
        this.response = response;
    }

    public JSONObject getResponse() {
        return response;
    }
}
