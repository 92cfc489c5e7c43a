/*
 * Routes a file request's outcome into one onCompletion call: success passes the File with a null
 * error, and failure passes a null File with the BuiltError.
 */
package com.vellator.built;

import com.vellator.built.utilities.BuiltConstant;

import java.io.File;

public abstract class BuiltUploadDownloadCallback extends ResultCallBack {

    public BuiltUploadDownloadCallback() {
    }

    public abstract void onCompletion(BuiltConstant.BuiltResponseType type, File file, BuiltError error);

    /**
     * Public, unlike the package-private failure hook, so code outside this package can report
     * success.
     */
    public void onRequestFinish(BuiltConstant.BuiltResponseType type, File file) {
        onCompletion(type, file, null);
    }

    @Override
    void onRequestFail(BuiltConstant.BuiltResponseType type, BuiltError error) {
        onCompletion(type, null, error);
    }

    @Override
    void always() {
        // nothing to do by default
    }

}
