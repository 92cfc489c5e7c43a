package com.vellator.built;

/**
 * Callback of an application sync, called as the sync's status changes.
 */
public abstract class BuiltAppSyncCallback {

    /**
     * Called while the sync goes on as well as at its end, so one sync may call it several times.
     */
    public abstract void onCompletion(BuiltSyncResult syncResult);
}
