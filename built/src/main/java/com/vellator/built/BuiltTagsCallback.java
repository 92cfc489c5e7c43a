/*
 * Routes a request's outcome into one abstract onCompletion call: success passes the tags with a
 * null error, and failure passes null tags with the error.
 */
package com.vellator.built;

import com.vellator.built.utilities.BuiltConstant;

public abstract class   BuiltTagsCallback extends ResultCallBack {

    public BuiltTagsCallback() {};

    // Abstract method
    public abstract void onCompletion(BuiltConstant.BuiltResponseType type, String[] tags, BuiltError error);

    void onRequestFinish(BuiltConstant.BuiltResponseType type, String[] tags) {
        onCompletion(type, tags, null);
    }

    @Override
    void onRequestFail(BuiltConstant.BuiltResponseType type, BuiltError error) {
        onCompletion(type, null, error);
    }

    /**
     * Empty by default; neither request hook in this class calls it.
     */
    @Override
    void always() {
        // nothing to do by default
    };

}
