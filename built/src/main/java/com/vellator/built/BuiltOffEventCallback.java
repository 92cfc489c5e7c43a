/*
 * Reduces ResultCallBack's success and failure hooks to one onCompletion method that subclasses
 * must implement.
 */
package com.vellator.built;

import com.vellator.built.utilities.BuiltConstant;

public abstract class BuiltOffEventCallback extends ResultCallBack {
    public abstract void onCompletion(BuiltConstant.BuiltResponseType responseType, BuiltError error);
    protected void onRequestFinish(BuiltConstant.BuiltResponseType responseType) {
        onCompletion(responseType,null);
    }

    @Override
    void always() {

    }

    @Override
    void onRequestFail(BuiltConstant.BuiltResponseType responseType, BuiltError error) {
        // On failure, the response type and error pass through unchanged.
        onCompletion(responseType,error);
    }
}
