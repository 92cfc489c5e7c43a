package com.vellator.built.utilities;

import android.util.Log;

/**
 * Logging helpers of the SDK; every entry goes to android.util.Log under the caller's tag.
 */
public class RawAppUtils {

    /**
     * String.valueOf logs a null message as the text "null" instead of passing null to Log.
     */
    public static void errorLog(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void showLog(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void methodLog(String tag, String method) {
        Log.d(tag, "method: " + method);
    }

    public static void urlLog(String tag, String url) {
        Log.d(tag, "url: " + url);
    }
}
