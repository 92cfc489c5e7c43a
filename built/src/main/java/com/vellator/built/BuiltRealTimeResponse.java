/*
 * Turns realtime socket events into SDK model objects and passes them to the callbacks registered
 * for the event's application key, channel and event type. Each event constructor handles one kind
 * of event: broadcasts pass the resource text through, presence events refill a given presence
 * object, and data events are routed by channel to an upload path or to a create, delete or update
 * path. Data events keep a cached copy of each object in SocketDBAdapter under "_socket", tagged
 * with a version string. Updates arrive as patches applied to the copy at the previous version;
 * when that copy cannot be patched and stored, the full object is fetched in the background.
 * Except for presence, successful results reach callbacks through setJSON, which picks the payload
 * by DataTypes, while failures go through sendError using the shared error field.
 */
package com.vellator.built;

import android.text.TextUtils;

import com.vellator.built.utilities.BuiltAppConstants;
import com.vellator.built.utilities.BuiltConstant;
import com.vellator.built.utilities.RawAppUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The work happens in the constructors, which notify callbacks before returning except on the
 * background-fetch path; the fields hold state that later steps read.
 */
class BuiltRealTimeResponse {

    private static final String TAG = "BuiltRealTimeResponse";
    /**
     * Set by checkError or by a failed background fetch, and read by sendError, which hands it to
     * each callback; stays null otherwise.
     */
    protected BuiltError error = null;
    /**
     * Read from the application's header group under "application_api_key" at the start of each
     * event constructor, or null when absent; every callback lookup and every SocketDBAdapter call
     * uses it as the outer key.
     */
    protected String applicationKey = null;
    /**
     * Set by getChannelCallbacks to the type that found callbacks, so after several lookups it
     * holds the last such type; a lookup that finds none leaves it unchanged.
     */
    protected String subscriptionType = null;

    /**
     * Selects the branch of setJSON and so what each callback's onRequestFinish receives: a
     * BuiltObject, a BuiltUpload, a list of uploads, the schema array, a BuiltUser or the
     * broadcast message string.
     */
    protected enum DataTypes {
        BuiltObject, BuiltFile, ListBuiltFile, Schema, BuiltUser, BroadCast
    }

    /**
     * Leaves every field null; only the event constructors read an event and notify callbacks.
     */
    protected BuiltRealTimeResponse() {

    }

    /**
     * Creates a response for a broadcast event and notifies the subscribed callbacks.
     *
     * @param application
     * @param args
     * @param callback
     */
    protected BuiltRealTimeResponse(BuiltApplication application, Object args, BuiltOnEventCallback callback) {
        applicationKey = application.headerGroup_local != null && application.headerGroup_local.containsKey("application_api_key") ? ((String) application.headerGroup_local.get("application_api_key")) : null;
        // args must be a JSONObject; any other type throws ClassCastException out of this
        // constructor, since nothing here catches it.
        JSONObject eventJSON = (JSONObject) args;
        String channel = eventJSON.optString("channel");

        //look up the callbacks subscribed to this channel
        JSONArray callbackArrayList = getChannelCallbacks(applicationKey, channel, "broadcast");
        // Each non-null callback receives the event's "resource" value as a string; with no
        // matching subscription the list is null and nobody is called.
        setJSON(DataTypes.BroadCast, eventJSON, null, null, callbackArrayList);
    }

