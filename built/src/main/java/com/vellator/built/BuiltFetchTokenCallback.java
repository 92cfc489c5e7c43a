package com.vellator.built;

import com.vellator.built.utilities.BuiltConstant;

/**
 * This BuiltFetchTokenCallback should be extended to handle the response of fetching an access token.
 */
public abstract class BuiltFetchTokenCallback extends ResultCallBack {
    
    /**
     * This method is returned when the request is executed.
     * 
     * @param builtResponseType     Response type of the result. All the possible values are defined in BuiltResponseType class.
     * @param accessToken           The fetched access token.
     * @param error                 BuiltError object specifies error message and error code in case request gets failed.
     *
     * @see BuiltConstant.BuiltResponseType
     */
    public abstract void onCompletion (BuiltConstant.BuiltResponseType builtResponseType, String  accessToken, BuiltError error);

    @Override
    void onRequestFail(BuiltConstant.BuiltResponseType builtResponseType, BuiltError error) {
        // A failure always reaches onCompletion with a null token, so implementers should check
        // error before accessing accessToken.
        onCompletion(builtResponseType, null, error);
    }

    public void onRequestSuccess(BuiltConstant.BuiltResponseType builtResponseType, String accessToken) {
        // A success always passes a null error.
        onCompletion(builtResponseType, accessToken, null);
    }

    /**
     * This method will be called every time whether the request is executed successfully or not.
     *
     */
    @Override
    void always() {}

}
