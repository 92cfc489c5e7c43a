package com.vellator.built;

import android.text.TextUtils;

import com.vellator.built.utilities.BuiltAppConstants;
import com.vellator.built.utilities.BuiltConstant;
import com.vellator.built.utilities.RawAppUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Runs server-side cloud functions through POST requests to /<version>/functions/<id>.
 */
public class BuiltExtension {

    protected BuiltApplication application;
    protected WeakHashMap<String, Object> headerGroup_local = new WeakHashMap<String, Object>();

    private static final String TAG = "BuiltExtension";

    protected BuiltExtension() {
    }

    protected void setBuiltApplication(BuiltApplication builtApplication) {
        this.application = builtApplication;
    }

    /**
     * When you Execute cloud logic then this method will call
     *
     * @param logicID       - String Logic Id
     * @param data          - Request HashMap
     * @param builtCallback - BuiltExtensionCallback
     */
    public void execute(String logicID, HashMap<String, Object> data, final BuiltExtensionCallback builtCallback) {
        try {
            if (!TextUtils.isEmpty(logicID)) {
                // Checked before any request is built; an empty id reports a failure through the
                // callback instead.
                String URL;

                JSONObject mainJson = new JSONObject();
                if (data != null && data.size() > 0) {
                    for (Map.Entry<String, Object> entry : data.entrySet()) {
                        mainJson.put(entry.getKey(), entry.getValue());
                    }
                }
                // With version "v2" and id "sum" the path is "/v2/functions/sum".
                URL = "/" + application.VERSION + "/functions/" + logicID;

                // Tagged with the BUILTCLOUD controller so that cancelRequest can find and cancel
                // it.
                BuiltCallBackgroundTask builtBackgroundTask = new BuiltCallBackgroundTask("sendCloudCall", application, URL,
                        getHeaders(), mainJson, null, BuiltAppConstants.callController.BUILTCLOUD.toString(), BuiltAppConstants.RequestMethod.POST.toString(), builtCallback);
                RawAppUtils.urlLog(TAG, URL);
            } else {
                throwExeception(builtCallback, "Set cloud logic id first.");
            }
        } catch (Exception e) {
            // Any exception, such as a JSON error while building the body, is reported through the
            // callback rather than thrown.
            throwExeception(builtCallback, e.toString());
        }
    }

    /**
     * When you Execute cloud logic then this method will call
     *
     * @param logicID       - String Logic Id
     * @param builtCallback - BuiltExtensionCallback
     */
    public void execute(String logicID, final BuiltExtensionCallback builtCallback) {
        try {
            if (!TextUtils.isEmpty(logicID)) {
                String URL;

                JSONObject mainJson = new JSONObject();
                URL = "/" + application.VERSION + "/functions/" + logicID;
                RawAppUtils.urlLog(TAG, URL);
                BuiltCallBackgroundTask builtBackgroundTask = new BuiltCallBackgroundTask("sendCloudCall", application, URL,
                        getHeaders(), mainJson, null, BuiltAppConstants.callController.BUILTCLOUD.toString(), BuiltAppConstants.RequestMethod.POST.toString(), builtCallback);
            } else {
                throwExeception(builtCallback, "Set cloud logic id first.");
            }
        } catch (Exception e) {
            throwExeception(builtCallback, e.toString());
        }
    }

    /**
     * Cancels every pending cloud call, not only the one started by this instance.
     */
    public void cancelRequest() {
        BuiltAppConstants.cancelledCallController.add(BuiltAppConstants.callController.BUILTCLOUD.toString());
        if (Built.requestQueue != null) {
            Built.requestQueue.cancelAll(BuiltAppConstants.callController.BUILTCLOUD.toString());
        }
    }

    /**
     * Return headers which are set by application, adding the current user's auth token if missing
     *
     * @return headers
     */
    private WeakHashMap<String, Object> getHeaders() {
        WeakHashMap<String, Object> mainHeaderGroup = headerGroup_local;
        // An authtoken already set in the headers takes precedence over the current user's token.
        if (mainHeaderGroup != null) {
            if (!mainHeaderGroup.containsKey("authtoken")) {
                BuiltUser builtUser = application.getCurrentUser();
                if (builtUser != null && (builtUser.getAuthToken() != null)) {
                    // Writes into headerGroup_local itself, so the token stays set for later
                    // calls.
                    mainHeaderGroup.put("authtoken", builtUser.getAuthToken());
                }
            }
        }
        return mainHeaderGroup;
    }

    /**
     * Builds an UNKNOWN error, logs it, and reports it only when a callback was given.
     */
    private void throwExeception(BuiltExtensionCallback builtCallback, String string) {
        BuiltError error = new BuiltError();
        error.setErrorMessage(string);
        error.setResponseType(BuiltError.BuiltResponseType.UNKNOWN);
        RawAppUtils.errorLog(TAG, string);
        if (builtCallback != null) {
            builtCallback.onRequestFail(BuiltConstant.BuiltResponseType.UNKNOWN, error);
        }
    }

}