    /**
     * Creates a response for a presence event and notifies the subscribed callbacks.
     *
     * @param application
     * @param presence
     * @param args
     * @param callback
     */
    protected BuiltRealTimeResponse(BuiltApplication application, BuiltPresence presence, Object args, BuiltOnEventCallback callback) {

        // The cast comes before the key is read, so a non-JSONObject argument throws before any
        // lookup.
        JSONObject eventJSON = (JSONObject) args;
        applicationKey = application.headerGroup_local != null && application.headerGroup_local.containsKey("application_api_key") ? ((String) application.headerGroup_local.get("application_api_key")) : null;

        // Presence callbacks are looked up under the fixed channel "presence" with type
        // "presence", whatever channel the event itself names.
        JSONArray callbackArrayList = getChannelCallbacks(applicationKey, "presence", "presence");

        if (callbackArrayList != null) {
            for (int i = 0; i < callbackArrayList.length(); i++) {
                // createBuiltPresence runs once per callback, each time refilling the same
                // presence instance from a fresh parse of the event, so all callbacks receive that
                // one shared object.
                if (callbackArrayList.opt(i) != null) {
                    ((BuiltOnEventCallback) callbackArrayList.opt(i)).onRequestFinish(createBuiltPresence(presence, eventJSON));
                }
            }
        }

    }

    protected BuiltRealTimeResponse(String eventOrChannel, BuiltApplication application, SocketDBAdapter socketDBConnector, Object args, BuiltOnEventCallback callback) {
        applicationKey = application.headerGroup_local != null && application.headerGroup_local.containsKey("application_api_key") ? ((String) application.headerGroup_local.get("application_api_key")) : null;

        try {

            String[] channelParts = null;
            JSONObject eventJSON = (JSONObject) args;
            // optString yields an empty string for absent keys, so missing fields become "" rather
            // than null.
            String channel = eventJSON.optString("channel");
            String objectUid = eventJSON.optString("objectuid");
            String classUid = eventJSON.optString("classuid");
            String timeStamp = eventJSON.optString("ts");

            // The event's own channel wins; the constructor's first argument is split only when
            // the event has none. For example "abc.upload" splits into "abc" and "upload" and
            // takes the upload path, while a one-segment name such as "abc" never does.
            if (!TextUtils.isEmpty(channel)) {
                channelParts = channel.split("\\.");
            } else {
                channelParts = eventOrChannel.split("\\.");
            }

            // Only the second dot-separated segment is checked, case-insensitively; eventOrChannel
            // is then passed on as the event name, which the handlers compare with create, update
            // and delete.
            if(channelParts.length > 1 && channelParts[1].equalsIgnoreCase("upload")){
                // A resource that is not a JSONObject throws ClassCastException, caught below; a
                // missing one gives null, and the has call in onUploadResponseHandler then throws
                // inside that method's own catch.
                JSONObject resourceJSON = (JSONObject) eventJSON.opt("resource");
                onUploadResponseHandler(application,resourceJSON,eventOrChannel,channel,callback);
            }else {
                eventBasedHandler(application, eventOrChannel, eventJSON, channel, classUid, channelParts, objectUid, socketDBConnector, callback);
                // Runs after the handler, which catches its own exceptions, so the class's "ts" is
                // recorded even when handling failed or a background fetch is still pending.
                storeTimeStamp(classUid, timeStamp, socketDBConnector);
            }

        } catch (Exception e) {
            // This catch only logs; no callback is told that the event failed.
            RawAppUtils.errorLog(TAG, e.toString());
            RawAppUtils.showLog(TAG, "---------------------||" + e.toString());
        }
    }

    /**
     * Routes by event name, compared case-insensitively: create and delete carry the full
     * resource, update carries a patch or a schema, and any other name does nothing. objectList
     * starts empty and is read only by setJSON's upload-list branch.
     */
    private void eventBasedHandler(BuiltApplication application, String event, JSONObject eventJSON, String channel, String classUid, String[] channelParts, String objectUid, SocketDBAdapter socketDBConnector, BuiltOnEventCallback callback) {
        JSONObject resourceJSON = null;
        ArrayList<Object> objectList = new ArrayList<Object>();
        try {

            if (event.equalsIgnoreCase("create") || event.equalsIgnoreCase("delete")) {
                Object resourceObject = eventJSON.opt("resource");

                // The resource may arrive as JSON text or as a parsed object; text that is not
                // valid JSON throws JSONException, caught below. Any other type leaves
                // resourceJSON null, and the has call in onResponseHandler then throws and is
                // caught here.
                if (resourceObject instanceof String) {
                    resourceJSON = new JSONObject((String) resourceObject);
                } else if (resourceObject instanceof JSONObject) {
                    resourceJSON = (JSONObject) resourceObject;
                }
                onResponseHandler(application, resourceJSON, eventJSON, event, objectList, channel, classUid, socketDBConnector, callback);

            } else if (event.equalsIgnoreCase("update")) {
                onUpdateEventHandler(application, eventJSON, event, objectList, channel, classUid, objectUid, socketDBConnector, callback);
            }
        } catch (Exception e) {
            RawAppUtils.showLog(TAG, "---------------------||" + e.toString());
        }
    }

