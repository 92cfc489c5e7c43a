/*
 * Maps the finish and fail hooks onto one onCompletion, passing the fetched result as an untyped
 * Object that receivers must cast themselves.
 */
package com.vellator.built;

import com.vellator.built.utilities.BuiltConstant;

public abstract class BuiltFetchSchemaCallback extends ResultCallBack {

    void onRequestFinish(BuiltConstant.BuiltResponseType responseType, Object object) {
        onCompletion(responseType, object, null);
    }

    void onRequestFail(BuiltConstant.BuiltResponseType responseType, BuiltError error) {
        // Exactly one of object and error is non-null, whichever hook ran.
        onCompletion(responseType, null, error);
    }

    void always() {

    }

    public abstract void onCompletion(BuiltConstant.BuiltResponseType responseType, Object object, BuiltError error);
}
