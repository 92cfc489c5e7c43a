package com.vellator.built;

/**
 * Sends the analytics events that the application has queued.
 */
class BuiltAnalytics {

    static void triggerPendingEvent(BuiltApplication application, String applicationKey, boolean isAll) {
    }
}