    /**
     * Handles create and delete. A resource with a "schema" key is delivered as its schema array
     * without touching storage; otherwise the class uid chooses between the application user class
     * and ordinary objects.
     */
    private void onResponseHandler(BuiltApplication application, JSONObject resourceJSON, JSONObject eventJSON, String event, ArrayList<Object> objectList, String channel, String classUid, SocketDBAdapter socketDBConnector, BuiltOnEventCallback callback) {

        JSONArray callbacksList = getChannelCallbacks(applicationKey, channel, event);

        if (resourceJSON.has("schema")) {
            setJSON(DataTypes.Schema, resourceJSON, null, objectList, callbacksList);
        } else {

            // classUid comes from the event's "classuid"; an empty value falls into the
            // ordinary-object branch.
            if (classUid.equalsIgnoreCase("built_io_application_user")) {
                BuiltUser builtUserInstance = null;
                if (event.equalsIgnoreCase("create")) {
                    // Both events build and store the model; storeData tells them apart, removing
                    // the cached copy on delete and inserting or updating it on create.
                    builtUserInstance = createBuiltUserModel(application, true, event, resourceJSON, classUid, socketDBConnector);
                } else if (event.equalsIgnoreCase("delete")) {
                    builtUserInstance = createBuiltUserModel(application, true, event, resourceJSON, classUid, socketDBConnector);

                }
                // User callbacks receive the configured BuiltUser, or null when configure threw.
                setJSON(DataTypes.BuiltUser, eventJSON, builtUserInstance, objectList, callbacksList);

            } else {
                BuiltObject builtObjectInstance = null;
                if (event.equalsIgnoreCase("create")) {

                    builtObjectInstance = createBuiltObjectModel(application, true, event, resourceJSON, classUid, socketDBConnector);

                } else if (event.equalsIgnoreCase("delete")) {
                    builtObjectInstance = createBuiltObjectModel(application, true, event, resourceJSON, classUid, socketDBConnector);
                }
                // Object callbacks receive the configured BuiltObject, or null when configure
                // threw.
                setJSON(DataTypes.BuiltObject, eventJSON, builtObjectInstance, objectList, callbacksList);
            }
        }
    }

