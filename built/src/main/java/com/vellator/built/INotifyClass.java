package com.vellator.built;

/**
 * Tells a class that a request made for it has finished, with the token it received.
 */
interface INotifyClass {

    /**
     * Gets the token from the finished request and the controller it belongs to.
     */
    void getResult(String authToken, String controller);
}
