package com.vellator.built;

import com.vellator.built.utilities.BuiltConstant;

/**
 * Delivers a resource uid on success and null with an error on failure.
 */
public abstract class BuiltUserResultCallback extends ResultCallBack {

    public BuiltUserResultCallback() {}

    /**
     * This is an abstract method.
     * onCompletion method Fires when the request has been completed successfully or an error has occurred.
     * @param type BuiltResponseType parameter holds the type of network or other action performed.
     * @param uid Specifies unique ID of a resource in the Built.io products.
     * @param error BuiltError parameter on success it will be null while in case of failure, we will assign an error object which holds HTTP specific status code and error description i.e error message.
     */
    public abstract void onCompletion(BuiltConstant.BuiltResponseType type, String uid, BuiltError error);

    /**
     * The uid is forwarded unchanged with a null error.
     */
    void onRequestFinish(BuiltConstant.BuiltResponseType type, String uid) {
        onCompletion(type, uid, null);
    };

    @Override
    void onRequestFail(BuiltConstant.BuiltResponseType type, BuiltError error) {
        // The uid is null on failure, and neither path calls always() here.
        onCompletion(type, null, error);
    };

    @Override
    void always() {
        // nothing to do by default
    };
}
