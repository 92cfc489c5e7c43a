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
 * This class contains information about the structure of the Built object(s)
 */
public class BuiltClass {

    //TAG
    private static final String TAG = "BuiltClass";

    /**
     * May be null. getClassForUid then reports "Set class uid first." instead of sending a
     * request. The realtime methods build the channel name from it as is.
     */
    private String classUid = null;

    private BuiltApplication application;

    /**
     * Reference variable of {@link Map} Header Group which contains the custom headers set on this instance.
     */
    protected HashMap<String, Object> headerGroup_local;

    /**
     * Reference variable of {@link Map} Header Group which contains info about class.
     */
    protected WeakHashMap<String, Object> headerGroup_class;

    private String extensionKey;

    /**
     * @param classUid uid of the class.
     */
    protected BuiltClass(String classUid) {
        this.classUid = classUid;
        // Both header maps are created here, so headerGroup_class and headerGroup_local are
        // non-null after construction.
        this.headerGroup_class = new WeakHashMap<String, Object>();
        this.headerGroup_local = new HashMap<String, Object>();
    }


    /**
     * To return the builtClass uid
     *
     * @return String builtClass uid
     */
    public String getClassUid() {
        return classUid;
    }


    /**
     * To set the {@link BuiltApplication} object of application.
     *
     * @param application {@link BuiltApplication} Object.
     */
    protected void setBuiltApplication(BuiltApplication application) {
        this.application = application;
    }


