package com.vellator.built;

import android.text.TextUtils;

import com.vellator.built.utilities.BuiltAppConstants;
import com.vellator.built.utilities.BuiltConstant;
import com.vellator.built.utilities.RawAppUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Built Extension executes functions of an extension on the Built.io stack.
 *
 * Specify an extension using the extension key and the function url. Request method, headers and
 * parameters can be set before calling execute.
 *
 */
public class BuiltExtension
{
    private final static String           TAG                                     = "BuiltExtension";
    private String requestMethod = RequestMethod.GET.name();
    private WeakHashMap<String, Object> requestHeader;
    private JSONObject                  requestJSON                             = new JSONObject();
    private WeakHashMap<String, Object> requestParameter;
    private String                      requestURL;
    /**
     * Used in the extension path of executeFunction unless an "extension_key" header replaces it.
     */
    private String                      extensionKey                          = "blt_ext_default";
    private NotificationBuilder         builder;

    protected WeakHashMap<String, Object> headerGroup_app;
    protected WeakHashMap<String, Object> headerGroup_local;
    protected BuiltApplication            application;


    protected BuiltExtension() {
        headerGroup_local =new WeakHashMap<String, Object>();
        builder = new NotificationBuilder() ;
    }

    protected void setBuiltApplication(BuiltApplication application) {
        this.application           = application;
    }

    /**
     * Set the extension key for the extension to be executed.
     *
     * @param extensionKey
     *            The value of extension key
     */
    public void setExtensionKey(String extensionKey) {
        if (!TextUtils.isEmpty(extensionKey)) {
            this.extensionKey         = extensionKey;
            // Throws NullPointerException if setBuiltApplication has not supplied headerGroup_app;
            // an empty or null key is ignored and the default stays.
            headerGroup_app.put("extension_key",extensionKey);
        }
    }

    /**
     * RequestMethod
     *
     * This enum contains the request (GET, POST, PUT, DELETE) methods that can be reuested from network api’s
     *
     */

    public enum RequestMethod {
        GET(0),POST(1),PUT(2),DELETE(3);
        private int value;

