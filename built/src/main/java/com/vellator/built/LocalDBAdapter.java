/*
 * Stores JSON records in one SQLite table, keyed by app key, class uid, object uid and hook name,
 * with a version string beside each record. Each public operation calls open() for a writable
 * database first and close() on the helper last, on error paths too, so no connection is held
 * between calls. Writers insert single rows, batches inside a transaction, or positional prepared
 * inserts, and update or delete by any prefix of the four keys. Readers run parameterised queries
 * and parse the stored text back into JSONObject or JSONArray values. Most methods catch every
 * exception, log it and return false or null instead of throwing.
 */
package com.vellator.built;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.vellator.built.utilities.RawAppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The table has no unique key over the four key columns, so inserting the same object twice makes
 * two rows, and readers that loop over a cursor keep the last row they see.
 */
class LocalDBAdapter {

	private String TAG = LocalDBAdapter.class.getSimpleName();

	/**
	 * Table and column names are shared by the create statement, every query and the positional
	 * insert in bulkInsertHook.
	 */
	private static final String TABLE_NAME	 		= "LocalStore";
	private static final String KEY_APPKEY 			= "AppKey";
	private static final String KEY_CLASSUID 		= "ClassUid";
	private static final String KEY_OBJECTUID	 	= "ObjectUid";
	private static final String KEY_OBJECTJSON 		= "ObjectJson";
	private static final String KEY_HOOKNAME 		= "HookName";
	private static final String KEY_OBJECTVERSION 	= "ObjectVersion";
	private SQLiteDatabase database;

	private BuiltDBHelper dbHelper = null;

	/**
	 * STRING is not a SQLite type name, so by SQLite's affinity rules these columns get NUMERIC
	 * affinity: text that looks like a number, such as a version of "3", is stored as a number.
	 * Column order matters, because bulkInsertHook binds by position: _id, AppKey, ClassUid,
	 * ObjectUid, ObjectJson, HookName, ObjectVersion.
	 */
	private static final String CREATE_HOOK_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
			+ KEY_APPKEY + " STRING NOT NULL, "
			+ KEY_CLASSUID + " STRING NOT NULL, "
			+ KEY_OBJECTUID + " STRING NOT NULL, "
			+ KEY_OBJECTJSON + " STRING NOT NULL, "
			+ KEY_HOOKNAME + " STRING NOT NULL, "
			+ KEY_OBJECTVERSION + " STRING );";

	/**
	 * The helper is given the create statement and the table name; no database is opened here,
	 * only in open().
	 */
	protected LocalDBAdapter(Context context) {

		if (this.dbHelper == null) {
			this.dbHelper = new BuiltDBHelper(context, new String[] { CREATE_HOOK_TABLE }, new String[]{TABLE_NAME});				
		}

	}

	/**
	 * Called at the start of every operation; the handle is replaced each time, so it is only
	 * valid until the next close().
	 */
	private void open(){
		database = this.dbHelper.getWritableDatabase();
	}

	/**
	 * Closing the helper ends the use of the handle from open(); calling it twice, as some catch
	 * blocks do, just repeats the close.
	 */
	private void close() {
		this.dbHelper.close();
	}

	/**
	 * The return value is true once insert has been called, and false only when an exception
	 * reaches the catch; the row id returned by insert is not read.
	 */
	protected boolean insertJson(String appKey, String classUid, String objectUid, String json, String hookName, String version){
		try {
			this.open();

			ContentValues cv = new ContentValues();
			cv.put(KEY_APPKEY, appKey);
			cv.put(KEY_CLASSUID, classUid);
			cv.put(KEY_OBJECTUID, objectUid);
			cv.put(KEY_OBJECTJSON, json);
			cv.put(KEY_HOOKNAME, hookName);
			cv.put(KEY_OBJECTVERSION, version);

			database.insert(TABLE_NAME, null, cv);
			this.close();

			return true;

		} catch (Exception e) {
			this.close();
			RawAppUtils.showLog(TAG,"------addJSON-catch|"+e);
			RawAppUtils.errorLog(TAG, e.toString());
			return false;
		}
	}

