/*
 * Stores analytics events in a local SQLite database through BuiltDBHelper and reads them back as
 * JSON for sending. addJSON writes one event row plus one config row (host, protocol, realtime
 * flag), then counts the app key's events and may call BuiltAnalytics.triggerPendingEvent once the
 * count reaches the batch size. getAllEvents groups stored rows by app key and event id,
 * getEventConfig reads back the host settings, and the cleanTable overloads delete rows. Each
 * method opens a writable database and closes the helper before returning, so calls never share an
 * open handle.
 */
package com.vellator.built;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellator.built.utilities.BuiltAppConstants;
import com.vellator.built.utilities.RawAppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class AnalyticsDBAdapter {


	private static final String TAG="AnalyticsDBAdapter"; 

	protected AnalyticsDBAdapter(Context context) {
		if (databaseHelper == null) {
			// Both create scripts use IF NOT EXISTS, and the two arrays are passed in matching
			// order: each script goes with the table name at the same index.
			databaseHelper = new BuiltDBHelper(context,new String[] { CREATE_EVENTS_TABLE, CREATE_CONFIG_EVENTS_TABLE },new String[] { TABLE_NAME, TABLE_CONFIG_NAME });
		}
	}

	private static final String TABLE_NAME =  "AnalyticsEvent";
	private static final String KEY_EVENTID = "EventId"; 
	private static final String KEY_DATA =  "JsonData";
	private static final String KEY_HEADER =  "Header";
	private static final String KEY_SUPERPROP =  "Super";
	private static final String KEY_APP_KEY="AppKey"; 


	//AnalyticsConfigEvent table's column
	private static final String TABLE_CONFIG_NAME = "AnalyticsConfigEvent";    
	private static final String KEY_CONFIG_APP_KEY = "AppKey";
	private static final String KEY_CONFIG_HOST = "Host";
	private static final String KEY_CONFIG_SSL = "Protocol";
	private static final String KEY_FLAG_REALTIME = "RealtimeFlag";


	// AnalyticsEvent table create script
	private static final String CREATE_EVENTS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_APP_KEY + " STRING NOT NULL, "
			+ KEY_EVENTID + " STRING NOT NULL, "
			+ KEY_DATA + " STRING NOT NULL, "
			+ KEY_HEADER + " STRING NOT NULL," 
			+ KEY_SUPERPROP + " STRING NOT NULL"
			+ ");";

	//AnalyticsConfigEvent table create script
	private static final String CREATE_CONFIG_EVENTS_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_CONFIG_NAME + "("
			+ KEY_CONFIG_APP_KEY + " STRING NOT NULL, "
			+ KEY_CONFIG_HOST + " STRING NOT NULL, "
			+ KEY_CONFIG_SSL + " STRING NOT NULL, "
			+ KEY_FLAG_REALTIME+ " INTEGER"
			+ ");";

	private BuiltDBHelper databaseHelper = null;
	private SQLiteDatabase database;

	/**
	 * Event count per app key at which addJSON triggers a send. With the default, the 50th stored
	 * event for a key triggers it, as long as the network flag is set.
	 */
	private int batchCount = 50;

	/**
	 * Fetches a writable database on every call. Every public operation pairs this with close() in
	 * both its success and catch paths.
	 */
	private void open() {
		database = databaseHelper.getWritableDatabase();
	}

	private void close() {
		databaseHelper.close();
	}
	protected void setBatchSize(int batchSize){
		this.batchCount=batchSize;
	}


	/**
	 * The event, header and super-property objects are stored as their toString() text. All three
	 * columns are NOT NULL, and a null object throws here. That exception is caught below, so the
	 * event is silently not stored. A config row is inserted for every event, so identical config
	 * rows pile up; getEventConfig reads them with DISTINCT.
	 */
	protected void addJSON(BuiltApplication application,BuiltAnalytics builtAnaltics, String appKey, String eventJsonKey, JSONObject jsonObject, JSONObject jsonHeader, JSONObject superProperty, int realtimeFlag) {
		try {
			open();
			ContentValues cv = new ContentValues();
			cv.put(KEY_APP_KEY, appKey);
			cv.put(KEY_EVENTID, eventJsonKey);
			cv.put(KEY_DATA, jsonObject.toString());
			cv.put(KEY_HEADER, jsonHeader.toString());
			cv.put(KEY_SUPERPROP, superProperty.toString());
			database.insert(TABLE_NAME, null, cv);

			ContentValues values = new ContentValues();
			values.put(KEY_CONFIG_APP_KEY, application.getApplicationKey());
			values.put(KEY_CONFIG_HOST, application.URL);
			values.put(KEY_CONFIG_SSL, application.URLSCHEMA);
			values.put(KEY_FLAG_REALTIME, realtimeFlag);
			database.insert(TABLE_CONFIG_NAME, null, values);

			// The helper is closed before counting because getEventsCount opens it again on its
			// own.
			close();

			int evtCount=getEventsCount(appKey);

			try {

				// The return value is ignored; the check below reads
				// BuiltAppConstants.isNetworkAvailable instead. A failure here is only logged, so
				// the batch check still runs.
				Built.isNetworkAvailable(Built.applicationContext);

			}catch(Exception e){
				RawAppUtils.showLog(TAG, "------addJSON-catch|"+e);
				RawAppUtils.errorLog(TAG, e.toString());
			}

			// Sending is triggered only for the app key just written, never for other keys.
			if(evtCount>=batchCount && BuiltAppConstants.isNetworkAvailable ){
				BuiltAnalytics.triggerPendingEvent(application,appKey,false);
			}

		}catch (Exception e){

			RawAppUtils.showLog(TAG, "------addJSON-catch|"+e);
			RawAppUtils.errorLog(TAG, e.toString());
			close();
		}  

	}


	/**
	 * Builds {appKey: {"events": {eventId: [event, ...]}, "headers": {...}, "super_properties":
	 * {...}}}. When isAll is false, only rows for appKey are read. For example, rows (k1,click,A),
	 * (k1,click,B) and (k2,view,C) give k1 → click:[A,B] and k2 → view:[C]. Returns an empty
	 * object when there are no rows, and null if any row fails to parse or the query throws.
	 */
	protected JSONObject getAllEvents(BuiltApplication application,String appKey,boolean isAll) {

		String eventID = null,headerData = null,
				superData=null,appKeyColum=null,
				eventData=null;
		JSONArray valueArray=null;

		try {

			open();


			JSONObject jsonObject=new JSONObject();
			JSONObject appEventJSON=new JSONObject();
			// eventsJson and appEventJSON are reassigned inside the loop; the first row of an app
			// key starts fresh objects for it, so keys never share them.
			JSONObject eventsJson=new JSONObject();

			String selectQuery = "SELECT * FROM " + TABLE_NAME;
			String[] selectionArgs = null;


			// The app key is bound as a query argument rather than concatenated into the SQL.
			if(!isAll) {
				selectQuery += " WHERE "+KEY_APP_KEY+" = ?";
				selectionArgs = new String[] { String.valueOf(appKey) };
			}


			Cursor cursor = database.rawQuery(selectQuery, selectionArgs);
			if (cursor != null) {
				// looping through all rows and grouping events by app key
				while (cursor.moveToNext()) {

					appKeyColum=cursor.getString(cursor.getColumnIndex(KEY_APP_KEY));
					eventID=cursor.getString(cursor.getColumnIndex(KEY_EVENTID));
					eventData=cursor.getString(cursor.getColumnIndex(KEY_DATA));
					headerData=cursor.getString(cursor.getColumnIndex(KEY_HEADER));
					superData=cursor.getString(cursor.getColumnIndex(KEY_SUPERPROP));
					JSONObject eventJson=new JSONObject(eventData);
					JSONObject headerJson=new JSONObject(headerData);
					JSONObject superJson=new JSONObject(superData);

					// Once a key has been seen, later rows append to its existing event arrays.
					// Headers and super properties are overwritten on each row, so the last row
					// read for a key supplies them.
					if(jsonObject.has(appKeyColum))
					{

						appEventJSON=jsonObject.getJSONObject(appKeyColum);

						if(appEventJSON.has("events"))
						{
							eventsJson=appEventJSON.getJSONObject("events");

							appEventJSON.put("headers",headerJson);
							appEventJSON.put("super_properties",superJson);

							if(eventsJson.has(eventID))
							{	
								valueArray=eventsJson.getJSONArray(eventID);

								valueArray.put(eventJson);

							}
							else
							{
								valueArray=new JSONArray();
								valueArray.put(eventJson);

								eventsJson.put(eventID, valueArray);
							}

						}else
						{
							valueArray=new JSONArray();
							valueArray.put(eventJson);
							eventsJson.put(eventID, valueArray);
							appEventJSON.put("super_properties",superJson);
							appEventJSON.put("headers",headerJson);

							appEventJSON.put("events",eventsJson);
						}



					}
					else
					{
						// On the first row for a key, fresh objects are created, so arrays from
						// another key are never appended to.
						appEventJSON=new JSONObject();
						eventsJson=new JSONObject();
						valueArray=new JSONArray();
						valueArray.put(eventJson);
						eventsJson.put(eventID, valueArray);
						appEventJSON.put("super_properties",superJson);
						appEventJSON.put("headers",headerJson);
						appEventJSON.put("events",eventsJson);
						jsonObject.put(appKeyColum,appEventJSON);
					}
				}
				cursor.close();
			} 
			close();

			return jsonObject;

		} catch (Exception e) {

			RawAppUtils.showLog(TAG, "------isAppKeyPresent-catch|"+e);
			RawAppUtils.errorLog(TAG, e.toString());
			close();
		}
		return null;
	}


	/**
	 * Counts rows by loading them all with SELECT * and taking the cursor's row count. Returns 0
	 * if the query fails.
	 */
	protected int getEventsCount(String appKey) {
		int count=0;
		try{   

			open();

			String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE "+KEY_APP_KEY+" = ?";

			Cursor cursor = database.rawQuery(selectQuery, new String[] { String.valueOf(appKey) });
			if (cursor != null) {
				cursor.moveToFirst();
				count=cursor.getCount();
				cursor.close();
			}


			close();


		} catch (Exception e) {

			RawAppUtils.showLog(TAG, "------getJsonObject-catch|"+e);
			RawAppUtils.errorLog(TAG, e.toString());
			close();
		}

		return count;
	}


	/**
	 * Same counting approach as getEventsCount, but across every app key.
	 */
	protected int getEventsAllCount() {
		int count=0;
		try{   

			open();

			String selectQuery = "SELECT * FROM " + TABLE_NAME;

			Cursor cursor = database.rawQuery(selectQuery, null);
			if (cursor != null) {
				cursor.moveToFirst();
				count=cursor.getCount();
				cursor.close();
			}


			close();


		} catch (Exception e) {

			RawAppUtils.showLog(TAG, "------getJsonObject-catch|"+e);
			RawAppUtils.errorLog(TAG, e.toString());
			close();
		}

		return count;
	}




	/**
	 * Empties both tables for every app key.
	 */
	protected void cleanTable() {

		try{
			open();

			database.delete(TABLE_NAME, null, null);
			database.delete(TABLE_CONFIG_NAME, null, null);

			close();

		}catch (Exception e) {

			close();

			RawAppUtils.showLog(TAG, "------cleanTable-catch|"+e);
			RawAppUtils.errorLog(TAG, e.toString());
		}

	}


	/**
	 * All events for the key are deleted, but only the config rows whose realtime flag equals
	 * isRealtime. Config rows with the other flag value are kept.
	 */
	protected void cleanTable(String applicationKey, int isRealtime) {

		try{
			open();

			database.delete(TABLE_NAME, KEY_APP_KEY+"= ?", new String[] { String.valueOf(applicationKey) });

			// The app key is bound as an argument, while isRealtime is concatenated into the SQL
			// as an integer literal.
			database.delete(TABLE_CONFIG_NAME, KEY_CONFIG_APP_KEY+"=? and "+KEY_FLAG_REALTIME+"="+isRealtime, new String[] { String.valueOf(applicationKey) });


			close();

		}catch (Exception e) {
			e.printStackTrace();
			close();

			RawAppUtils.showLog(TAG, "------cleanTable-catch|"+e);
			RawAppUtils.errorLog(TAG, e.toString());
		}

	}    

	/**
	 * Unlike the other methods, this one has no surrounding try, so a database error reaches the
	 * caller and close() is skipped. Returns {appKey: {"host": ..., "isSSL": ...}}, or an empty
	 * object when no row matches.
	 */
	public JSONObject getEventConfig(String appKey, int isRealtime) {

		open();

		JSONObject mainObject = new JSONObject();

		String selectQuery = "SELECT DISTINCT "+KEY_CONFIG_APP_KEY+", "+KEY_CONFIG_HOST+", "+KEY_CONFIG_SSL+", "+KEY_FLAG_REALTIME+" FROM "+TABLE_CONFIG_NAME+" WHERE "+KEY_CONFIG_APP_KEY+" = ? and "+KEY_FLAG_REALTIME+"= "+isRealtime;
		Cursor cursor = database.rawQuery(selectQuery, new String[] { String.valueOf(appKey) });
		if (cursor != null) {
			// looping through all rows; the last row wins for the app key
			while (cursor.moveToNext()) {

				String hostUrl = cursor.getString(cursor.getColumnIndex(KEY_CONFIG_HOST));
				String isSSL = cursor.getString(cursor.getColumnIndex(KEY_CONFIG_SSL));

				try {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("host", hostUrl);
					jsonObject.put("isSSL", isSSL);
					mainObject.put(appKey, jsonObject);
				} catch (Exception e) {
					RawAppUtils.showLog(TAG, "------getEventConfig-catch|"+e);
					RawAppUtils.errorLog(TAG, e.toString());
				}

			}
			cursor.close();
		}
		close();

		return mainObject;
	}  




}