    /**
     * To Set any header that is to be sent with requests. You need to provide values in pair.
     *
     * @param key   A header key with which you need to associate the header.
     * @param value A header value that is to be sent with requests.
     */
    public void setHeader(String key, String value) {
        // A pair with an empty or null key or value is silently ignored.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            // This clears a same-named entry from the class headers, not from headerGroup_local.
            // The put that follows overwrites any local entry anyway.
            removeHeader(key);
            headerGroup_local.put(key, value);
        }
    }


    /**
     * To remove a header from the class headers.
     *
     * @param key A header key with which the header is associated.
     */
    public void removeHeader(String key) {
        // Only headerGroup_class is touched. Headers added through setHeader stay in
        // headerGroup_local.
        if (headerGroup_class != null && !TextUtils.isEmpty(key) && headerGroup_class.containsKey(key)) {
            headerGroup_class.remove(key);
        }
    }


    /**
     * To set extensionKey of class.
     *
     * @param extensionKey The extension key sent as the "extension_key" header.
     */
    public void setExtensionKey(String extensionKey) {
        // An empty or null key leaves any earlier extension key and its header unchanged.
        if (!TextUtils.isEmpty(extensionKey)) {
            this.extensionKey = extensionKey;
            // The key goes into the class headers, so getHeaders merges it into every object,
            // query and schema request made afterwards.
            headerGroup_class.put("extension_key", extensionKey);
        }
    }


    /**
     * To create an object instance for a specific class.
     *
     * @return the {@link BuiltObject} with class reference.
     */
    public BuiltObject object() {
        BuiltObject builtObject = new BuiltObject(classUid);
        // Headers are merged at creation time. Headers set on this class later do not reach this
        // object.
        builtObject.headerGroup_app = getHeaders(headerGroup_local);
        builtObject.setBuiltApplication(application);
        builtObject.setBuiltClass(this);
        return builtObject;
    }


    /**
     * To get the access of {@link BuiltObject} with uid.
     *
     * @param ObjectUid is a objectUid from which you need to get the access of {@link BuiltObject} object.
     * @return the {@link BuiltObject} of specific objectUid.
     */
    public BuiltObject object(String ObjectUid) {
        BuiltObject builtObject = new BuiltObject(classUid);
        builtObject.headerGroup_app = getHeaders(headerGroup_local);
        // Same as object(), with the uid set so the object refers to an existing record.
        builtObject.setUid(ObjectUid);
        builtObject.setBuiltApplication(application);
        builtObject.setBuiltClass(this);
        return builtObject;
    }


    /**
     * To get the access of {@link BuiltQuery} object.
     *
     * @return the {@link BuiltQuery} object.
     */
    public BuiltQuery query() {
        BuiltQuery builtQuery = new BuiltQuery(classUid);
        // As with object(), the query gets a snapshot of the headers merged now.
        builtQuery.headerGroup_app = getHeaders(headerGroup_local);
        builtQuery.setBuiltApplication(application);
        builtQuery.setBuiltClass(this);
        return builtQuery;
    }


    /**
     * To fetch the class schema/structure.
     *
     * @return this {@link BuiltClass} instance.
     */
    public BuiltClass fetchSchema(final BuiltFetchSchemaCallback callback) {
        getClassForUid(callback);
        return this;
    }


    /**
     * To cancel the ongoing API call requested with this class instance.
     * Please call {@link #cancelRequest()} if you dont want to receive resultCallBack after API calls.
     */
    public void cancelRequest() {
        // The BUILTCLASS tag is recorded as cancelled, and queued requests with that tag are
        // cancelled when a queue exists. This tag is shared by every BuiltClass instance, so all
        // of them are affected.
        BuiltAppConstants.cancelledCallController.add(BuiltAppConstants.callController.BUILTCLASS.toString());
        if(Built.requestQueue != null)
            Built.requestQueue.cancelAll(BuiltAppConstants.callController.BUILTCLASS.toString());
    }


    /**
     * To broadcast a message to a providing channel. Make sure you first enable real time on instance of Built. You also need to subscribe to the channel inorder to listen to a particular message.
     *
     * @param message  A {@link String} type message which is to be broadcasted to a particular channel .
     * @param callback The {@link BuiltBroadCastCallback} on which you will recieve
     *                 broadcasted message callback.
     */
    public void broadcast(String message, final BuiltBroadCastCallback callback) {
        // All three checks must pass before anything is sent. Otherwise the callback gets "Please
        // enable realtime." This line dereferences application, so setBuiltApplication must have
        // been called first.
        if (application.isSocketEnabled && application.socket != null && application.socket.connected()) {
            if (!TextUtils.isEmpty(message)) {
                try {
                    // The channel name is the fixed prefix followed by the class uid. on and off
                    // use the same name, so a broadcast reaches subscribers of this class.
                    String channel = BuiltAppConstants.SUBSCRIBE_DEFAULT_START + classUid;
                    JSONObject broadcastJSON = new JSONObject();
                    broadcastJSON.put("data", message);
                    broadcastJSON.put("channel", channel);
                    // The task is created and not kept. Its constructor is relied on to start the
                    // work.
                    new BuiltRealTimeBackgroundTask(this, application, "broadcast", broadcastJSON, channel, Built.EventType.BROADCAST, true, callback);
                } catch (Exception ex) {
                    // JSONObject.put throws JSONException, which is reported to the callback
                    // rather than thrown to the caller.
                    throwException("Please provide valid JSON.", BuiltError.BuiltResponseType.UNKNOWN, callback);
                }
            } else {
                throwException("Please set message.", BuiltError.BuiltResponseType.UNKNOWN, callback);
            }
        } else {
            throwException("Please enable realtime.", BuiltError.BuiltResponseType.UNKNOWN, callback);
        }
    }


    /**
     * To subscribe or listen to a particular channel.Make sure you first enable real time on instance of Built.
     *
     * @param eventType A {@link Built.EventType} type specifiying which event you need to listen to
     * @param callback  The {@link BuiltOnEventCallback} on which will recieve callback
     */
    public void on(Built.EventType eventType, final BuiltOnEventCallback callback) {
        // Same realtime preconditions as broadcast. A null eventType is reported through the
        // callback, not thrown.
        if (application.isSocketEnabled && application.socket != null && application.socket.connected()) {
            if (eventType != null) {
                try {

                    String channel = BuiltAppConstants.SUBSCRIBE_DEFAULT_START + classUid;
                    JSONObject subscribeJSON = new JSONObject();
                    subscribeJSON.put("channel", channel);
                    // The boolean true marks a subscribe. off passes false for the same channel.
                    new BuiltRealTimeBackgroundTask(this, application, "subscribe", subscribeJSON, channel, eventType, true, callback);
                } catch (Exception ex) {
                    throwException("Please provide valid JSON.", BuiltError.BuiltResponseType.UNKNOWN, callback);
                }
            } else {
                throwException("Please provide valid event.", BuiltError.BuiltResponseType.UNKNOWN, callback);
            }
        } else {
            throwException("Please enable realtime.", BuiltError.BuiltResponseType.UNKNOWN, callback);
        }
    }


    /**
     * To unsubscribe or not listen  to a particular channel.Make sure you first enable real time on instance of Built.
     *
     * @param eventType A {@link Built.EventType} type specifiying which event you need to listen to
     * @param callback  The {@link BuiltOffEventCallback} on which will recieve callback
     */
    public void off(Built.EventType eventType, final BuiltOffEventCallback callback) {
        if (application.isSocketEnabled && application.socket != null && application.socket.connected()) {
            if (eventType != null) {
                try {
                    String channel = BuiltAppConstants.SUBSCRIBE_DEFAULT_START + classUid;
                    JSONObject subscribeJSON = new JSONObject();
                    subscribeJSON.put("channel", channel);
                    // false marks an unsubscribe from the channel that on subscribed to.
                    new BuiltRealTimeBackgroundTask(this, application, "unsubscribe", subscribeJSON, channel, eventType, false, callback);
                } catch (Exception ex) {
                    throwException("Please provide valid JSON.", BuiltError.BuiltResponseType.UNKNOWN, callback);
                }
            } else {
                throwException("Please provide valid event.", BuiltError.BuiltResponseType.UNKNOWN, callback);
            }
        } else {
            throwException("Please enable realtime.", BuiltError.BuiltResponseType.UNKNOWN, callback);
        }
    }


    /**
     * To throw Exception
     *
     * @param errorMessage Message body of error.
     * @param type         BuiltError.BuiltResponseType
     * @param callback     {@link ResultCallBack}
     */
    private void throwException(String errorMessage, BuiltError.BuiltResponseType type, final ResultCallBack callback) {
        // The given type is stored on the error. The callback, however, always receives UNKNOWN as
        // its response type. A null callback means the error is dropped.
        BuiltError error = new BuiltError();
        error.setErrorMessage(errorMessage);
        error.setResponseType(type);
        if (callback != null) {
            callback.onRequestFail(BuiltConstant.BuiltResponseType.UNKNOWN, error);
        }
    }


    /**
     * To fetch the schema of this {@link BuiltClass} by its uid.
     *
     * @param callback {@link BuiltFetchSchemaCallback}
     */
    private void getClassForUid(BuiltFetchSchemaCallback callback) {
        try {
            if (!TextUtils.isEmpty(classUid)) {
                // The path has the form "/<version>/classes/<classUid>".
                String URL = "/" + application.VERSION + "/classes/"+ classUid;
                JSONObject mainJson = new JSONObject();
                // The "_method" field carries GET in the body, alongside the GET request method
                // passed to the task.
                mainJson.put("_method", BuiltAppConstants.RequestMethod.GET.toString());
                // The request is tagged BUILTCLASS, which is what lets cancelRequest cancel it.
                new BuiltCallBackgroundTask(this, application, "getClass", URL, getHeaders(headerGroup_local), mainJson, null, BuiltAppConstants.callController.BUILTCLASS.toString(), false, BuiltAppConstants.RequestMethod.GET.toString() ,callback);
                RawAppUtils.methodLog(TAG, (BuiltAppConstants.RequestMethod.GET.toString()));
                RawAppUtils.urlLog(TAG, URL);
            } else {
                BuiltError error = new BuiltError();
                error.setErrorMessage("Set class uid first.");
                error.setResponseType(BuiltError.BuiltResponseType.UNKNOWN);
                RawAppUtils.errorLog(TAG, "Set class uid first.");
                if (callback != null) {
                    callback.onRequestFail(BuiltConstant.BuiltResponseType.UNKNOWN, error);
                }
            }
        } catch (Exception ex) {
            // Any exception, including one from a missing application, is reported with the same
            // "Set class uid first." message.
            BuiltError error = new BuiltError();
            error.setErrorMessage("Set class uid first.");
            error.setResponseType(BuiltError.BuiltResponseType.UNKNOWN);
            RawAppUtils.errorLog(TAG, "Set class uid first.");
            if (callback != null) {
                callback.onRequestFail(BuiltConstant.BuiltResponseType.UNKNOWN, error);
            }
        }

    }


    /**
     * To merge the class headers with the given headers. The current user's access token is
     * put in the class headers on each call; given headers override class headers.
     *
     * @param headers {@link Map} header - Key value pair headers.
     * @return {@link Map} - Key value pair headers.
     */
    protected WeakHashMap<String, Object> getHeaders(Map<String, Object> headers) {
        // mainHeaderGroup is reassigned to headerGroup_class on the next line, so every put or
        // remove below changes the class headers themselves and persists for later calls.
        WeakHashMap<String, Object> mainHeaderGroup = new WeakHashMap<String, Object>();
        WeakHashMap<String, Object> endHeaderGroup =  new WeakHashMap<String, Object>();
        mainHeaderGroup = headerGroup_class;

        // The current user's access token is stored in the class headers on every call, and
        // removed when no user is signed in, so a change of user reaches the next request.
        if (mainHeaderGroup != null) {
            BuiltUser builtUser = application.getCurrentUser();
            if (builtUser != null && builtUser.getAccessToken() != null) {
                mainHeaderGroup.put("access_token", builtUser.getAccessToken());
            } else {
                mainHeaderGroup.remove("access_token");
            }
        }

        if (headers != null) {
            if (mainHeaderGroup != null && mainHeaderGroup.size() > 0) {
                Iterator<Map.Entry<String, Object>> mainHeaderEntries = mainHeaderGroup.entrySet().iterator();
                while (mainHeaderEntries.hasNext()) {
                    Map.Entry<String, Object> mainHeaderEntry = mainHeaderEntries.next();
                    String key = mainHeaderEntry.getKey();
                    // The match is case-insensitive here, but the containsKey check on the given
                    // headers is exact. A given "Access_Token" therefore does not displace the
                    // class "access_token".
                    if (key.equalsIgnoreCase("access_token")) {
                        // When the given headers carry their own access token, the class token is
                        // dropped from both the result and headerGroup_class. The given value is
                        // then the only token sent.
                        if (headers.containsKey("access_token")) {
                            // removed through the iterator to avoid a ConcurrentModificationException
                            mainHeaderEntries.remove();
                        } else {
                            endHeaderGroup.put(key, mainHeaderEntry.getValue());
                        }
                    } else {
                        endHeaderGroup.put(key, mainHeaderEntry.getValue());
                    }
                }
            }

            // Given headers are copied last, so they win on any key clash. For example, class
            // {extension_key: a, access_token: t} and given {extension_key: b} give
            // {extension_key: b, access_token: t}.
            for (Map.Entry<String, Object> headerEntry : headers.entrySet()) {
                String key = headerEntry.getKey();
                if (endHeaderGroup.containsKey(key)) {
                    endHeaderGroup.remove(key);
                }
                endHeaderGroup.put(key, headerEntry.getValue());
            }
            return endHeaderGroup;
        } else {
            // With null headers, the live class map is returned rather than a copy. Callers
            // holding it share state with this instance.
            return mainHeaderGroup;
        }
    }
}
