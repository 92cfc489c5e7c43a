package com.vellator.built;

import com.vellator.built.utilities.BuiltConstant;

/**
 * Callback of a request whose only result is success or an error.
 */
public abstract class BuiltResultCallBack extends ResultCallBack {

    public abstract void onCompletion(BuiltConstant.BuiltResponseType responseType, BuiltError error);

    /**
     * A null error here marks success, so onCompletion can tell success from failure by checking
     * the error for null.
     */
    void onRequestFinish(BuiltConstant.BuiltResponseType responseType) {
        onCompletion(responseType, null);
    }

    @Override
    void onRequestFail(BuiltConstant.BuiltResponseType responseType, BuiltError error) {
        onCompletion(responseType, error);
    }

    @Override
    void always() {
    }
}
