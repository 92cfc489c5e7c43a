/*
 * Package-private callback that routes a request's outcome into one onCompletion call: success
 * passes the map of BuiltUpload values with a null error, and failure passes a null map with the
 * error.
 */
package com.vellator.built;

import com.vellator.built.utilities.BuiltConstant;

import java.util.HashMap;

abstract class BuiltUploadResultCallback extends ResultCallBack {

    BuiltUploadResultCallback(){};

    // Abstract method
    public abstract void onCompletion(BuiltConstant.BuiltResponseType type, HashMap<String, BuiltUpload> result, BuiltError error);

    void onRequestFinish(BuiltConstant.BuiltResponseType type, HashMap<String, BuiltUpload> result) {
        onCompletion(type, result, null);
    };

    @Override
    void onRequestFail(BuiltConstant.BuiltResponseType type, BuiltError error) {
        onCompletion(type, null, error);
    };

    /**
     * Empty by default; neither request hook here invokes it.
     */
    @Override
    void always() {
        // nothing to do by default
    };
}