        private RequestMethod(int value)
        {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * get request method (GET, POST, PUT, DELETE) method.
     *
     * @return {@link com.vellator.built.BuiltExtension.RequestMethod} value.
     */

    public RequestMethod getRequestMethod() {
        return builder.getRequestMethod() ;
   

    }

    /**
     * set request method (GET, POST, PUT, DELETE) method.
     *
     * @param reqMethod
     *            {@link com.vellator.built.BuiltExtension.RequestMethod} value.
     */
    public void setRequestMethod(RequestMethod reqMethod) {
        builder.setRequestMethod(reqMethod);
    }

    /**
     * get the header parameters added.
     *
     * @return the custom header parameters.
     */

    public WeakHashMap<String, Object> getRequestHeader() {
        return builder.getRequestHeader();
    }

    /**
     * Store custom parameters in to queries header.
     *
     * @param reqHeader
     *            an object contains custom header parameter.
     */
    public void setRequestHeader(WeakHashMap<String, Object> reqHeader) {
        builder.setRequestHeader(reqHeader);
    }

    /**
     * getRequestJSON with parameter
     *
     * @return {@link org.json.JSONObject} object
     */
    public JSONObject getRequestJSON() {
        return builder.getRequestJSON();
    }

    /**
     * getRequestParameter.
     *
     * @return getRequestParameter( WeakHashMap <String, Object> object
     */
    public WeakHashMap<String, Object> getRequestParameter() {
        return builder.getRequestParameter();
    }

    /**
     * Store custom parameters in to queries.
     *
     * @param reqJSON
     *            an object contains custom query parameter.
     */
    public void setRequestParameter(JSONObject reqJSON) {
        builder.setRequestParameter(reqJSON);
    }

    /**
     * Store custom parameters in to queries.
     *
     * @param reqParameter
     *            an object contains custom query parameter.
     */
    public void setRequestParameter(WeakHashMap<String, Object> reqParameter) {
        builder.setRequestParameter(reqParameter);
    }

    /**
     * get the request url
     */
    public String getRequestURL() {
        return builder.getRequestURL();
    }

    /**
     * set the request url.
     */
    public void setRequestURL(String reqURL) {
        builder.setRequestURL(reqURL);
    }



    /**
     *
     * Call the predefined extension
     *
     * @param functionName
     *            The name of the function which will be executed for the extension.
     * @param properties
     *            The {@link java.util.HashMap} of key and value pairs added to the request body.
     * @param callback
     *            The Built.io {@link com.vellator.built.BuiltExtensionCallback} called when response is available.
     */
    public void execute(String functionName, HashMap<String, Object> properties, BuiltExtensionCallback callback)
    {
        try {
            if (!TextUtils.isEmpty(functionName)) {
                JSONObject mainJson = new JSONObject();
                if (properties != null && properties.size() > 0) {
                    for (Map.Entry<String, Object> e : properties.entrySet()) {
                        mainJson.put(e.getKey(), e.getValue());
                    }
                }
                // Example: with VERSION "v1" and functionName "add" the path is
                // "/v1/functions/add".
                String URL = "/" + application.VERSION + "/functions/" + functionName;
                // The request is issued before the URL is logged; the other overloads log first.
                new BuiltCallBackgroundTask("sendCloudCall", application, URL,  getHeaders(null), mainJson, null, BuiltAppConstants.callController.BUILTCLOUD.toString(),
                        BuiltAppConstants.RequestMethod.POST.toString(), callback);
                RawAppUtils.urlLog(TAG, URL);

            } else {
                // Both a null and an empty function name are reported to the callback through this
                // branch and never reach the network.
                throwExeception(callback, "Set cloud logic id first.");
            }

        } catch (Exception e) {
            throwExeception(callback, e.toString());
        }

    }

    /**
     * Call the predefined extension
     *
     * @param functionName
     *            The name of the function which will be executed for the extension.
     * @param callback
     *            The Built.io {@link com.vellator.built.BuiltExtensionCallback} called when response is available.
     */
    public void execute(String functionName, BuiltExtensionCallback callback)
    {

        try {
            if (!TextUtils.isEmpty(functionName)) {
                JSONObject mainJson = new JSONObject();
                String URL = "/" + application.VERSION + "/functions/" + functionName;
                RawAppUtils.urlLog(TAG, URL);
                new BuiltCallBackgroundTask("sendCloudCall", application, URL,  getHeaders(null), mainJson, null, BuiltAppConstants.callController.BUILTCLOUD.toString(),
                        BuiltAppConstants.RequestMethod.POST.toString(), callback);
            } else {
                throwExeception(callback, "Set cloud logic id first.");

            }


        } catch (Exception e) {
            throwExeception(callback, e.toString());
        }
    }


    /**
     * Call this method to execute the request set on this extension.
     *
     * @param callback
     *            The {@link com.vellator.built.BuiltExtensionCallback} callback called when the response is available
     *            or the request fails.
     */
    public void execute(BuiltExtensionCallback callback)
    {
        try {
            // builder is created in the constructor and never reassigned here, so this else branch
            // only runs if a subclass clears it.
            if (builder != null) {

                String url = builder.getRequestURL();
                if (!TextUtils.isEmpty(url)) {
                    // Request headers set through setRequestHeader are merged over the application
                    // and local headers.
                    WeakHashMap<String, Object> headers = getHeaders(builder.getRequestHeader());
                    RawAppUtils.urlLog(TAG, url);
                    new BuiltCallBackgroundTask(this,"sendCloudCall", application, url, headers , builder, null, BuiltAppConstants.callController.BUILTCLOUD.toString(),
                            builder.getRequestMethod(), callback);
                } else {
                    throwExeception(callback, "Please set url first.");
                }
            } else {
                throwExeception(callback, "Please set url first.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throwExeception(callback, e.toString());
        }
    }

    /**
     *
     * Call the predefined function of extension
     *
     * @param  callback
     *            The Built.io - {@link com.vellator.built.BuiltExtensionCallback} called when response is available.
     */
    public void executeFunction(BuiltExtensionCallback callback)
    {

        try {
            if (builder != null) {
                String URL = null;

                String url = builder.getRequestURL();
                if (!TextUtils.isEmpty(url)) {
                    boolean isSlashPresent = false;
                    // Only the first character is checked so that exactly one slash separates
                    // "/functions" from the url.
                    if (url.charAt(0) == '/') {
                        isSlashPresent = true;
                    }

                    WeakHashMap<String, Object> headers = getHeaders(builder.getRequestHeader());
                    if (headers != null && headers.size() > 0) {
                        // An "extension_key" header overrides the key, and the override is stored
                        // in the field, so it persists for later calls on this object.
                        if (headers.containsKey("extension_key")) {
                            extensionKey = (String) headers.get("extension_key");
                        }
                    }

                    if (isSlashPresent) {
                        // Example: VERSION "v1", key "blt_ext_default" and url "/sum" give
                        // "/v1/extensions/blt_ext_default/functions/sum"; url "sum" gives the same
                        // path through the else branch.
                        URL = "/" + application.VERSION + "/extensions/" + extensionKey + "/functions" + url;
                    } else {
                        URL = "/" + application.VERSION + "/extensions/" + extensionKey + "/functions/" + url;
                    }

                    RawAppUtils.urlLog(TAG, URL);
                    new BuiltCallBackgroundTask(this,"sendCloudCall", application, URL,  headers, builder, null, BuiltAppConstants.callController.BUILTCLOUD.toString(),
                            builder.getRequestMethod(), callback);
                } else {
                    throwExeception(callback, "Please set url first.");
                }
            } else {
                throwExeception(callback, "Please set url first.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throwExeception(callback, e.toString());
        }
    }

    /**
     * Call cancelRequest to cancel the request. Listener will not be called once request cancelled.
     */
    public void cancelRequest()
    {

        // Cancellation is by controller tag, so every pending BUILTCLOUD request is cancelled, not
        // just this extension's.
        BuiltAppConstants.cancelledCallController.add(BuiltAppConstants.callController.BUILTCLOUD.toString());
        if (Built.requestQueue != null) {
            Built.requestQueue.cancelAll(BuiltAppConstants.callController.BUILTCLOUD.toString());

        }

    }


    /**
     * Use this method to cancel the ongoing triggering of your external API call.
     */
    public static void cancelCall() {
        BuiltAppConstants.cancelledCallController
                .add(BuiltAppConstants.callController.BUILTCLOUD.toString());
    }

    /**
     * get headers.
     *
     * @param headerGroup_local
     *            additional headers merged into the application headers.
     *
     * @return WeakHashMap<String, Object>.
     */
    private WeakHashMap<String, Object> getHeaders(WeakHashMap<String, Object> headerGroup_local) {

        // mainHeaderGroup refers to headerGroup_app itself, not a copy, so every put below,
        // including the access token and local headers, is written permanently into the
        // application headers.
        WeakHashMap<String, Object> mainHeaderGroup = headerGroup_app;
        // The current user's token is put anew on each call, and dropped when no user is signed
        // in, so a change of user reaches the next request.
        if (mainHeaderGroup!=null) {
            mainHeaderGroup.remove("access_token");
            BuiltUser builtUser = application.getCurrentUser();
            if (builtUser != null && builtUser.getAccessToken() != null) {
                mainHeaderGroup.put("access_token", builtUser.getAccessToken());
            }
        }


        // Merge order gives precedence: this object's local headers overwrite application headers,
        // and the headers passed in overwrite both.
        if (this.headerGroup_local != null && this.headerGroup_local.size() > 0) {
            mainHeaderGroup = mainHeaderGroup != null ? mainHeaderGroup:  new WeakHashMap<String, Object>();

            // The keys are cast to String, so a non-String key in the map throws
            // ClassCastException.
            Iterator<?> it = this.headerGroup_local.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                mainHeaderGroup.put(key, this.headerGroup_local.get(key));

            }
        }

        if (headerGroup_local != null && headerGroup_local.size() > 0) {
            mainHeaderGroup = mainHeaderGroup != null ? mainHeaderGroup:  new WeakHashMap<String, Object>();

            Iterator<?> it = headerGroup_local.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                mainHeaderGroup.put(key, headerGroup_local.get(key));
            }
        }

        return mainHeaderGroup;

    }

    /**
     * Reports an error to the callback.
     *
     * @param callback
     *            {@link com.vellator.built.BuiltExtensionCallback}:
     * @param errorMessage
     */
    private void throwExeception(BuiltExtensionCallback callback, String errorMessage) {

        BuiltError error = new BuiltError();
        error.setErrorMessage(errorMessage);
        error.setResponseType(BuiltError.BuiltResponseType.UNKNOWN);
        RawAppUtils.errorLog(TAG, errorMessage);
        if (callback != null) {
            // The callback receives the UNKNOWN type from BuiltConstant, while the error object
            // carries the UNKNOWN value from BuiltError.BuiltResponseType.
            callback.onRequestFail( BuiltConstant.BuiltResponseType.UNKNOWN, error);
        }
    }


    /**
     * All methods read and write the enclosing BuiltExtension's fields, so the builder holds no
     * state of its own.
     */
    protected class NotificationBuilder {


        /**
         * get request method (GET, POST, PUT, DELETE) method.
         *
         * @return {@link com.vellator.built.BuiltExtension.RequestMethod} value.
         */


        public RequestMethod getRequestMethod() {
            // A value that matches no case falls back to GET; before any setRequestMethod call
            // the field holds GET.
            RequestMethod method =RequestMethod.GET;
            switch (requestMethod) {
                case "GET":
                    method =RequestMethod.GET;
                    break;
                case "POST":
                    method = RequestMethod.POST;
                    break;
                case "PUT":
                    method = RequestMethod.PUT;
                    break;
                case "DELETE":
                    method = RequestMethod.DELETE;
                    break;
            }
            return method;
        }

        /**
         * set request method (GET, POST, PUT, DELETE) method.
         *
         * @param reqMethod
         *            {@link com.vellator.built.BuiltExtension.RequestMethod} value.
         */
        public void setRequestMethod(RequestMethod reqMethod) {
            // The enum's name is stored, which is the string the switch in getRequestMethod
            // compares against; a null argument throws NullPointerException.
            requestMethod = reqMethod.name();

        }


        /**
         * get the header parameters added.
         *
         * @return the custom header parameters.
         */
        WeakHashMap<String, Object> getRequestHeader() {
            return requestHeader;

        }
        /**
         * Store custom parameters in to queries header.
         *
         * @param reqHeader
         *            an object contains custom header parameter.
         */
        void setRequestHeader(WeakHashMap<String, Object> reqHeader) {
            requestHeader = reqHeader;
        }



        /**
         * getRequestJSON with parameter
         *
         * @return {@link org.json.JSONObject} object
         */
        JSONObject getRequestJSON() {
            return requestJSON;
        }



        /**
         * getRequestParameter.
         *
         * @return getRequestParameter( WeakHashMap <String, Object> object
         */
        WeakHashMap<String, Object> getRequestParameter() {
            return requestParameter;
        }




        /**
         * Store custom parameters in to queries.
         *
         * @param reqJSON
         *            an object contains custom query parameter.
         */
        void setRequestParameter(JSONObject reqJSON) {
            // The JSON and map forms of the parameters are kept in separate fields; setting one
            // leaves the other unchanged.
            requestJSON = reqJSON;
        }

        /**
         * Store custom parameters in to queries.
         *
         * @param reqParameter
         *            an object contains custom query parameter.
         */
        void setRequestParameter(WeakHashMap<String, Object> reqParameter) {
            requestParameter= reqParameter;
        }        /**
         * get the request url
         */
        String getRequestURL() {
            return requestURL;
        }
        /**
         * set the request url.
         */
        void setRequestURL(String reqURL) {
            requestURL = reqURL;
        }


    }

}
