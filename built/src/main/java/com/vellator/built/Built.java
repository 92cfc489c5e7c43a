package com.vellator.built;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.vellator.built.utilities.BuiltAppConstants;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Entry point of the SDK: {@link #application(Context, String, BuiltConfig)} starts it and hands
 * out the {@link BuiltApplication} of an api key.
 */
public class Built {

    /**
     * Replaced on every application() call, so the context passed last wins for all applications.
     */
    public static Context applicationContext;

    /**
     * One Volley queue for all applications, made by the first application() call.
     */
    public static RequestQueue requestQueue;

    private static final HashMap<String, BuiltApplication> applications = new HashMap<String, BuiltApplication>();

    /**
     * Realtime events of a class; the lower-case name is the socket event's name.
     */
    public static enum EventType {
        CREATE, UPDATE, DELETE, BROADCAST
    }

    /**
     * Starts the SDK for an application and returns it. Called again with the same api key and
     * config, it returns the application made the first time.
     *
     * @param context        any context of the app; its application context is kept.
     * @param applicationKey the application's api key.
     * @param config         where the back end is and which options are on.
     */
    public static BuiltApplication application(Context context, String applicationKey, BuiltConfig config) throws Exception {
        // The application context is kept rather than the given one, so an Activity is not held
        // for the life of the SDK.
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(applicationContext);
        }
        // Refreshes BuiltAppConstants.isNetworkAvailable before analytics first reads it.
        isNetworkAvailable(applicationContext);
        BuiltApplication application = applications.get(applicationKey);
        // Configs are compared by reference. An equal but distinct config object builds a new
        // application and replaces the cached one.
        if (application == null || application.config != config) {
            application = new BuiltApplication(applicationContext, applicationKey, config);
            applications.put(applicationKey, application);
        }
        return application;
    }

    static void addToRequestQueue(String urlScheme, Request<?> request, String tag) {
        // The tag lets requests be cancelled as a group through RequestQueue.cancelAll.
        request.setTag(tag);
        requestQueue.add(request);
    }

    /**
     * Builds the error of a failed answer: {"error_message", "error_code", "errors"}.
     */
    static BuiltError generateBuiltError(JSONObject errorJson) {
        BuiltError error = new BuiltError();
        error.setResponseType(BuiltError.BuiltResponseType.NETWORK);
        if (errorJson != null) {
            error.setErrorMessage(errorJson.optString("error_message", null));
            // optInt gives 0 when "error_code" is absent or not a number.
            error.setErrorCode(errorJson.optInt("error_code"));
            JSONObject errors = errorJson.optJSONObject("errors");
            if (errors != null) {
                HashMap<String, Object> errorMap = new HashMap<String, Object>();
                Iterator<String> keys = errors.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    errorMap.put(key, errors.opt(key));
                }
                error.setErrors(errorMap);
            }
        }
        return error;
    }

    /**
     * Tells whether the device has a connected network, and keeps
     * {@link BuiltAppConstants#isNetworkAvailable} up to date.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated as no network.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        BuiltAppConstants.isNetworkAvailable = info != null && info.isConnected();
        return BuiltAppConstants.isNetworkAvailable;
    }
}
