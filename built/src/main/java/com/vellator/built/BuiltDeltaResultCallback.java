/*
 * Funnels the package-private success and failure hooks into one onCompletion call, so subclasses
 * handle both outcomes in one place.
 */
package com.vellator.built;

import com.vellator.built.utilities.BuiltConstant;

public abstract class BuiltDeltaResultCallback extends ResultCallBack {

    void onRequestFinish(BuiltConstant.BuiltResponseType responseType, DeltaResultBuilt object) {
        onCompletion(responseType, object, null);
    }

    void onRequestFail(BuiltConstant.BuiltResponseType responseType, BuiltError error) {
        // On failure the result argument is null, so implementations should check error before
        // reading it.
        onCompletion(responseType, null, error);
    }

    void always() {

    }

    public abstract void onCompletion(BuiltConstant.BuiltResponseType responseType, DeltaResultBuilt deltaResultBuilt, BuiltError error);

}
