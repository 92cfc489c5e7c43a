package com.vellator.built;

import android.text.TextUtils;

import com.vellator.built.utilities.BuiltAppConstants;
import com.vellator.built.utilities.BuiltConstant;
import com.vellator.built.utilities.RawAppUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Built Class is an interface to perform various operations on Class.
 *
 */
 public class BuiltClass {

    private final static String TAG = "BuiltClass";
    private BuiltApplication application;
    private String classUid = null;
    protected WeakHashMap<String, Object> headerGroup_local;
    protected WeakHashMap<String, Object> headerGroup_class;

    protected BuiltClass(String classUid) {
        super();
        // A null uid stays null; fetchSchema then reports "Set class uid first." instead of
        // sending a request.
        this.classUid = (classUid != null) ? classUid : null;
        headerGroup_class = new WeakHashMap<String, Object>();
        headerGroup_local = new WeakHashMap<String, Object>();
    }

    /**
     * To get the class UID.
     *
     * @return Class Uid
     */
    public String getClassUid() {
        return classUid;
    }


    /**
     * Must be called before broadcast, on, off or fetchSchema, which dereference the application
     * without a null check.
     */
    protected void setBuiltApplication(BuiltApplication application) {
        this.application = application;
    }


    /**
     * To set Headers.
     *
     * @param Key   Key
     * @param value value
     */
     public void setHeader(String Key, String value) {
        // Empty keys or values are ignored, so a header cannot be cleared by setting it to "".
        if (!TextUtils.isEmpty(Key) && !TextUtils.isEmpty(value)) {
            // This removes the key from the class-level group only, so a per-class header of the
            // same name does not outlive the local one.
            removeHeader(Key);
            this.headerGroup_local.put(Key, value);
        }
    }


    /**
     * To remove the header key-value pair.
     *
     * @param Key Key
     */
     public void removeHeader(String Key) {
        // Only class-level headers are affected; entries in headerGroup_local stay.
        if (headerGroup_class != null && !TextUtils.isEmpty(Key)) {
            if (headerGroup_class.containsKey(Key)) {
                headerGroup_class.remove(Key);
            }
        }
    }


    /**
     * To create an Object.
     *
     * @return BuiltObject object
     */
     public BuiltObject object() {
        BuiltObject oBject = new BuiltObject(classUid);
        // Each object gets a freshly merged header map, so local headers set later on this class
        // do not reach objects already created.
        oBject.headerGroup_app = getHeaders(headerGroup_local);
        oBject.setBuiltApplication(application);
        oBject.setBuiltClass(this);
        return oBject;
    }


    /**
     * To call already created Object.
     *
     * @return BuiltObject object
     */
     public BuiltObject object(String ObjectUid) {
        BuiltObject oBject = new BuiltObject(classUid);
        oBject.headerGroup_app = getHeaders(headerGroup_local);
        oBject.setUid(ObjectUid);
        oBject.setBuiltApplication(application);
        oBject.setBuiltClass(this);
        return oBject;
    }


    /**
     * Builds query for the Class.
     *
     * @return BuiltQuery object
     */
     public BuiltQuery query() {
        BuiltQuery query = new BuiltQuery(classUid);
        query.headerGroup_app = getHeaders(headerGroup_local);
        query.setBuiltApplication(application);
        query.setBuiltClass(this);
        return query;
    }

    /**
     * Fetch class from server.
     *
     * @param fetchschemaCallback Class schema get callback
     * @return BuiltClass object
     */
    public BuiltClass fetchSchema(BuiltFetchSchemaCallback fetchschemaCallback) {
        getClassForUid(fetchschemaCallback);
        return this;
    }


    /**
     * Cancel the API request with the specified tag.
     */
     public void cancelRequest() {
        // The tag is recorded as cancelled before queued requests are dropped, and cancels every
        // BuiltClass request, not just this instance's.
        BuiltAppConstants.cancelledCallController.add(BuiltAppConstants.callController.BUILTCLASS.toString());
        if (Built.requestQueue != null) {
            Built.requestQueue.cancelAll(BuiltAppConstants.callController.BUILTCLASS.toString());
        }
    }

    /**
     * To send message.
     *
     * @param message           String
     * @param broadcastCallback BroadCast listener call back
     */
    public void broadcast(String message, final BuiltBroadCastCallback broadcastCallback){

        // Realtime calls need the socket enabled and connected; otherwise the callback gets
        // "Please enable realtime." and nothing is sent.
        if (application.isSocketEnabled && application.socket != null && application.socket.connected()) {
            if (!TextUtils.isEmpty(message)) {
                try {
                    // The channel name is the subscribe prefix followed by the class uid, so
                    // broadcast, on and off share one channel per class.
                    String channel = BuiltAppConstants.SUBSCRIBE_DEFAULT_START + classUid;
                    JSONObject broadcastJSON = new JSONObject();
                    broadcastJSON.put("data", message);
                    broadcastJSON.put("channel",channel);

                    // The true flag is what on also passes; off passes false.
                    new BuiltRealTimeBackgroundTask(BuiltClass.this, application, "broadcast", broadcastJSON, channel, Built.EventType.BROADCAST, true, broadcastCallback);
                } catch (Exception e) {
                    throwException("Please provide valid JSON.", BuiltError.BuiltResponseType.UNKNOWN,broadcastCallback);
                }
            } else {
                throwException("Please set message.", BuiltError.BuiltResponseType.UNKNOWN,broadcastCallback);
            }
        } else {
            throwException("Please enable realtime.", BuiltError.BuiltResponseType.UNKNOWN,broadcastCallback);
        }
    }

    /**
     * To subscribe to an event on the class channel.
     *
     * @param eventType       Event type to subscribe to
     * @param onEventCallback OnEvent listener call back
     */
    public void on(Built.EventType eventType, final BuiltOnEventCallback onEventCallback){

        // Subscribe follows the same connected-socket precondition as broadcast.
        if (application.isSocketEnabled && application.socket != null && application.socket.connected()) {
            if (eventType != null) {
                try {
                    String channel = BuiltAppConstants.SUBSCRIBE_DEFAULT_START + classUid;
                    JSONObject subscribeJSON = new JSONObject();
                    subscribeJSON.put("channel",channel);
                    new BuiltRealTimeBackgroundTask(BuiltClass.this, application, "subscribe", subscribeJSON, channel, eventType, true, onEventCallback);
                } catch (Exception e) {
                    throwException("Please provide valid JSON.", BuiltError.BuiltResponseType.UNKNOWN,onEventCallback);
                }
            } else {
                throwException("Please provide valid event.", BuiltError.BuiltResponseType.UNKNOWN,onEventCallback);
            }
        } else {
            throwException("Please enable realtime.", BuiltError.BuiltResponseType.UNKNOWN,onEventCallback);
        }
    }


    /**
     * To unsubscribe from an event on the class channel.
     *
     * @param eventType        Event type to unsubscribe from
     * @param offEventCallback OffEvent listener call back
     */
    public void off(Built.EventType eventType, final BuiltOffEventCallback offEventCallback){

        if (application.isSocketEnabled && application.socket != null && application.socket.connected()) {
            if (eventType != null) {
                try {
                    String channel = BuiltAppConstants.SUBSCRIBE_DEFAULT_START + classUid;
                    JSONObject subscribeJSON = new JSONObject();
                    subscribeJSON.put("channel",channel);
                    // Unlike on, this passes false, matching the unsubscribe action.
                    new BuiltRealTimeBackgroundTask(BuiltClass.this, application, "unsubscribe", subscribeJSON, channel, eventType, false, offEventCallback);
                } catch (Exception e) {
                    throwException("Please provide valid JSON.", BuiltError.BuiltResponseType.UNKNOWN,offEventCallback);
                }
            } else {
                throwException("Please provide valid event.", BuiltError.BuiltResponseType.UNKNOWN,offEventCallback);
            }
        } else {
            throwException("Please enable realtime.", BuiltError.BuiltResponseType.UNKNOWN,offEventCallback);
        }
    }


    /**
     * Nothing is thrown; the error is delivered through the callback, and a null callback makes
     * the failure silent.
     */
    private void throwException(String errorMessage, BuiltError.BuiltResponseType error, ResultCallBack resultCallback) {
        BuiltError exception = new BuiltError();
        exception.setErrorMessage(errorMessage);
        exception.setResponseType(error);
        if (resultCallback != null) {
            // Always reported as UNKNOWN, whatever response type was passed in.
            resultCallback.onRequestFail(BuiltConstant.BuiltResponseType.UNKNOWN, exception);
        }
    }


    private void getClassForUid(BuiltFetchSchemaCallback callback) {
        try {
            // Guard before building the URL, which would otherwise embed "null" or an empty
            // segment.
            if ((classUid == null) || (TextUtils.isEmpty(classUid))) {
                BuiltError mError = new BuiltError();
                mError.setErrorMessage("Set class uid first.");
                mError.setResponseType(BuiltError.BuiltResponseType.UNKNOWN);
                RawAppUtils.errorLog(TAG, "Set class uid first.");
                if (callback != null) {
                    callback.onRequestFail(BuiltConstant.BuiltResponseType.UNKNOWN, mError);
                }
            } else {
                // Example: VERSION "v1" and uid "person" give "/v1/classes/person".
                String URL = "/" + application.VERSION + "/classes/" + this.classUid;
                JSONObject mainJson = new JSONObject();
                mainJson.put("_method", BuiltAppConstants.RequestMethod.GET.toString());

                new BuiltCallBackgroundTask(BuiltClass.this,application, "getClass", URL, getHeaders(headerGroup_local), mainJson, null, BuiltAppConstants.callController.BUILTCLASS.toString(), false, BuiltAppConstants.RequestMethod.GET.toString(),callback);
                RawAppUtils.methodLog("BuiltClass", BuiltAppConstants.RequestMethod.GET.toString());
                RawAppUtils.urlLog("BuiltClass", URL);
            }

        } catch (Exception e) {
            BuiltError mError = new BuiltError();
            mError.setErrorMessage("Set class uid first.");
            mError.setResponseType(BuiltError.BuiltResponseType.UNKNOWN);
            RawAppUtils.errorLog(TAG, "Set class uid first.");
            if (callback != null) {
                callback.onRequestFail(BuiltConstant.BuiltResponseType.UNKNOWN, mError);

            }
        }


    }

    /**
     * Merges class headers with local ones; a local value wins on a duplicate key. With null local
     * headers the class map itself is returned, not a copy.
     */
    protected WeakHashMap<String, Object> getHeaders(WeakHashMap<String, Object> localHeaders) {
        WeakHashMap<String, Object> mainHeaderGroup = new WeakHashMap<String, Object>();
        WeakHashMap<String, Object> endHeaderGroup = new WeakHashMap<String, Object>();
        // The new map above is discarded; mainHeaderGroup aliases the class map, so adding
        // authtoken below changes headerGroup_class permanently.
        mainHeaderGroup = this.headerGroup_class;

        if (mainHeaderGroup != null) {
            // The current user's token is filled in only once; a later change of user is not
            // picked up while the key is present.
            if (!mainHeaderGroup.containsKey("authtoken")) {

                //Get current.. built user
                BuiltUser currentUser = application.getCurrentUser();
                if (currentUser != null && currentUser.getAuthToken() != null) {
                    mainHeaderGroup.put("authtoken", currentUser.getAuthToken());
                }

            }
        }

        if (localHeaders != null) {
            if (mainHeaderGroup != null && mainHeaderGroup.size() > 0) {
                Iterator<Map.Entry<String, Object>> iterator = mainHeaderGroup.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> entry = iterator.next();
                    String KEYs = entry.getKey();
                    // A local authtoken takes precedence, and the class-level one is deleted from
                    // headerGroup_class for good.
                    if (KEYs.equalsIgnoreCase("authtoken")) {
                        if (localHeaders.containsKey("authtoken")) {
                            // remove through the iterator to avoid concurrent modification
                            iterator.remove();
                        } else {
                            endHeaderGroup.put(KEYs, entry.getValue());
                        }
                    } else {
                        endHeaderGroup.put(KEYs, entry.getValue());
                    }
                }
            }

            for (Map.Entry<String, Object> entry : localHeaders.entrySet()) {
                String KEYs = entry.getKey();
                if (endHeaderGroup.containsKey(KEYs)) {
                    endHeaderGroup.remove(KEYs);
                }
                endHeaderGroup.put(KEYs, entry.getValue());
            }
            return endHeaderGroup;
        } else {
            return mainHeaderGroup;
        }
    }
}
