/*
 * Funnels both outcomes of a ResultCallBack into one onCompletion call, so subclasses implement a
 * single method.
 */
package com.vellator.built;

import com.vellator.built.utilities.BuiltConstant;

public abstract class BuiltBroadCastCallback extends ResultCallBack {
    public abstract void onCompletion(BuiltConstant.BuiltResponseType responseType, BuiltError error);

    /**
     * Success path: the error is null, so callers can test error == null.
     */
    protected void onRequestFinish(BuiltConstant.BuiltResponseType responseType) {
        onCompletion(responseType,null);
    }

    @Override
    void always() {

    }

    @Override
    void onRequestFail(BuiltConstant.BuiltResponseType responseType, BuiltError error) {
        onCompletion(responseType,error);
    }
}
