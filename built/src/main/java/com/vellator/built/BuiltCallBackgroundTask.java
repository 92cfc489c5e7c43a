/*
 * The general constructor stores the request, works out its method and full URL, clears the
 * request's tag from the cancelled set and sends at once. The answer comes back through
 * onRequestFinished or onRequestFailed. These dispatch on the controller name: they parse the
 * response and cast the owner and the callback to the types that controller expects. The two
 * extension constructors send their call straight away and keep no state in the task.
 */
package com.vellator.built;

import com.vellator.built.utilities.BuiltAppConstants;
import com.vellator.built.utilities.BuiltConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one REST call of the SDK: builds the full URL from the application's scheme and host,
 * sends the request through the shared queue and hands the answer to the object that asked for it
 * and to its callback. Cloud and extension calls go through {@link VolleyCustomRequest}; the
 * other controllers are answered here. A request whose tag was cancelled calls nothing back.
 */
class BuiltCallBackgroundTask implements ICustomRequestHTTP {

    /**
     * The object that made the call. onRequestFinished casts it to BuiltObject, BuiltQuery or
     * BuiltUpload by controller, so the owner must match the controller it is sent with.
     */
    private Object owner;
    private BuiltApplication application;
    private String controller;
    private String url;
    private WeakHashMap<String, Object> headers;
    private JSONObject requestJSON;
    private String requestInfo;
    /**
     * Worked out once in the constructor, and it can differ from the requested method (see
     * "_method" below).
     */
    private BuiltAppConstants.RequestMethod method;
    private ResultCallBack callback;

    /**
     * A cloud function call.
     */
    BuiltCallBackgroundTask(String controller, BuiltApplication application, String url, WeakHashMap<String, Object> headers,
                            JSONObject requestJSON, Object cacheFileName, String requestInfo, String requestMethod, BuiltExtensionCallback callback) {
        // Clearing the tag before sending lets a call reuse a tag that an earlier cancel marked;
        // otherwise the wrapper below would drop its answer.
        BuiltAppConstants.cancelledCallController.remove(requestInfo);
        new VolleyCustomRequest((BuiltExtension) null, application).setParams(fullURL(application, url), controller, headers, null, requestInfo,
                null, requestJSON, null, BuiltAppConstants.RequestMethod.valueOf(requestMethod), unlessCancelled(requestInfo, callback));
    }

    /**
     * An extension call with the method, JSON and parameters of the extension's builder.
     */
    BuiltCallBackgroundTask(BuiltExtension extension, String controller, BuiltApplication application, String url, WeakHashMap<String, Object> headers,
                            BuiltExtension.NotificationBuilder builder, Object cacheFileName, String requestInfo, BuiltExtension.RequestMethod requestMethod,
                            BuiltExtensionCallback callback) {
        BuiltAppConstants.cancelledCallController.remove(requestInfo);
        new VolleyCustomRequest(extension, application).setParams(fullURL(application, url), controller, headers, null, requestInfo,
                builder, null, null, requestMethod, unlessCancelled(requestInfo, callback));
    }

    /**
     * Hands on the answer of a cloud call unless its tag was cancelled meanwhile.
     */
    private static BuiltExtensionCallback unlessCancelled(final String requestInfo, final BuiltExtensionCallback callback) {
        // A null callback stays null. Otherwise the cancelled set is checked when the answer
        // arrives, not when the call is made, so a cancel issued mid-flight still silences it.
        return callback == null ? null : new BuiltExtensionCallback() {
            @Override
            void onRequestFinish(BuiltConstant.BuiltResponseType responseType, Object object) {
                if (!BuiltAppConstants.cancelledCallController.contains(requestInfo)) {
                    callback.onRequestFinish(responseType, object);
                }
            }

            @Override
            void onRequestFail(BuiltConstant.BuiltResponseType responseType, BuiltError error) {
                if (!BuiltAppConstants.cancelledCallController.contains(requestInfo)) {
                    callback.onRequestFail(responseType, error);
                }
            }

            // onCompletion is passed straight on, without the cancel check.
            @Override
            public void onCompletion(BuiltConstant.BuiltResponseType responseType, Object object, BuiltError error) {
                callback.onCompletion(responseType, object, error);
            }
        };
    }

    /**
     * A class's schema.
     */
    BuiltCallBackgroundTask(BuiltClass builtClass, BuiltApplication application, String controller, String url, WeakHashMap<String, Object> headers,
                            JSONObject requestJSON, Object cacheFileName, String requestInfo, boolean isCache, String requestMethod,
                            BuiltFetchSchemaCallback callback) {
        // Goes through the general constructor, so the schema answer is parsed in
        // onRequestFinished under the given controller, such as "getClass".
        this(builtClass, application, controller, url, headers, requestJSON, cacheFileName, requestInfo, requestMethod, callback);
    }

    /**
     * Any other call, answered to its owner (an upload, object, query, user or the application).
     */
    BuiltCallBackgroundTask(Object owner, BuiltApplication application, String controller, String url, WeakHashMap<String, Object> headers,
                            JSONObject requestJSON, Object cacheFileName, String requestInfo, String requestMethod, ResultCallBack callback) {
        this.owner = owner;
        this.application = application;
        this.controller = controller;
        // Worked out now, so sendRequest and the logs of the connection see the absolute URL.
        this.url = fullURL(application, url);
        this.headers = headers;
        this.requestJSON = requestJSON;
        this.requestInfo = requestInfo;
        // A body that names its method in "_method" is posted, since GET and DELETE carry no body.
        this.method = requestJSON != null && requestJSON.has("_method") ? BuiltAppConstants.RequestMethod.POST
                : BuiltAppConstants.RequestMethod.valueOf(requestMethod);
        this.callback = callback;
        // Cleared after the fields are set and just before sending, so a cancel issued earlier
        // under the same tag does not silence this call.
        BuiltAppConstants.cancelledCallController.remove(requestInfo);
        sendRequest();
    }

