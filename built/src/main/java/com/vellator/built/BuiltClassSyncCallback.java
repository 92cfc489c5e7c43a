package com.vellator.built;

/**
 * Callback of each class's sync, with its result or the error that stopped it.
 */
public abstract class BuiltClassSyncCallback {

    /**
     * Success and failure both arrive through this single method.
     */
    public abstract void onCompletion(BuiltSyncResult syncResult, BuiltError error);
}
