package com.vellator.built;

import android.text.TextUtils;

import com.vellator.built.utilities.RawAppUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BuiltSyncResult is going to help you to parse upload and delete result and provide you error if any thrown while sync is in progress.
 * The result is parsed, assigned to objects and provided as a HashMap<String , HashMap<String, Object>>.
 * Here Object is either BuiltError or ArrayList<BuiltObject>.
 */
public class BuiltSyncResult implements Serializable {

    Object result;
    BuiltSyncStatus syncStatus;
    BuiltSyncType syncType;
    String appKey;
    BuiltConfig config;
    int errorCode;
    String errorMessage;
    HashMap<String, Object> errorMap;
    String className;

    private static final String TAG = "BuiltSyncResult";

    /**
     * Specifies the BuiltSyncType type.
     */
    public  enum BuiltSyncType {
        BuiltSyncTypeApp, BuiltSyncTypeClass
    }

    /**
     * Specifies the BuiltSyncStatus type.
     */
    public  enum BuiltSyncStatus {
        BuiltSyncStatusSyncing, BuiltSyncStatusSyncingInProgress, BuiltSyncStatusSynced, BuiltSyncStatusSyncingFailed
    }

    /**
     * Creates an empty sync result.
     */
    protected BuiltSyncResult() {

    }

    /**
     * Returns you created, updated and deleted BuiltObject result, each as an ArrayList<BuiltObject> under the keys "created", "updated" and "deleted", or a BuiltError under "error", within a HashMap<String , HashMap<String, Object>> against class uid.
     * @return Object Returns a object.
     */
    public Object getResult() {
        try {
            HashMap<String, HashMap<String, Object>> retVal = new HashMap<String, HashMap<String, Object>>();
            HashMap<String, Object> valMap = null;
            ArrayList<BuiltObject> objList = null;

            JSONObject resultObject = null;
            BuiltApplication app = null;

            // Only a String result is parsed; any other non-null value, or null, yields an empty
            // map rather than null.
            if (result != null && result instanceof String) {
                try {
                    // The application is rebuilt from the stored key and config, so
                    // setApplicationKey must run before this for the BuiltObjects to be created.
                    app = Built.application(Built.applicationContext, appKey, config);
                    resultObject = new JSONObject((String) result);

                    Iterator<?> keys = resultObject.keys();

                    // Each top-level key is a class uid; the map is keyed by it in the same way.
                    while (keys.hasNext()) {
                        String key = (String) keys.next();

                        // A fresh map per key, so a non-object value still gets an entry, but an
                        // empty one.
                        valMap = new HashMap<String, Object>();
                        if (resultObject.opt(key) instanceof JSONObject) {
                            JSONObject classObj = resultObject.optJSONObject(key);

                            // An "errors" entry that is an object means the class failed and gets
                            // only an "error" entry; any other "errors" value is ignored and the
                            // lists are read as usual.
                            if (classObj.has("errors")) {
                                if (classObj.opt("errors") instanceof JSONObject) {
                                    BuiltError error = setError(classObj);
                                    valMap.put("error", error);
                                } else {
                                    // Missing or non-array lists become empty lists, never null,
                                    // because getList tolerates a null array.
                                    objList = getList(app, key, classObj.optJSONArray("created"));
                                    valMap.put("created", objList);

                                    objList = getList(app, key, classObj.optJSONArray("updated"));
                                    valMap.put("updated", objList);

                                    objList = getList(app, key, classObj.optJSONArray("deleted"));
                                    valMap.put("deleted", objList);
                                }
                            } else {

                                objList = getList(app, key, classObj.optJSONArray("created"));
                                valMap.put("created", objList);

                                objList = getList(app, key, classObj.optJSONArray("updated"));
                                valMap.put("updated", objList);

                                objList = getList(app, key, classObj.optJSONArray("deleted"));
                                valMap.put("deleted", objList);

                            }
                        }
                        // Keys whose value is not a JSONObject still land here with an empty map.
                        retVal.put(key, valMap);

                    }


                } catch (Exception e) {
                    RawAppUtils.showLog(TAG, "-------------------getResult---"+e.toString());
                    return null;
                }

            }


            return  retVal;

        } catch (Exception e) {
            RawAppUtils.showLog(TAG, "-------------------getResult---"+e.toString());
        }
        // Reached if building the map throws; callers must then handle null.
        return null;
    }

    /**
     * Returns the status of the Sync operation.
     * @return BuiltSyncStatus the sync enum.
     */
    public BuiltSyncStatus getStatus() {
        return syncStatus;
    }