    /**
     * Handles update events. A JSONObject resource is acted on only when it carries a schema; a
     * String or JSONArray resource is a patch against the cached copy at the previous version. A
     * patch that applies and stores is delivered at once; otherwise the object is fetched from the
     * server and delivered from the fetch callback.
     */
    private void onUpdateEventHandler(BuiltApplication application, JSONObject eventJSON, String event, ArrayList<Object> objectList, String channel, String classUid, String objectUid, SocketDBAdapter socketDBConnector, BuiltOnEventCallback callback) {
        BuiltObject builtObjectInstance = null;
        BuiltUser builtUserInstance = null;
        String patchString = null;
        JSONObject resourceJSON = null;
        JSONArray callbacksList = getChannelCallbacks(applicationKey, channel, event);

        try {
            Object resourceObject = eventJSON.opt("resource");

            if (resourceObject instanceof JSONObject) {
                resourceJSON = (JSONObject) resourceObject;
                if (resourceJSON.has("schema")) {
                    setJSON(DataTypes.Schema, resourceJSON, null, objectList, callbacksList);
                }
            } else {
                if (resourceObject instanceof String) {
                    patchString = (String) resourceObject;
                } else if (resourceObject instanceof JSONArray) {
                    patchString = ((JSONArray) resourceObject).toString();
                }
                // optInt gives 0 when "version" is absent, so the lookup then asks for version
                // "-1". With version 5 the patch is applied to the copy stored as "4".
                int version = eventJSON.optInt("version");
                String storedJSONString = socketDBConnector.getJsonObject(applicationKey, classUid, objectUid, "_socket", (version - 1) + "");

                // An empty or missing patch, or a resource of any other type, means no callback
                // hears about this event.
                if (!TextUtils.isEmpty(patchString)) {

                    boolean isUpdate = false;
                    JSONObject patchJSON = null;
                    // Passed to setJSON for object callbacks, but the BuiltObject and BuiltUser
                    // branches do not read it; it records the identifiers, the patched version
                    // and, on the fetch path, the fetched resource.
                    JSONObject mainJSON = new JSONObject();
                    mainJSON.put("classuid", classUid);
                    mainJSON.put("objectuid", objectUid);
                    mainJSON.put("channel", channel);
                    if (!TextUtils.isEmpty(storedJSONString)) {
                        JSONObject diffJsonObject = new JSONObject(storedJSONString);

                        // patchString must parse as a JSON array for Diff.applyPatch; a parse
                        // failure jumps to the outer catch and nothing is delivered.
                        JSONArray diffPatchJSONArray = new JSONArray(patchString);
                        Diff diff = new Diff();

                        patchJSON = diff.applyPatch(diffJsonObject, diffPatchJSONArray);
                        // The new version comes from the patched object's own "_version", not from
                        // the event.
                        mainJSON.put("version", patchJSON.opt("_version"));

                        // The patched copy is stored under the event's version, and only a true
                        // result from updateJson counts as success; a false result falls through
                        // to the full fetch below, as does a missing cached copy.
                        isUpdate = socketDBConnector.updateJson(applicationKey, classUid, objectUid, "_socket", version + "", patchJSON.toString());
                    }

                    if (isUpdate) {
                        // Models here are built without storing, since updateJson has already
                        // written the patched copy.
                        if (classUid.equalsIgnoreCase("built_io_application_user")) {
                            builtUserInstance = createBuiltUserModel(application, false, event, patchJSON, classUid, socketDBConnector);
                            setJSON(DataTypes.BuiltUser, eventJSON, builtUserInstance, objectList, callbacksList);
                        } else {
                            builtObjectInstance = createBuiltObjectModel(application, false, event, patchJSON, classUid, socketDBConnector);
                            setJSON(DataTypes.BuiltObject, mainJSON, builtObjectInstance, objectList, callbacksList);
                        }
                    } else {
                        // no stored copy to patch, so fetch the whole object from the server
                        final BuiltObject builtObject = application.classWithUid(classUid).object(objectUid);

                        // Runs asynchronously; the callbacks captured in callbacksList are notified
                        // from onCompletion after this constructor has already returned.
                        builtObject.fetchInBackground(new BuiltResultCallBack() {

                            @Override
                            public void onCompletion(BuiltConstant.BuiltResponseType responseType, BuiltError builtError) {

                                if (builtError == null) {
                                    try {
                                        // The fetched object's "_version" becomes the version
                                        // stored with its copy.
                                        int version = builtObject.getInt("_version");
                                        mainJSON.put("resource", builtObject.toJSON());

                                        // A null event makes storeData insert or update the copy,
                                        // never delete it; the user model built below is not
                                        // stored a second time.
                                        storeData(version, null, builtObject, null, classUid, socketDBConnector, builtObject.toJSON().toString());
                                        if (classUid.equalsIgnoreCase("built_io_application_user")) {
                                            BuiltUser builtUserInstance = createBuiltUserModel(application, false, event, builtObject.toJSON(), classUid, socketDBConnector);
                                            setJSON(DataTypes.BuiltUser, mainJSON, builtUserInstance, objectList, callbacksList);
                                        } else {
                                            setJSON(DataTypes.BuiltObject, mainJSON, builtObject, objectList, callbacksList);
                                        }
                                    } catch (Exception e) {
                                        // A failure after a successful fetch sets response type
                                        // UNKNOWN on the error, while sendError still passes
                                        // NETWORK as the callback's response type.
                                        error = new BuiltError();
                                        error.setErrorMessage(e.toString());
                                        error.setResponseType(BuiltError.BuiltResponseType.UNKNOWN);
                                        sendError(callbacksList);
                                    }
                                } else {
                                    // The fetch error is what the listeners receive.
                                    error = builtError;
                                    sendError(callbacksList);
                                }
                            }

                        });
                    }
                }
            }
        } catch (Exception e) {
            // Covers JSON and storage failures on the synchronous part; exceptions thrown later
            // inside onCompletion do not reach this catch.
            RawAppUtils.showLog(TAG, "---------------------------BuiltRealTimeResponse---" + e.toString());
        }
    }

