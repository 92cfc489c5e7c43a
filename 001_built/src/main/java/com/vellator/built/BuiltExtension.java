package com.vellator.built;

import android.text.TextUtils;

import com.vellator.built.utilities.BuiltAppConstants;
import com.vellator.built.utilities.RawAppUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;
import org.json.JSONObject;

/**
 * The Class BuiltExtension triggers cloud code functions on the server.
 * This SDK provides method to execute your external API call.
 * 
 */
public class BuiltExtension {
    private final static String TAG = "BuiltExtension";

    /**
     * Will trigger the cloud code to run on server, code should be written on server
     * side to make external API call to server.
     * 
     * @param logicId
     *        name of the cloud function to run
     * @param properties
     * 						a set of key-value pair
     * @param builtExtensionCallback
     *         It is notified when the triggering of your external API call
     *             completed.
     */
    public static void execute(final String logicId,
            final HashMap<String, Object> properties,
            final BuiltExtensionCallback builtExtensionCallback) {
        try {
            // A null or empty id never reaches the server; the callback gets an UNKNOWN error with
            // a fixed message instead.
            if (!TextUtils.isEmpty(logicId)) {
                JSONObject param = new JSONObject();
                // Null or empty properties send an empty JSON object, the same body as the
                // two-argument overload.
                if (properties != null && properties.size() > 0) {
                    Iterator<Map.Entry<String, Object>> entries = properties
                            .entrySet().iterator();
                    while (entries.hasNext()) {
                        Map.Entry<String, Object> entry = entries.next();
                        // A later put with the same key would replace the earlier value, but map
                        // keys are already unique; a null key makes put throw, which the catch
                        // below reports to the callback.
                        param.put(entry.getKey(), entry.getValue());
                    }
                }
                // The id is appended unencoded, so a slash or space in it changes the request
                // path.
                String URL = BuiltAppConstants.URLSCHEMA
                        + BuiltAppConstants.URL + "/"
                        + BuiltAppConstants.VERSION + "/functions/"
                        + logicId;
                /**
                 * Print final URL.
                 */
                RawAppUtils.urlLog(TAG, URL);
                // The task is built and never stored, so nothing here can cancel it individually;
                // cancelRequest and cancelCall act on the whole BUILTCLOUD controller instead.
                new BuiltCallBackgroundTask(
                        "sendCloudCall", URL,
                        getHeaders().getAllHeaders(), param, null,
                        BuiltAppConstants.callController.BUILTCLOUD
                                .toString(), builtExtensionCallback);
            } else {
                throwExeception(builtExtensionCallback, "Set cloud logic id first.");
            }
        } catch (Exception e) {
            // Any exception while building the request is reported through the callback as its
            // toString text rather than thrown to the caller.
            throwExeception(builtExtensionCallback, e.toString());
        }
    }
    /**
     * Will trigger the cloud code to run on server, code should be written on server
     * side to make external API call to server.
     * 
     * @param logicId
     *        name of the cloud function to run
     * @param builtExtensionCallback
     *      It is notified when the triggering of your external API call
     *             completed.
     */
    public static void execute(final String logicId,
            final BuiltExtensionCallback builtExtensionCallback) {
        try {
            if (!TextUtils.isEmpty(logicId)) {
                JSONObject param = new JSONObject();
                // With no properties the body is always an empty JSON object.
                String URL = BuiltAppConstants.URLSCHEMA
                        + BuiltAppConstants.URL + "/"
                        + BuiltAppConstants.VERSION + "/functions/"
                        + logicId;
                /**
                 * Print final URL.
                 */
                RawAppUtils.urlLog(TAG, URL);
                new BuiltCallBackgroundTask(
                        "sendCloudCall", URL,
                        getHeaders().getAllHeaders(), param, null,
                        BuiltAppConstants.callController.BUILTCLOUD
                                .toString(), builtExtensionCallback);
            } else {
                throwExeception(builtExtensionCallback, "Set cloud logic id first.");
            }
        } catch (Exception e) {
            throwExeception(builtExtensionCallback, e.toString());
        }
    }

    /**
     * Use this method to cancel the ongoing triggering of your external API call.
     */
    public static void cancelRequest() {
        // This marks every cloud call as cancelled by its controller name, not only the most
        // recent one; cancelCall does the same.
        BuiltAppConstants.cancelledCallController
                .add(BuiltAppConstants.callController.BUILTCLOUD.toString());
    }

    /**
     * Use this method to cancel the ongoing triggering of your external API call.
     */
    public static void cancelCall() {
        BuiltAppConstants.cancelledCallController
                .add(BuiltAppConstants.callController.BUILTCLOUD.toString());
    }
    /**
     * Returns headers that will be sent in current http request.
     */
    private static HeaderGroup getHeaders() {
        // Both credentials are read from Built at call time, so they must be set before execute
        // runs.
        HeaderGroup mainHeaderGroup = new HeaderGroup();
        mainHeaderGroup.addHeader(new BasicHeader(
                "application_uid",
                Built.applicationUid));
        mainHeaderGroup
                .addHeader(new BasicHeader(
                        "application_api_key",
                        Built.applicationKey));
        /** Added header log. */
        RawAppUtils
                .headerLog(
                        TAG,
                        mainHeaderGroup
                                .getHeaders(
                                        "application_uid")
                                .toString());
        // The logged text is the array's default toString, not the header values.
        RawAppUtils
                .headerLog(
                        TAG,
                        mainHeaderGroup
                                .getHeaders(
                                        "application_api_key")
                                .toString());
        return mainHeaderGroup;
    }
    /**
     * Logs the error message and reports it to the callback, if any.
     */
    private static void throwExeception(BuiltExtensionCallback eventListeners,
            String messg) {
        // Every error from this class is typed UNKNOWN, whether it came from validation or an
        // exception.
        BuiltError builtError = new BuiltError();
        builtError.setErrorMessage(messg);
        builtError.setResponseType(BuiltError.ResponseType.UNKNOWN);
        RawAppUtils.errorLog(TAG, messg);
        // A null callback is allowed; the error is then only logged.
        if (eventListeners != null)
            eventListeners.onRequestFail(builtError);
    }
}