    /**
     * Returns the BuiltSyncType of the sync operation.
     * @return BuiltSyncType the type.
     */
    public BuiltSyncType getType() {
        return syncType;
    }

    /**
     * Returns the ClassName which fire the sync operation.
     * @return String class uid.
     */
    public String getClassName() {
        return className;
    }

    /**
     * Returns the error of the sync operation if any.
     * @return BuiltError error if any or null.
     */
    public BuiltError getError() {
        // An error exists only when a message is set; a code or map without a message reports no
        // error.
        if (!TextUtils.isEmpty(errorMessage)) {
            BuiltError error = new BuiltError();
            error.setErrorCode(errorCode);
            error.setErrorMessage(errorMessage);
            error.setErrors(errorMap);
            return error;
        } else {
            return null;
        }
    }

    /**
     * Set the value of class uid.
     * @param className Class uid.
     */
    protected void setClassName(String className) {
        this.className = className;
    }

    /**
     * Set error if any on the sync operation.
     * @param classObj jsonObject from where the error parse and set into BuiltError
     */
    protected BuiltError setError(JSONObject classObj) {
        // The errors map is always set, empty when the response has no nested object.
        HashMap<String, Object> map = new HashMap<String, Object>();
        BuiltError error = new BuiltError();
        JSONObject errorObj = classObj.optJSONObject("errors");

        // optInt and optString fall back to 0 and "" when the fields are absent.
        error.setErrorCode(errorObj.optInt("error_code"));
        error.setErrorMessage(errorObj.optString("error_message"));

        // Only a nested "errors" object is copied key by key; an array or string there is dropped.
        if (errorObj.has("errors")) {
            if (errorObj.opt("errors") instanceof JSONObject) {
                JSONObject jsonErrObj = errorObj.optJSONObject("errors");
                // names() is null for an empty object
                if (jsonErrObj.names() != null) {
                    for (int i = 0; i<jsonErrObj.names().length(); i++){
                        String key = jsonErrObj.names().optString(i);
                        map.put(key, jsonErrObj.opt(key));
                    }
                }
            }
        }

        error.setErrors(map);
        return error;
    }

    /**
     * Set the error of sync operation.
     * @param errorCode errorCode
     * @param errorMsg error message
     * @param errorMap error in Hashmap<String, Object>
     */
    protected void setError(int errorCode, String errorMsg, HashMap<String, Object> errorMap) {
        this.errorCode = errorCode;
        this.errorMessage = errorMsg;
        this.errorMap = errorMap;
    }

    /**
     * Set the json response if sync operation won't throw any error from server end.
     * @param resultJSon JSon response in string format.
     */
    protected void setResult(Object resultJSon) {
        this.result = resultJSon;
    }

    /**
     * Set the sync status
     * @param status BuiltSyncStatus type.
     */
    protected void setSyncStatus(BuiltSyncStatus status) {
        syncStatus = status;
    }

    /**
     * Set the sync type which are fire.
     * @param syncType BuiltSyncType type
     */
    protected void setSyncType(BuiltSyncType syncType) {
        this.syncType = syncType;
    }

    /**
     * Create the object with the json result provide and creates a list of BuiltObject and return.
     * @param app BuiltApplication
     * @param classUid class uid from where the json was fire.
     * @param array This json array contain json value.
     * @return ArrayList<BuiltObject> , return a list of filled in BuiltObject
     */
    private ArrayList<BuiltObject> getList(BuiltApplication app, String classUid, JSONArray array) {
        // Returns an empty list for a null array or on any failure; on a failure midway, the
        // objects built so far are kept.
        ArrayList<BuiltObject> objList = new ArrayList<BuiltObject>();
        try {
            BuiltObject obj = null;
            if (array != null) {
                for (int i = 0; i < array.length(); i ++) {
                    // A non-object element gives null to configure, and an exception there ends
                    // the loop.
                    obj = app.classWithUid(classUid).object().configure(array.optJSONObject(i));
                    objList.add(obj);
                }
            }
        } catch (Exception e) {
            RawAppUtils.showLog(TAG, "----------------------getList---"+e.toString());
        }
        return objList;
    }

    /**
     * Set application key which has been configured with Built.
     * @param key Application key.
     * @param config BuiltConfig used for the application.
     */
    protected void setApplicationKey(String key,BuiltConfig config) {
        appKey = key;
        this.config = config;
    }


}