	/**
	 * All objects go in one transaction, so either every row of the batch is committed or none is.
	 */
	protected boolean insertBulckJson(String appKey, String classUid, List<BuiltObject> bulkBuiltObjects, String hookName){
		try {
			this.open();
			database.beginTransaction();
			try {

				// One ContentValues is reused; every put replaces the previous object's value for
				// the same key, so each insert carries only the current object.
				ContentValues cv = new ContentValues();

				for (BuiltObject builtObject : bulkBuiltObjects) {
					cv.put(KEY_APPKEY, appKey);
					cv.put(KEY_CLASSUID, classUid);
					cv.put(KEY_OBJECTUID, builtObject.getUid());
					cv.put(KEY_OBJECTJSON, builtObject.toJSON().toString());
					cv.put(KEY_HOOKNAME, hookName);
					// The version is stored as text, for example an int 4 becomes "4".
					cv.put(KEY_OBJECTVERSION, builtObject.getInt("_version")+"");
					database.insert(TABLE_NAME, null, cv);
				}
				// Reached only when the whole loop finished; endTransaction then commits,
				// otherwise it rolls back.
				database.setTransactionSuccessful();

			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				database.endTransaction();
			}

			this.close();

			// A rolled-back batch is rethrown to the outer catch, which returns false.
			return true;

		} catch (Exception e) {
			this.close();
			e.printStackTrace();
			RawAppUtils.showLog(TAG,"------addJSON-catch|"+e);
			RawAppUtils.errorLog(TAG, e.toString());
			return false;
		}
	}	

	/**
	 * Unlike the other writers, this method catches nothing, so a failure reaches the caller after
	 * the finally block rolls back and closes.
	 */
	protected void bulkInsertHook(String appKey,String hookName,ArrayList<BuiltObject> bulkArray)
	{
		// Seven placeholders match the seven table columns by position, _id first.
		String sql = "INSERT INTO "+ TABLE_NAME +" VALUES (?,?,?,?,?,?,?);";
		this.open();
		SQLiteStatement stmt = database.compileStatement(sql);
		database.beginTransaction();
		try {
			for(int i=0;i<bulkArray.size();i++)
			{
				// Null list entries are skipped and add no row.
				if(bulkArray.get(i)!=null)
				{
					// index 1 (_id) stays unbound so the row id is auto-generated
					stmt.clearBindings();
					stmt.bindString(2, appKey);
					// The class uid comes from each object, not from a parameter, so one batch can
					// span classes.
					stmt.bindString(3, bulkArray.get(i).classUid);
					stmt.bindString(4, bulkArray.get(i).getUid());
					stmt.bindString(5, bulkArray.get(i).resultJson.toString());
					stmt.bindString(6, hookName);
					// optInt returns 0 when the JSON has no usable _version, so such rows are
					// stored with version "0".
					stmt.bindString(7, ""+bulkArray.get(i).toJSON().optInt("_version"));
					stmt.execute();
				}
			}
			database.setTransactionSuccessful();
		} finally {
			// If any bind or execute throws, the batch is rolled back and the exception still
			// reaches the caller, but the statement, transaction and database are released.
			database.endTransaction();
			stmt.close();
			this.close();
		}

	}

