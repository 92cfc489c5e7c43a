package com.vellator.built;

import com.vellator.built.utilities.BuiltConstant;

/**
 * The abstract BuiltUploadCallback class provides two overridden callback method, onCompletion and onProgress.
 * The onCompletion method fires once the request has been completed successfully or an error occurred.
 * onProgress method provides progress values while an upload is in progress.
 */

public abstract class BuiltUploadCallback extends ResultCallBack {

    /* Empty constructor */
    public BuiltUploadCallback() {};

    /**
     * This is an abstract method.
     * onCompletion method fires once the request has been completed successfully or an error occurred.
     * @param type {@link BuiltConstant.BuiltResponseType} parameter holds the type of network or other action performed.
     * @param error {@link BuiltError} object holds HTTP specific status code and error description is set here. The status code indicates the reason why a diffrent HTTP response code would have been returned.
     */
    public abstract void onCompletion(BuiltConstant.BuiltResponseType type, BuiltError error);

    /**
     * This is an abstract method that provides progress values while uploading.
     * @param val current progress value.
     */
    public abstract void onProgress(int val);

    /**
     * onCompletion runs first and always() after it, on both the success and failure paths.
     */
    void onRequestFinish(BuiltConstant.BuiltResponseType type) {
        onCompletion(type, null);
        always();
    };

    @Override
    void onRequestFail(BuiltConstant.BuiltResponseType type, BuiltError error) {
        // The failure path calls always() after onCompletion too, so subclasses get one final hook
        // per request.
        onCompletion(type, error);
        always();
    };

    /**
     * Progress is forwarded unchanged; the range of val is whatever the caller reports.
     */
    void onPublishProgress(int val) {
        onProgress(val);
    }

    @Override
    void always() {
        // code executed after onCompletion on success or failure
    };
}