    /**
     * Builds BuiltUpload models from an upload event: a resource with an "objects" array becomes a
     * list delivered as ListBuiltFile, any other resource becomes one upload delivered as
     * BuiltFile. The event name does not change what is delivered.
     */
    private void onUploadResponseHandler(BuiltApplication application, JSONObject resourceJSON,String event,String channel,BuiltOnEventCallback callback){
        BuiltUpload builtUploadInstance = null;
        try{
            ArrayList<Object> objectList = new ArrayList<Object>();
            // The lookup type is eventOrChannel as received, so upload subscribers must be
            // registered under that same name.
            JSONArray callbacksList = getChannelCallbacks(applicationKey,channel,event);
            if (resourceJSON.has("objects")) {
                JSONArray jsonArray = resourceJSON.optJSONArray("objects");
                 for (int i = 0; i < jsonArray.length(); i++) {
                     // optString returns an element object as its text, which is parsed again, so
                     // elements may be objects or JSON strings; any other element throws and ends
                     // the whole list with no delivery.
                     JSONObject objectJSON = new JSONObject(jsonArray.optString(i));
                     BuiltUpload builtUpload = createBuiltUploadModel(application,objectJSON);
                     if(builtUpload != null){
                         objectList.add(builtUpload);
                     }
                 }

                if (event.equalsIgnoreCase("create") || event.equalsIgnoreCase("update") || event.equalsIgnoreCase("delete")) {
                    setJSON(DataTypes.ListBuiltFile, resourceJSON, null, objectList, callbacksList);
                } else {
                    setJSON(DataTypes.ListBuiltFile, resourceJSON, null, objectList, callbacksList);
                }
             }else {

                builtUploadInstance = createBuiltUploadModel(application,resourceJSON);

                if (event.equalsIgnoreCase("create") || event.equalsIgnoreCase("update") || event.equalsIgnoreCase("delete")) {
                    setJSON(DataTypes.BuiltFile, resourceJSON, builtUploadInstance, objectList, callbacksList);

                } else {
                    setJSON(DataTypes.BuiltFile, resourceJSON, builtUploadInstance, objectList, callbacksList);
                }
            }

        } catch (Exception e) {
            RawAppUtils.showLog(TAG, "---------------------------BuiltRealTimeResponse---" + e.toString());
        }
    }