    /**
     * A URL already starting with the http or https scheme is used as it is. A path is prefixed
     * with the application's scheme and host: with scheme S and host H, "/v1/classes" becomes S +
     * H + "/v1/classes".
     */
    private static String fullURL(BuiltApplication application, String url) {
        return url.startsWith(BuiltAppConstants.URLSCHEMA_HTTP) || url.startsWith(BuiltAppConstants.URLSCHEMA_HTTPS)
                ? url : application.URLSCHEMA + application.URL + url;
    }

    @Override
    public void sendRequest() {
        // This task is passed as the listener, so the connection reports back to onRequestFinished
        // or onRequestFailed.
        HttpCustomRequest connection = new HttpCustomRequest(url, this);
        connection.setController(controller);
        connection.setHeaders(headers);
        connection.setInfo(requestInfo);
        connection.setRequestJSON(requestJSON);
        connection.setRequestMethod(method);
        connection.setCallBackObject(callback);
        connection.send();
    }

    @Override
    public void onRequestFailed(JSONObject responseJSON, int responseCode, ResultCallBack callBackObject) {
        // A failure under a cancelled tag is dropped. Any other failure goes to
        // VolleyCustomRequest.onRequestFailed with the callback the connection carried.
        if (!BuiltAppConstants.cancelledCallController.contains(requestInfo)) {
            new VolleyCustomRequest((BuiltUser) null, application).onRequestFailed(responseJSON, responseCode, callBackObject);
        }
    }

    @Override
    public void onRequestFinished(HttpCustomRequest request) {
        // With no callback there is no one to tell, and a cancelled tag gets no answer at all.
        if (BuiltAppConstants.cancelledCallController.contains(requestInfo) || callback == null) {
            return;
        }
        BuiltConstant.BuiltResponseType type = BuiltConstant.BuiltResponseType.NETWORK;
        JSONObject response = request.getResponse();
        try {
            // Names are compared ignoring case. The order matters, since "getAllTags" must be
            // tested before the broader "getAll" prefix. A controller matching no branch only
            // answers a BuiltResultCallBack; any other callback type gets no call.
            if (controller.equalsIgnoreCase("getClass")) {
                JSONArray schema = response.optJSONArray("schema");
                // The schema may sit at the top level or inside "class". If it is in neither, the
                // callback receives null.
                if (schema == null && response.optJSONObject("class") != null) {
                    schema = response.optJSONObject("class").optJSONArray("schema");
                }
                ((BuiltFetchSchemaCallback) callback).onRequestFinish(type, schema);
            } else if (controller.equalsIgnoreCase("getObject") || controller.equalsIgnoreCase("saveObject")) {
                ((BuiltObject) owner).configure(response.optJSONObject("object"));
                ((BuiltResultCallBack) callback).onRequestFinish(type);
            } else if (controller.equalsIgnoreCase("getBuiltQueryObject")) {
                ((QueryResultsCallBack) callback).onRequestFinish(type,
                        ((BuiltQuery) owner).toResult(new BuiltObjectsModel(response, null, false).objectList, response));
            } else if (controller.equalsIgnoreCase("applicationLastSchema")) {
                // Maps each class uid to its "last_activity" string. For example,
                // {"classes":[{"uid":"a","last_activity":"t"}]} gives {a=t}, and a missing
                // "classes" gives an empty map.
                HashMap<String, Object> lastActivities = new HashMap<String, Object>();
                JSONArray classes = response.optJSONArray("classes");
                for (int i = 0; classes != null && i < classes.length(); i++) {
                    lastActivities.put(classes.optJSONObject(i).optString("uid"), classes.optJSONObject(i).optString("last_activity"));
                }
                ((BuiltFetchSchemaCallback) callback).onRequestFinish(type, lastActivities);
            } else if (controller.equalsIgnoreCase("getUploadedFile")) {
                ((BuiltUpload) owner).configure(response);
                ((BuiltResultCallBack) callback).onRequestFinish(type);
            } else if (controller.equalsIgnoreCase("getAllTags")) {
                ((BuiltTagsCallback) callback).onRequestFinish(type, BuiltObjectModel.toStrings(response.optJSONArray("tags")));
            } else if (controller.startsWith("getAll")) {
                // Any other controller starting with "getAll" is read as an upload list. The owner
                // must be a BuiltUpload, whose count is then set from "count" (0 when it is
                // absent).
                JSONArray uploads = response.optJSONArray("uploads");
                ArrayList<BuiltUpload> uploadList = new ArrayList<BuiltUpload>();
                for (int i = 0; uploads != null && i < uploads.length(); i++) {
                    // Each entry configures a fresh upload of the same application, so the uploads
                    // do not share state with the owner.
                    uploadList.add(application.upload().configure(uploads.optJSONObject(i)));
                }
                ((BuiltUpload) owner).count = response.optInt("count");
                ((BuiltUploadsResultCallback) callback).onRequestFinish(type, uploadList);
            } else if (callback instanceof BuiltResultCallBack) {
                ((BuiltResultCallBack) callback).onRequestFinish(type);
            }
        } catch (Exception e) {
            // Parse errors and wrong casts of owner or callback end up here. They reach the same
            // callback as an error with the exception text and a NETWORK response type.
            BuiltError error = new BuiltError();
            error.setErrorMessage(e.toString());
            error.setResponseType(BuiltError.BuiltResponseType.NETWORK);
            callback.onRequestFail(type, error);
        }
    }
}
