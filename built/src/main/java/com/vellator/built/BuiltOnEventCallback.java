/*
 * Delivers either a received message or an error to onReceive: a success carries no error, and a
 * failure carries no message.
 */
package com.vellator.built;

import com.vellator.built.utilities.BuiltConstant;

public abstract class BuiltOnEventCallback extends ResultCallBack {
    public abstract void onReceive(Object receivedMessage, BuiltError error);

    void onRequestFinish(Object receivedMessage) {
        onReceive(receivedMessage,null);
    }

    @Override
    void always() {

    }

    @Override
    void onRequestFail(BuiltConstant.BuiltResponseType responseType, BuiltError error) {
        // The response type is dropped here.
        onReceive(null,error);
    }
}