    /**
     * Searches BuiltAppConstants.subscribeCallbacks, an array of objects keyed by application key,
     * each holding an array of objects keyed by channel, each mapping a type name to a JSONArray
     * of callbacks. Every level is scanned to the end; null means no subscriber.
     */
    private JSONArray getChannelCallbacks(String applicationKey, String channel, String type) {
        JSONArray callbackList = null;
        if (BuiltAppConstants.subscribeCallbacks != null && BuiltAppConstants.subscribeCallbacks.length() > 0) {
            for (int i = 0; i < BuiltAppConstants.subscribeCallbacks.length(); i++) {
                JSONObject appKeyJSON = BuiltAppConstants.subscribeCallbacks.optJSONObject(i);

                JSONArray channelArray = null;
                if (appKeyJSON != null && appKeyJSON.has(applicationKey)) {
                    channelArray = appKeyJSON.optJSONArray(applicationKey);
                }

                if (channelArray != null && channelArray.length() > 0) {
                    for (int j = 0; j < channelArray.length(); j++) {
                        JSONObject channelJSON = channelArray.optJSONObject(j);

                        JSONObject typeJSON = null;
                        if (channelJSON != null && channelJSON.has(channel)) {
                            typeJSON = channelJSON.optJSONObject(channel);
                        }

                        JSONArray jsonArray = null;
                        if (typeJSON != null && typeJSON.has(type)) {
                            jsonArray = typeJSON.optJSONArray(type);
                        }

                        // Each match overwrites the previous one, so the last wins: two entries
                        // both holding {"c":{"create":[...]}} for the same key return only the
                        // later array, not both.
                        if (jsonArray != null) {
                            subscriptionType = type;
                            callbackList = jsonArray;
                        }
                    }
                }
            }
        }
        return callbackList;
    }

    /**
     * Keeps one timestamp per class uid: nothing happens when either value is empty, an existing
     * row is updated and a missing one inserted, with the event's "ts" text stored as received.
     */
    private void storeTimeStamp(String classUid, String timeStamp, SocketDBAdapter socketDBConnector) {
        if (TextUtils.isEmpty(classUid) == false && TextUtils.isEmpty(timeStamp) == false) {
            String storedTime = socketDBConnector.getTimeStamp(classUid);
            if (TextUtils.isEmpty(storedTime) == false) {
                socketDBConnector.updateTimeStamp(classUid, timeStamp);
            } else {
                socketDBConnector.insertTimeStamp(classUid, timeStamp);
            }
        }
    }

    /**
     * Reports the shared error field to each non-null callback with NETWORK as the response type,
     * so error must be set first; a null list means no subscribers and nothing happens.
     */
    private void sendError(JSONArray callbacks) {
        if (callbacks == null) {
            return;
        }
        for (int i = 0; i < callbacks.length(); i++) {
            if (callbacks.opt(i) != null) {
                ((BuiltOnEventCallback) callbacks.opt(i)).onRequestFail(BuiltConstant.BuiltResponseType.NETWORK, error);
            }
        }
    }

    /**
     * Builds a fresh object of the class from the resource and stores the resource text when
     * isNeedToStore is set; a missing "_version" stores version "0". An exception in configure
     * returns null, while one during storage still returns the configured object.
     */
    private BuiltObject createBuiltObjectModel(BuiltApplication application, boolean isNeedToStore, String event, JSONObject resourceJSON, String classUid, SocketDBAdapter socketDBConnector) {
        BuiltObject builtObjectInstance = null;

        try {
            builtObjectInstance = application.classWithUid(classUid).object().configure(resourceJSON);
            int version = resourceJSON.optInt("_version");
            if (isNeedToStore) {
                storeData(version, event, builtObjectInstance, null, classUid, socketDBConnector, resourceJSON.toString());
            }
        } catch (Exception e) {
            RawAppUtils.errorLog(TAG, e.toString());
            RawAppUtils.showLog(TAG, "---------------------||" + e.toString());
        }
        return builtObjectInstance;
    }

