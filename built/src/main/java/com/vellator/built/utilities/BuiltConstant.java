package com.vellator.built.utilities;

/**
 * Constants shared by the callbacks of the SDK.
 */
public class BuiltConstant {

    /**
     * Where a callback's result came from: the network, the local cache, or neither (an error
     * raised before any request).
     */
    public static enum BuiltResponseType {
        /**
         * In BuiltImageView, a bitmap arrives only with CACHE or NETWORK.
         */
        NETWORK, CACHE, UNKNOWN
    }
}
