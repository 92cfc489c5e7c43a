/*
 * Runs a query against the offline store on a background thread and hands the outcome to a
 * callback on the UI thread. doInBackground reads the cached objects for the query's class and
 * hook. It can also load the boundary objects named by the after and before uids, and the class
 * schema, and passes all of these to LocalDBResultProcessor. The resulting list, count and
 * response JSON are kept in fields that onPostExecute then delivers through IOfflineDBCallback.
 */
package com.vellator.built;

import android.os.AsyncTask;

import com.vellator.built.utilities.BuiltAppConstants;
import com.vellator.built.utilities.RawAppUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class LocalDBAsyncLoader extends AsyncTask<JSONObject, Boolean, Boolean> {

    private static final String TAG = "LocalDBAsyncLoader";
    /**
     * Results are written by doInBackground and read by onPostExecute; AsyncTask runs the second
     * only after the first has returned.
     */
    protected List<Object> object;
    private BuiltApplication application;
    private IOfflineDBCallback dbCallback;
    protected int countObject;
    private BuiltQuery builtQuery;
    protected JSONObject responseJSON;
    private String classUid;
    private JSONArray schemaJSON;
    private JSONObject afterUidJSON;
    private JSONObject beforeUidJSON;
    private String hookName;

    public LocalDBAsyncLoader(BuiltApplication application, BuiltQuery query, String hookName, IOfflineDBCallback offlineDBCallback) {
        this.application = application;
        builtQuery = query;
        classUid = builtQuery.classUid;
        this.hookName = hookName;
        dbCallback = offlineDBCallback;
        // Starts as an empty object so the field is not null before a successful run replaces it.
        responseJSON = new JSONObject();
    }

    @Override
    protected Boolean doInBackground(JSONObject... params) {
        try {

            // Only the first argument is used; executing with no argument throws, and the catch
            // turns that into a false result.
            JSONObject jsonMain = params[0];
            JSONObject[] resultObjects;

            resultObjects = application.localDatabase.getBulkJsonObject(application.getApplicationKey(), classUid, hookName);

            if (jsonMain.has(BuiltAppConstants.BUILTQUERY_AFTER_UID)) {
                if (jsonMain.optString(BuiltAppConstants.BUILTQUERY_AFTER_UID) != null) {

                    afterUidJSON = application.localDatabase.getJsonObject(application.getApplicationKey(), classUid, jsonMain.optString(BuiltAppConstants.BUILTQUERY_AFTER_UID), hookName);
                }
            }

            if (jsonMain.has(BuiltAppConstants.BUILTQUERY_BEFORE_UID)) {
                if (jsonMain.optString(BuiltAppConstants.BUILTQUERY_BEFORE_UID) != null) {
                    beforeUidJSON = application.localDatabase.getJsonObject(application.getApplicationKey(), classUid, jsonMain.optString(BuiltAppConstants.BUILTQUERY_BEFORE_UID), hookName);
                }
            }

            if (jsonMain.has(BuiltAppConstants.BUILTQUERY_INCLUDE_SCHEMA)) {
                if (jsonMain.optBoolean(BuiltAppConstants.BUILTQUERY_INCLUDE_SCHEMA)) {
                    schemaJSON = application.localDatabase.getSchemaJson(application.getApplicationKey(), classUid, "schema", hookName);
                }
            }

            // An empty or null cache counts as not found, even when the schema was loaded above.
            if (resultObjects != null && resultObjects.length > 0) {

                // The request's "_method" key is removed before the JSON is handed to the
                // processor as the query.
                jsonMain.remove("_method");

                LocalDBResultProcessor offlineResultProcessor = new LocalDBResultProcessor(application, resultObjects, jsonMain, afterUidJSON, beforeUidJSON, builtQuery);
                object = offlineResultProcessor.fetchOfflineResults();
                responseJSON = offlineResultProcessor.getResponseJSON();
                countObject = offlineResultProcessor.getCount();
                // JSONObject.put returns the same object, so this adds the schema to the
                // processor's response in place.
                responseJSON = schemaJSON == null ? responseJSON : responseJSON.put("schema", schemaJSON);
                return true;

            } else {
                return false;
            }

        } catch (Exception exception) {
            // Any error, such as a database or JSON parse failure, is logged and reported as not
            // found.
            RawAppUtils.showLog(TAG, "-------------------" + exception.toString());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean isResponseReceived) {
        super.onPostExecute(isResponseReceived);
        // False leads to the same CACHE failure whether nothing was cached or an exception
        // occurred.
        if (isResponseReceived) {
            dbCallback.onSuccess(object, countObject, responseJSON);
        } else {
            dbCallback.onFailure("Response not found in offline.", BuiltError.BuiltResponseType.CACHE);
        }
    }
}