    /**
     * Unwraps the user from a "resource" or "object" key when present, else uses the JSON itself.
     * The version comes from the configured user's JSON, while the stored text is resourceJSON as
     * passed, wrapper included. An exception in configure returns null; one during storage still
     * returns the user.
     */
    private BuiltUser createBuiltUserModel(BuiltApplication application, boolean isNeedToStore, String event, JSONObject resourceJSON, String classUid, SocketDBAdapter socketDBConnector) {
        BuiltUser builtUserInstance = null;

        try {
            JSONObject jsonObject = null;
            if (resourceJSON.has("resource")) {
                jsonObject = resourceJSON.optJSONObject("resource");
            } else if (resourceJSON.has("object")) {
                jsonObject = resourceJSON.optJSONObject("object");
            } else {
                jsonObject = resourceJSON;
            }
            builtUserInstance = application.user().configure(jsonObject);

            int version = builtUserInstance.toJSON().optInt("_version");
            if (isNeedToStore) {
                storeData(version, event, null, builtUserInstance, classUid, socketDBConnector, resourceJSON.toString());
            }
        } catch (Exception e) {
            RawAppUtils.errorLog(TAG, e.toString());
            RawAppUtils.showLog(TAG, "---------------------||" + e.toString());
        }
        return builtUserInstance;
    }

    /**
     * Copies each field parsed by UploadedFileModel onto a new upload from the application;
     * nothing on the upload path writes to SocketDBAdapter, so upload events are not cached.
     */
    private BuiltUpload createBuiltUploadModel(BuiltApplication application, JSONObject resourceJSON){
        UploadedFileModel model = new UploadedFileModel(resourceJSON,true);

        BuiltUpload builtUploadObject = application.upload();
        builtUploadObject.contentType = model.contentType;
        builtUploadObject.fileSize = model.fileSize;
        builtUploadObject.fileName  = model.fileName;
        builtUploadObject.uploadUrl = model.uploadUrl;
        builtUploadObject.json = model.json;
        builtUploadObject.uploadUid = model.uploadedUid;
        builtUploadObject.builtACLUserObject = model.builtACLInstance;
        builtUploadObject.setTags(model.tags);

        return builtUploadObject;
    }

    /**
     * Writes the cache for one object, found by the uid of whichever model is non-null, object
     * first. Delete removes an existing copy and ignores a missing one; any other event, null
     * included, updates an existing copy or inserts a new one, tagged with the version as text, so
     * 3 becomes "3".
     */
    private void storeData(int version, String event, BuiltObject builtObject, BuiltUser builtUser, String classUid, SocketDBAdapter socketDBConnector, String resourceString) {
        String uid = null, storedJSON = null;
        if (builtObject != null) {
            uid = builtObject.uid;
        } else if (builtUser != null) {
            uid = builtUser.getUserUid();
        }
        // The existence check takes no version, unlike the versioned lookup in
        // onUpdateEventHandler.
        storedJSON = socketDBConnector.getJsonObject(applicationKey, classUid, uid, "_socket");
        if (event != null && event.equalsIgnoreCase("delete")) {
            if (storedJSON != null) {
                socketDBConnector.deleteJson(applicationKey, classUid, uid, "_socket");
            }
        } else if (storedJSON != null) {
            socketDBConnector.updateJson(applicationKey, classUid, uid, "_socket", version + "", resourceString);
        } else {
            socketDBConnector.insertJson(applicationKey, classUid, uid, "_socket", version + "", resourceString);
        }
    }

    /**
     * Accepts a reply of either shape: with "statusCode", codes 200, 201 and 202 return the "body"
     * object and any other code turns the body into the shared error; with only "error_code", the
     * whole object becomes the error. All other paths return null, and with neither key error is
     * left unchanged.
     */
    protected JSONObject checkError(Object args) {
        JSONObject json = (JSONObject) args;
        if (json.has("statusCode")) {
            int statusCode = json.optInt("statusCode");
            JSONObject bodyJSON = json.optJSONObject("body");
            /* Check the error type and response code */
            if (statusCode == HttpURLConnection.HTTP_ACCEPTED || statusCode == HttpURLConnection.HTTP_CREATED || statusCode == HttpURLConnection.HTTP_OK) {
                return bodyJSON;
            } else {

                error = Built.generateBuiltError(bodyJSON);
            }
        } else if (json.has("error_code")) {

            error = Built.generateBuiltError(json);
        }

        return null;
    }

