package com.vellator.built;

import android.os.AsyncTask;

import com.vellator.built.utilities.BuiltAppConstants;
import com.vellator.built.utilities.RawAppUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AsyncTask for getting data from SQLite using a Built query .
 */
public class OfflineDBAsyncLoader extends AsyncTask<JSONObject, Boolean, Boolean>{

	private static final String TAG = "OfflineDBAsyncLoader";
	private String classUid;
	protected JSONObject responseJSON;
	protected List<Object> object;
	protected int countObject;

	private JSONArray schemaJSON;
	private String hookName;
	private BuiltQuery builtQuery;
	private BuiltApplication application;
	private IOfflineDBCallback dbCallback;
	private JSONObject afterUidJSON;
	private JSONObject beforeUidJSON;

	/**
	 * Builds a loader based on an application, a BuiltQuery, a hookName and a callback.
	 * @param application
	 * @param builtQuery
	 * @param hookName
	 * @param iOfflineDBCallback
	 */
	public OfflineDBAsyncLoader(BuiltApplication application, BuiltQuery builtQuery, String hookName, IOfflineDBCallback iOfflineDBCallback){
		this.application = application;
		this.builtQuery = builtQuery;
		this.classUid = builtQuery.classUid;
		this.hookName = hookName;
		this.dbCallback = iOfflineDBCallback;

		//start with an empty response
		responseJSON = new JSONObject();
	}

	/**
	 * Reads the stored objects of the class from the hook database and filters them using the query JSON.
	 * @param params the query JSON at index 0
	 */
	@Override
	protected Boolean doInBackground(JSONObject... params) {

		try {
			// Only the first query JSON is read; further params are ignored.
			JSONObject jsonMain =  params[0];
			JSONObject[] resultObjects = application.localDatabase.getBulkJsonObject(application.getApplicationKey(), classUid, hookName);

			// optString returns an empty string rather than null for a missing key, so has() is
			// the check that actually gates this lookup.
			if(jsonMain.has(BuiltAppConstants.BUILTQUERY_AFTER_UID) && jsonMain.optString(BuiltAppConstants.BUILTQUERY_AFTER_UID) != null ){
				afterUidJSON = application.localDatabase.getJsonObject(application.getApplicationKey(), classUid, jsonMain.optString(BuiltAppConstants.BUILTQUERY_AFTER_UID), hookName );
			}
			if(jsonMain.has(BuiltAppConstants.BUILTQUERY_BEFORE_UID) && jsonMain.optString(BuiltAppConstants.BUILTQUERY_BEFORE_UID) != null){
				beforeUidJSON = application.localDatabase.getJsonObject(application.getApplicationKey(), classUid, jsonMain.optString(BuiltAppConstants.BUILTQUERY_BEFORE_UID), hookName);
			}
			if(jsonMain.has(BuiltAppConstants.BUILTQUERY_INCLUDE_SCHEMA) && jsonMain.optBoolean(BuiltAppConstants.BUILTQUERY_INCLUDE_SCHEMA)){
				schemaJSON = application.localDatabase.getSchemaJson(application.getApplicationKey(), classUid,"schema", hookName);
			}

			//only process when stored objects were found
			if(resultObjects != null && resultObjects.length > 0){

				// The stored-object filter works on the query JSON alone, so the request method
				// key is dropped before it reaches the processor.
				jsonMain.remove("_method");

				LocalDBResultProcessor offlineResultProcessor = new LocalDBResultProcessor(application, resultObjects, jsonMain, afterUidJSON, beforeUidJSON, builtQuery);
				object = offlineResultProcessor.fetchOfflineResults();
				responseJSON = offlineResultProcessor.getResponseJSON();
				countObject = offlineResultProcessor.getCount();
				// The schema is attached only when the query asked for it and the hook database
				// returned one; otherwise the processor's response goes out unchanged.
				responseJSON = schemaJSON == null ? responseJSON : responseJSON.put("schema", schemaJSON);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			RawAppUtils.showLog(TAG, "-------------------"+e.toString());
			// Any error while reading or filtering is reported the same way as finding nothing:
			// the callback's onFailure with a CACHE response type.
			return false;
		}
		// No stored objects for this class and hook counts as a failure, so the callback gets
		// onFailure even without an exception.
		return false;
	}

	/**
	 * Passes the result to the callback's onSuccess method, or reports a cache failure.
	 * @param isResponseReceived
	 */
	@Override
	protected void onPostExecute(Boolean isResponseReceived) {
		super.onPostExecute(isResponseReceived);

		// This runs on the main thread, so the callback sees object, countObject and responseJSON
		// only after doInBackground has set them.
		if(isResponseReceived)
			dbCallback.onSuccess(object, countObject, responseJSON);
		else
			dbCallback.onFailure("Response not found in offline.", BuiltError.BuiltResponseType.CACHE);
	}
}
