package com.vellator.built;

import com.vellator.built.utilities.BuiltConstant;

import java.util.ArrayList;

/**
 * BuiltUploadsResultCallback is an abstract class which is a response or result based callback.
 */
public abstract class BuiltUploadsResultCallback extends ResultCallBack {

    /**
     * Exactly one of the list and the error is non-null per completion as invoked here.
     */
    public BuiltUploadsResultCallback() {};

    /**
     * This is an abstract method .
     * onCompletion method Fires when the request has been completed successfully or an error has been occurred.
     * @param type BuiltResponseType parameter holds the type of network or other action performed.
     * @param builtUploadList the Builtupload list  that retrieved.
     * @param error BuiltError parameter on success it will be null while in case of failure, we will assign an error object which holds HTTP specific status code and error description i.e error message.
     */
    public abstract void onCompletion(BuiltConstant.BuiltResponseType type, ArrayList<BuiltUpload> builtUploadList, BuiltError error);

    /**
     * The list is passed through as given, and the error is always null on this path.
     */
    void onRequestFinish(BuiltConstant.BuiltResponseType type, ArrayList<BuiltUpload> builtUploadList ) {
        onCompletion(type, builtUploadList, null);
    };

    @Override
    void onRequestFail(BuiltConstant.BuiltResponseType type, BuiltError error) {
        // A failure always reports a null list, so implementations must check the error first.
        onCompletion(type, null, error);
    };

    @Override
    void always() {
        // nothing to do by default
    };
}