	/**
	 * Returns the raw stored text of the last matching row, or null when nothing matches or the
	 * query fails.
	 */
	protected String getJsonObject(String appkey, String classUid, String hookName) {

		try {
			this.open();

			String objectJSONString = null;

			String[] columns = new String[] {KEY_OBJECTJSON};
			String whereClause = KEY_APPKEY + "= ? and " + KEY_CLASSUID + "= ? and " + KEY_HOOKNAME + "= ?";
			// String.valueOf turns a null argument into the text "null", so a null key matches
			// only rows stored with that literal text.
			String[] whereArgs = new String[] {String.valueOf(appkey), String.valueOf(classUid), String.valueOf(hookName)};

			Cursor cursor = database.query(TABLE_NAME, columns, whereClause,  whereArgs, null, null, null, null);

			if (cursor != null) {
				// Without ORDER BY the row order is up to SQLite; with duplicates the string of
				// whichever row comes last is returned.
				while (cursor.moveToNext()) {
					objectJSONString = cursor.getString(0);
				}
				cursor.close();
			}

			this.close();

			return objectJSONString;

		} catch (Exception e) {
			this.close();
			RawAppUtils.showLog(TAG,"------getJsonObject-catch|"+e);
			RawAppUtils.errorLog(TAG, e.toString());
			return null;
		}
	}