    /**
     * Parses the event through BuiltPresenceModel and copies its fields onto the given presence,
     * returning that same instance rather than a new one.
     */
    private BuiltPresence createBuiltPresence(BuiltPresence builtPresence, JSONObject responseJSON) {
        BuiltPresenceModel presenceModel = new BuiltPresenceModel(responseJSON, false);
        builtPresence.isOnline = presenceModel.onlineORoffline;
        builtPresence.lastSeenCalendar = presenceModel.lastSeenCalendar;
        builtPresence.isEnable = presenceModel.isEnable;
        builtPresence.privacyType = presenceModel.policyType;
        builtPresence.requestsList = presenceModel.requestsList;
        builtPresence.whiteList = presenceModel.whiteList;
        builtPresence.stateHashMap = presenceModel.stateHashMap;
        builtPresence.userUid = presenceModel.userUid;
        builtPresence.jsonObject = presenceModel.presenceJson;

        return builtPresence;
    }

    /**
     * Delivers one result to each callback in the list, choosing the payload by responseType; a
     * null list delivers nothing. jsonObject is read only by Schema and BroadCast, objectList only
     * by ListBuiltFile. Only BroadCast skips null entries; elsewhere a null entry or a throwing
     * callback ends the loop, later callbacks are not called, and the exception is logged.
     */
    @SuppressWarnings("unchecked")
    protected void setJSON(DataTypes responseType, JSONObject jsonObject, Object responseObject, ArrayList<Object> objectList, JSONArray callbackArrayList) {
        try {
            switch (responseType) {
                case BuiltObject:
                    if (callbackArrayList != null) {
                        for (int i = 0; i < callbackArrayList.length(); i++) {
                            ((BuiltOnEventCallback) callbackArrayList.opt(i)).onRequestFinish(((BuiltObject) responseObject));
                        }
                    }
                    break;
                case BuiltFile:
                    if (callbackArrayList != null) {
                        for (int i = 0; i < callbackArrayList.length(); i++) {
                            ((BuiltOnEventCallback) callbackArrayList.opt(i)).onRequestFinish(((BuiltUpload) responseObject));
                        }
                    }
                    break;
                case ListBuiltFile:
                    // Copies objectList into a typed list, so every element must be a BuiltUpload,
                    // and each callback receives the same list instance.
                    ArrayList<BuiltUpload> builtUploadArray = new ArrayList<BuiltUpload>();
                    for (int i = 0; i < objectList.size(); i++) {
                        builtUploadArray.add((BuiltUpload) (objectList.get(i)));
                    }
                    if (callbackArrayList != null) {
                        for (int i = 0; i < callbackArrayList.length(); i++) {
                            ((BuiltOnEventCallback) callbackArrayList.opt(i)).onRequestFinish(builtUploadArray);
                        }
                    }
                    break;
                case Schema:
                    // Callbacks receive the "schema" value as an array, or null when it is absent
                    // or not an array.
                    JSONArray schemaArray = jsonObject.optJSONArray("schema");
                    if (callbackArrayList != null) {
                        for (int i = 0; i < callbackArrayList.length(); i++) {
                            ((BuiltOnEventCallback) callbackArrayList.opt(i)).onRequestFinish(schemaArray);
                        }
                    }
                    break;
                case BuiltUser:
                    if (callbackArrayList != null) {
                        for (int i = 0; i < callbackArrayList.length(); i++) {
                            ((BuiltOnEventCallback) callbackArrayList.opt(i)).onRequestFinish(((BuiltUser) responseObject));
                        }
                    }
                    break;
                case BroadCast:
                    // A JSON object resource arrives as its serialized text and a missing one as
                    // an empty string.
                    String message = jsonObject.optString("resource");
                    if (callbackArrayList != null) {
                        for (int i = 0; i < callbackArrayList.length(); i++) {
                            if (callbackArrayList.opt(i) != null) {
                                ((BuiltOnEventCallback) callbackArrayList.opt(i)).onRequestFinish(message);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            RawAppUtils.errorLog(TAG, e.toString());
            RawAppUtils.showLog(TAG, "----------------||" + e.toString());
        }
    }
}
