/*
 * Declares what a single HTTP request object offers: send(), paired setters and getters for its
 * headers, request method, controller name and callback, an info setter, a getter for the JSON
 * response, and a flag for treating duplicate keys as array items.
 */
package com.vellator.built;

import com.vellator.built.utilities.BuiltAppConstants;

import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * One request to a URL: its headers, method, controller and callback, and the response it got.
 */
interface IURLRequestHTTP {

    void send();

    void setHeaders(WeakHashMap<String, Object> headers);

    void setInfo(String requestInfo);

    WeakHashMap<String, Object> getHeaders();

    void setController(String controller);

    String getController();

    void setCallBackObject(ResultCallBack callBackObject);

    ResultCallBack getCallBackObject();

    void setRequestMethod(BuiltAppConstants.RequestMethod requestMethod);

    BuiltAppConstants.RequestMethod getRequestMethod();

    JSONObject getResponse();

    void setTreatDuplicateKeysAsArrayItems(boolean treatDuplicateKeysAsArrayItems);

    boolean getTreatDuplicateKeysAsArrayItems();
}