	/**
	 * Reads every object of one class for one app across all hook names. The result is an empty
	 * array when nothing matches and null when the query or any JSON parse fails.
	 */
	protected JSONObject[] getBulkJsonObject(String appkey, String classUid) {

		try {
			this.open();

			ArrayList<JSONObject> jsonObjects = new ArrayList<JSONObject>();
			JSONObject[] fetchBuiltObjectJSON;
			fetchBuiltObjectJSON = new JSONObject[]{};

			String objectJSONString = null;
			String objectUid = null;

			String[] columns = new String[] {KEY_OBJECTJSON, KEY_OBJECTUID};
			String whereClause = KEY_APPKEY + "= ? and " + KEY_CLASSUID + "= ?";
			String[] whereArgs = new String[] {String.valueOf(appkey), String.valueOf(classUid)};

			Cursor cursor = database.query(TABLE_NAME, columns, whereClause,  whereArgs, null, null, null, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					objectJSONString = cursor.getString(0);
					objectUid = cursor.getString(1);
					// Rows whose object uid is "_schema", in any letter case, are not objects and
					// are left out; for example three rows, one of them "_SCHEMA", give an array
					// of two.
					if (objectUid != null && objectUid.equalsIgnoreCase("_schema")) {
						continue;
					}
					// One row of malformed JSON throws here and makes the whole call return null.
					jsonObjects.add(new JSONObject(objectJSONString));
				}
				cursor.close();
				fetchBuiltObjectJSON = new JSONObject[jsonObjects.size()];

				for (int i = 0; i < jsonObjects.size(); i++) {
					fetchBuiltObjectJSON[i] = jsonObjects.get(i);
				}	
			}
			
			
			this.close();

			return fetchBuiltObjectJSON;

		} catch (Exception e) {
			this.close();
			RawAppUtils.showLog(TAG,"------getJsonObject-catch|"+e);
			RawAppUtils.errorLog(TAG, e.toString());
			this.close();
			return null;
		}
	}

	/**
	 * 
	 * This getClassUid method will fetch ClassUid from LocalDB
	 * 
	 * @param appKey
	 * @return ArrayList<String> ClassUid
	 */
	protected ArrayList<String> getClassUid(String appKey) {

		try {
			this.open();

			ArrayList<String> returnValues = new ArrayList<String>();

			String classUid = null;

			String[] columns = new String[] {KEY_CLASSUID};
			String whereClause = KEY_APPKEY + "= ?";
			String[] whereArgs = new String[] {String.valueOf(appKey)};

			Cursor cursor = database.query(TABLE_NAME, columns, whereClause,  whereArgs, null, null, null, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					classUid = cursor.getString(0);
					// Unlike the bulk readers, this skips on the class uid column, not the object
					// uid.
					if (classUid != null && classUid.equalsIgnoreCase("_schema")) {
						continue;
					}
					// contains is a linear scan, so building the list costs time quadratic in the
					// number of rows.
					if (!returnValues.contains(classUid))
					returnValues.add(classUid);
				}
				cursor.close();
			}

			this.close();

			return returnValues;

		} catch (Exception e) {
			this.close();
			RawAppUtils.showLog(TAG,"------getJsonObject-catch|"+e);
			RawAppUtils.errorLog(TAG, e.toString());
			this.close();
			return null;
		}
	}

	/**
	 * 
	 * This getJsonObject method will fetch the JSONObject which matches according to the appkey and objectUid.
	 * 
	 * @param appkey
	 * @param objectUid
	 * @return JSONObject which matches with appkey and objectUid
	 */
	protected JSONObject getJsonObject(String appkey, String objectUid) {

		try {
			this.open();

			JSONObject returnValue = new JSONObject();

			String objectJSONString = null;

			String[] columns = new String[] {KEY_OBJECTJSON};
			String whereClause = KEY_APPKEY + "= ? and " + KEY_OBJECTUID + "= ?";
			String[] whereArgs = new String[] {String.valueOf(appkey), String.valueOf(objectUid)};

			Cursor cursor = database.query(TABLE_NAME, columns, whereClause,  whereArgs, null, null, null, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					objectJSONString = cursor.getString(0);
					returnValue = new JSONObject(objectJSONString);
				}
				cursor.close();
			}

			this.close();

			return returnValue;

		} catch (Exception e) {
			this.close();
			RawAppUtils.showLog(TAG,"------getJsonObject-catch|"+e);
			RawAppUtils.errorLog(TAG, e.toString());
			this.close();
			return null;
		}
	}

	/**
	 * Same as the two-key reader but limited to one hook name.
	 */
	protected JSONObject[] getBulkJsonObject(String appkey, String classUid, String hookName) {

		try {
			this.open();

			ArrayList<JSONObject> jsonObjects = new ArrayList<JSONObject>();
			JSONObject[] fetchBuiltObjectJSON;
			fetchBuiltObjectJSON = new JSONObject[]{};

			String objectJSONString = null;
			String objectUid = null;

			String[] columns = new String[] {KEY_OBJECTJSON, KEY_OBJECTUID};
			String whereClause = KEY_APPKEY + "= ? and " + KEY_CLASSUID + "= ? and " + KEY_HOOKNAME + "= ?";
			String[] whereArgs = new String[] {String.valueOf(appkey), String.valueOf(classUid), String.valueOf(hookName)};
			// The true argument makes the query DISTINCT over (ObjectJson, ObjectUid), so
			// duplicate rows with identical JSON and uid come back once.
			Cursor cursor = database.query(true,TABLE_NAME, columns, whereClause,  whereArgs, null, null, null, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					objectJSONString = cursor.getString(0);
					objectUid = cursor.getString(1);
					if (objectUid != null && objectUid.equalsIgnoreCase("_schema")) {
						continue;
					}
					jsonObjects.add(new JSONObject(objectJSONString));
				}
				cursor.close();
				fetchBuiltObjectJSON = new JSONObject[jsonObjects.size()];
				for (int i = 0; i < jsonObjects.size(); i++) {
					fetchBuiltObjectJSON[i] = jsonObjects.get(i);
				}	
			}

			this.close();

			return fetchBuiltObjectJSON;

		} catch (Exception e) {
			this.close();
			RawAppUtils.showLog(TAG,"------getJsonObject-catch|"+e);
			RawAppUtils.errorLog(TAG, e.toString());
			this.close();
			return null;
		}
	}

	/**
	 * Returns null both when no row matches and when the query or parse fails, so callers cannot
	 * tell the two apart.
	 */
	protected JSONObject getJsonObject(String appkey, String classUid, String objectUid, String hookName) {

		try {
			this.open();

			JSONObject returnValue = null;

			String objectJSONString = null;

			String[] columns = new String[] {KEY_OBJECTJSON};
			String whereClause = KEY_APPKEY + "= ? and " + KEY_CLASSUID + "= ? and " + KEY_OBJECTUID + "= ? and " + KEY_HOOKNAME + "= ?";
			String[] whereArgs = new String[] {String.valueOf(appkey), String.valueOf(classUid), String.valueOf(objectUid), String.valueOf(hookName)};

			Cursor cursor = database.query(TABLE_NAME, columns, whereClause,  whereArgs, null, null, null, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					objectJSONString = cursor.getString(0);
					returnValue = new JSONObject(objectJSONString);
				}
				cursor.close();
			}

			this.close();

			return returnValue;

		} catch (Exception e) {
			this.close();
			RawAppUtils.showLog(TAG,"------getJsonObject-catch|"+e);
			RawAppUtils.errorLog(TAG, e.toString());
			return null;
		}
	}
	
	
	/**
	 * This getSchemaJson method will fetch the JSONArray which matches
	 * the appkey, classUid, objectUid and hookName.
	 * @param appkey
	 * @param classUid
	 * @param objectUid
	 * @param hookName
	 * @return JSONArray which matches with appkey, classUid, objectUid and hookName
	 */
	protected JSONArray getSchemaJson(String appkey, String classUid, String objectUid, String hookName) {

		try {
			this.open();

			JSONArray returnValue = null;

			String objectJSONString = null;

			String[] columns = new String[] {KEY_OBJECTJSON};
			String whereClause = KEY_APPKEY + "= ? and " + KEY_CLASSUID + "= ? and " + KEY_OBJECTUID + "= ? and " + KEY_HOOKNAME + "= ?";
			String[] whereArgs = new String[] {String.valueOf(appkey), String.valueOf(classUid), String.valueOf(objectUid), String.valueOf(hookName)};

			Cursor cursor = database.query(TABLE_NAME, columns, whereClause,  whereArgs, null, null, null, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					objectJSONString = cursor.getString(0);
					returnValue = new JSONArray(objectJSONString);
				}
				cursor.close();
			}

			this.close();

			return returnValue;

		} catch (Exception e) {
			this.close();
			RawAppUtils.showLog(TAG,"------getJsonObject-catch|"+e);
			RawAppUtils.errorLog(TAG, e.toString());
			return null;
		}
	}

	
	
	/**
	 * Despite the name, this returns one object: the last of the rows matching all four keys, or
	 * null.
	 */
	protected JSONObject getBulkJsonObject(String appkey, String classUid, String objectUid, String hookName) {

		try {
			this.open();

			JSONObject fetchBuiltObjectJSON = null;

			String objectJSONString = null;

			String[] columns = new String[] {KEY_OBJECTJSON};
			String whereClause = KEY_APPKEY + "= ? and " + KEY_CLASSUID + "= ? and " + KEY_OBJECTUID + "= ? and " + KEY_HOOKNAME + "= ?";
			String[] whereArgs = new String[] {String.valueOf(appkey), String.valueOf(classUid), String.valueOf(objectUid), String.valueOf(hookName)};

			Cursor cursor = database.query(TABLE_NAME, columns, whereClause,  whereArgs, null, null, null, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					objectJSONString = cursor.getString(0);
					fetchBuiltObjectJSON = new JSONObject(objectJSONString);
				}
				cursor.close();
			}

			this.close();

			return fetchBuiltObjectJSON;

		} catch (Exception e) {
			this.close();
			RawAppUtils.showLog(TAG,"------getJsonObject-catch|"+e);
			RawAppUtils.errorLog(TAG, e.toString());
			return null;
		}
	}

	/**
	 * TextUtils.isEmpty is true for null and for "", so neither ever reaches the delete, which
	 * would otherwise match rows by that key.
	 */
	protected boolean deleteJson(String applicationKey) {
		try {

			if (TextUtils.isEmpty(applicationKey)) {
				return false;
			}

			this.open();

			int returnValue = 0;

			returnValue = database.delete(TABLE_NAME, KEY_APPKEY+ "= ?", new String[]{applicationKey});	
			this.close();

			// Deleting zero rows counts as failure, so false means either nothing matched or an
			// error was logged.
			if (returnValue <= 0) {
				return false;
			}

		} catch (Exception e) {
			this.close();
			RawAppUtils.showLog(TAG,"------getJsonObject-catch|"+e);
			RawAppUtils.errorLog(TAG, e.toString());
			return false;
		}
		return true;
	}

	/**
	 * Removes every object of one class under one hook for the app; all three keys must be
	 * non-empty.
	 */
	protected boolean deleteJson(String applicationKey, String classUid, String hookName) {
		try {

			if (TextUtils.isEmpty(applicationKey) || TextUtils.isEmpty(classUid) || TextUtils.isEmpty(hookName)) {
				return false;
			}

			this.open();

			int returnValue = 0;

			returnValue = database.delete(TABLE_NAME, KEY_APPKEY+ "= ? and " + KEY_CLASSUID + "= ? and "+ KEY_HOOKNAME +"= ?", new String[]{applicationKey, classUid, hookName});	
			this.close();

			if (returnValue <= 0) {
				return false;
			}

		} catch (Exception e) {
			this.close();
			RawAppUtils.showLog(TAG,"------getJsonObject-catch|"+e);
			RawAppUtils.errorLog(TAG, e.toString());
			return false;
		}
		return true;
	}

	/**
	 * Only the app key, class uid and object uid are checked; an empty hook name is passed through
	 * and matches only rows stored with an empty hook name.
	 */
	protected boolean deleteJson(String applicationKey, String classUid, String objectUid, String hookName) {
		try {

			if (TextUtils.isEmpty(applicationKey) || TextUtils.isEmpty(classUid) || TextUtils.isEmpty(objectUid)) {
				return false;
			}

			this.open();

			int returnValue = 0;
			
			returnValue = database.delete(TABLE_NAME, KEY_APPKEY+ "= ? and " + KEY_CLASSUID + "= ? and "+ KEY_OBJECTUID +"= ? and "+ KEY_HOOKNAME +"= ?", new String[]{applicationKey, classUid, objectUid, hookName});	
			this.close();

			if (returnValue <= 0) {
				return false;
			}

		} catch (Exception e) {
			this.close();
			RawAppUtils.showLog(TAG,"------getJsonObject-catch|"+e);
			RawAppUtils.errorLog(TAG, e.toString());
			return false;
		}
		return true;
	}

	/**
	 * Each object is deleted by its own statement with no surrounding transaction, so deletes made
	 * before a failure stay done.
	 */
	protected boolean bulkDeleteJson(String applicationKey, String classUid, List<BuiltObject> bulkBuiltObjects, String hookName) {
		try {

			if (TextUtils.isEmpty(applicationKey) || TextUtils.isEmpty(classUid) || bulkBuiltObjects == null || bulkBuiltObjects.size() <= 0) {
				return false;
			}

			int returnValue = 0;

			this.open();

			// The delete counts are summed, so the result is true when any object of the batch
			// was deleted.
			for (BuiltObject builtObject : bulkBuiltObjects) {
				returnValue += database.delete(TABLE_NAME, KEY_APPKEY+ "= ? and " + KEY_CLASSUID + "= ? and "+ KEY_OBJECTUID +"= ? and "+ KEY_HOOKNAME +"= ?", new String[]{applicationKey, classUid, builtObject.getUid(), hookName});	
			}

			this.close();

			if (returnValue <= 0) {
				return false;
			}

		} catch (Exception e) {
			this.close();
			e.printStackTrace();
			RawAppUtils.showLog(TAG,"------getJsonObject-catch|"+e);
			RawAppUtils.errorLog(TAG, e.toString());
			return false;
		}
		return true;
	}

	/**
	 * Only rows that already exist are changed; updateJson inserts nothing, so objects not yet
	 * stored stay absent. Each call opens and closes the database on its own.
	 */
	protected boolean replaceBulkHook(String applicationKey,String hookName,ArrayList<BuiltObject> bulkArray)
	{

		try {

			// A null bulkArray passes this check and throws in the loop, which the catch turns
			// into false.
			if (TextUtils.isEmpty(applicationKey) || TextUtils.isEmpty(hookName))
				return false;

			for (BuiltObject builtObject : bulkArray) {

				// The result of each updateJson is ignored, so the method returns true even when
				// no object matched a stored row.
				updateJson(applicationKey, builtObject.classUid, builtObject.getUid(), hookName, builtObject.getNumber("_version")+"", builtObject.resultJson.toString());

			}

		} catch (Exception e) {
			this.close();
			RawAppUtils.showLog(TAG,"------getJsonObject-catch|"+e);
			RawAppUtils.errorLog(TAG, e.toString());
			return false;
		}
		return true;
	}

	/**
	 * Replaces the JSON and version of every row matching the four keys; duplicates all get the
	 * same new values. False means nothing matched, an argument was empty, or an error was logged.
	 */
	protected boolean updateJson(String applicationKey, String classUid, String objectUid, String hookName, String objectVersion, String json) {
		try {
			if (TextUtils.isEmpty(applicationKey) || TextUtils.isEmpty(classUid) || TextUtils.isEmpty(objectUid) || TextUtils.isEmpty(hookName)) {
				return false;
			}

			this.open();

			String whereClause = KEY_APPKEY+ "= ? and " + KEY_CLASSUID + "= ? and "+ KEY_OBJECTUID +"= ? and "+ KEY_HOOKNAME +"= ?";

			ContentValues cv = new ContentValues();
			cv.put(KEY_OBJECTJSON, json);
			cv.put(KEY_OBJECTVERSION, objectVersion);

			int returnValue = database.update(TABLE_NAME, cv, whereClause, new String[] {applicationKey, classUid, objectUid, hookName});

			this.close();

			if (returnValue <= 0) {
				return false;
			}

		} catch (Exception e) {
			this.close();
			RawAppUtils.showLog(TAG,"------getJsonObject-catch|"+e);
			RawAppUtils.errorLog(TAG, e.toString());
			return false;
		}

		return true;
	}

	/**
	 * Overwrites every row of one class and hook with the same JSON and version; for example five
	 * stored objects of that class all end up with identical text and the method returns true.
	 */
	protected boolean updateJson(String applicationKey, String classUid, String hookName, String objectVersion, String json) {
		try {
			// Only the class uid is checked, so the app key and hook name go to the update as
			// given.
			if (TextUtils.isEmpty(classUid)) {
				return false;
			}

			this.open();

			String whereClause = KEY_APPKEY+ "= ? and " + KEY_CLASSUID + "= ? and "+ KEY_HOOKNAME +"= ?";

			ContentValues cv = new ContentValues();
			cv.put(KEY_OBJECTJSON, json);
			cv.put(KEY_OBJECTVERSION, objectVersion);

			int returnValue = database.update(TABLE_NAME, cv, whereClause, new String[]{applicationKey, classUid, hookName});

			this.close();

			if (returnValue <= 0) {
				return false;
			}
		} catch (Exception e) {
			this.close();
			RawAppUtils.showLog(TAG,"------getJsonObject-catch|"+e);
			RawAppUtils.errorLog(TAG, e.toString());
			return false;
		}

		return true;
	}

	/**
	 * A null where clause deletes every row of the table, for all app keys; the number of deleted
	 * rows is only logged.
	 */
	protected void cleanTable() {
		try {
			this.open();
			int returnId = database.delete(TABLE_NAME, null, null);				
			this.close();

			RawAppUtils.showLog(TAG,"-------------------------||"+returnId);

		} catch (Exception e) {
			this.close();
			RawAppUtils.showLog(TAG,"------cleanTable-catch|"+e);
			RawAppUtils.errorLog(TAG, e.toString());

		}
	}

}
