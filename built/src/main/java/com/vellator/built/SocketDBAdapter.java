/*
 * Stores JSON strings in a local SQLite table keyed by app key, class, object, hook and version,
 * plus a second table holding one timestamp string per class. The protected methods each call
 * open(), run a single insert, query, update or delete with bound "?" arguments, and call close()
 * before returning. Lookups return a String or null, writes return a boolean, and cleanTable
 * returns nothing. Exceptions are logged and turned into false or null, so callers never see them.
 * The shared database field is only valid between a method's own open() and close() calls.
 */
package com.vellator.built;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.vellator.built.utilities.RawAppUtils;

/**
*
* SocketDBAdapter.java keeps the JSON objects received over the socket and
* the per-class timestamps in a local database. The database is opened and
* closed through a BuiltDBHelper around every operation.
*
*/
class SocketDBAdapter {

	private static final String TAG = "SocketDBAdapter";

	/**
	 * Reassigned by every open(); no method keeps it across calls, so it must not be read outside
	 * an open()/close() pair.
	 */
	private SQLiteDatabase database;

	private static final String TABLE_NAME = "LocalStore";

	private static final String TABLE_TIMESTAMP = "BuiltTimeStamp";

	private static final String KEY_APPKEY = "AppKey";

	private static final String KEY_CLASSUID = "ClassUid";

	private static final String KEY_OBJECTUID = "ObjectUid";

	private static final String KEY_OBJECTVERSION = "ObjectVersion";

	private static final String KEY_OBJECTJSON = "ObjectJson";

	private static final String KEY_TIMESTAMP = "TimeStamp";

	private static final String KEY_HOOKNAME = "HookName";

	private BuiltDBHelper databaseHelper = null;

	/*
	 * Table holding the stored object JSON per application key, class,
	 * object, hook and version.
	 */
	private static final String CREATE_SOCKET_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_APPKEY
			+ " STRING NOT NULL, "
			+ KEY_CLASSUID
			+ " STRING NOT NULL, "
			+ KEY_OBJECTUID
			+ " STRING NOT NULL, "
			+ KEY_OBJECTJSON + " STRING NOT NULL, " + KEY_HOOKNAME + " STRING NOT NULL, " + KEY_OBJECTVERSION	+ " STRING);";

	/**
	 * ClassUid is the primary key, so each class has at most one timestamp row.
	 */
	private static final String CREATE_TIMESTAMP_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_TIMESTAMP
			+ " ("
			+ KEY_CLASSUID
			+ " STRING PRIMARY KEY, "
			+ KEY_TIMESTAMP + " STRING NOT NULL" + " );";

	protected SocketDBAdapter(Context context) {

		if (databaseHelper == null) {
			// The create statements and table names are passed in the same order: object table
			// first, timestamp table second.
			databaseHelper = new BuiltDBHelper(context,
					new String[] { CREATE_SOCKET_TABLE, CREATE_TIMESTAMP_TABLE },
					new String[] { TABLE_NAME, TABLE_TIMESTAMP });
		}
	}

	/**
	 * </P>
	 * open() method open the database with read and write access
	 */

	private void open() {
		// Reads go through the writable handle as well; every operation starts here.
		database = databaseHelper.getWritableDatabase();
	}

	/**
	 * </P>
	 * close() method closes the database
	 */

	private void close() {
		// After this, the handle in database must not be used until open() runs again.
		databaseHelper.close();
	}

	/**
	 * ClassUid is the primary key, so a second insert for the same class does not add a row and
	 * returns false; use updateTimeStamp for an existing class.
	 */
	protected boolean insertTimeStamp(String className, String timeStampString) {
		try {
			open();

			ContentValues cv = new ContentValues();

			cv.put(KEY_CLASSUID, className);
			cv.put(KEY_TIMESTAMP, timeStampString);

			// SQLiteDatabase.insert returns -1 instead of throwing on a failed insert, which is
			// why the row id is compared here.
			long row = database.insert(TABLE_TIMESTAMP, null, cv);

			close();
			return row != -1;
		} catch (Exception e) {
			close();
			RawAppUtils.showLog(TAG, "------addJSON-catch|" + e);
			RawAppUtils.errorLog(TAG, e.toString());
		}
		return false;
	}

	/**
	 * Returns null both when the class has no row and when the query fails. The loop keeps the
	 * last row read, but the primary key allows only one.
	 */
	protected String getTimeStamp(String classUid) {
		try {

			open();
			String timeStamp = null;

			String[] columns = new String[] { KEY_TIMESTAMP };

			// A null classUid makes argument binding throw; the catch then returns null.
			String selection = KEY_CLASSUID + "= ?";

			Cursor cursor = database.query(TABLE_TIMESTAMP, columns,
					selection, new String[] { classUid }, null, null, null, null);

			if (cursor != null) {

				while (cursor.moveToNext()) {
					timeStamp = cursor.getString(0);
				}
				cursor.close();
			}

			close();
			return timeStamp;
		} catch (Exception e) {
			close();
			RawAppUtils.showLog(TAG, "------getJsonObject-catch|" + e);
			RawAppUtils.errorLog(TAG, e.toString());
		}
		close();
		return null;
	}

	/**
	 * Returns true only when a row already existed. For a class never inserted, 0 rows match and
	 * the result is false, so the caller must use insertTimeStamp first.
	 */
	protected boolean updateTimeStamp(String classUid, String timeStamp) {
		try {
			if (TextUtils.isEmpty(classUid))
				return false;

			open();
			String whereClause = KEY_CLASSUID + "= ?";

			ContentValues cv = new ContentValues();

			cv.put(KEY_TIMESTAMP, timeStamp);

			int effectedRow = database.update(TABLE_TIMESTAMP, cv, whereClause,
					new String[] { classUid });

			close();

			if (effectedRow <= 0)
				return false;
			else
				return true;
		} catch (Exception e) {
			close();
			RawAppUtils.showLog(TAG, "------getJsonObject-catch|" + e);
			RawAppUtils.errorLog(TAG, e.toString());
		}
		return false;
	}

	/**
	 * Returns false for an empty classUid or when no row for that class existed.
	 */
	protected boolean deleteTimeStamp(String classUid) {
		try {
			if (TextUtils.isEmpty(classUid))
				return false;

			open();

			int effectedRow = database.delete(TABLE_TIMESTAMP,
					KEY_CLASSUID + "= ?", new String[] { classUid });

			close();

			if (effectedRow <= 0)
				return false;
			else
				return true;
		} catch (Exception e) {
			close();
			RawAppUtils.showLog(TAG, "------getJsonObject-catch|" + e);
			RawAppUtils.errorLog(TAG, e.toString());
		}
		return false;
	}

	/**
	 * LocalStore has no unique constraint on its key columns. Calling this twice with the same app
	 * key, class, object, hook and version stores two rows. Use updateJson to replace existing
	 * data instead.
	 */
	protected boolean insertJson(String applicationApiKey, String className,
			String ObjectUid, String hookName, String ObjectVersion, String json) {

		try {

			open();

			ContentValues cv = new ContentValues();

			cv.put(KEY_APPKEY, applicationApiKey);
			cv.put(KEY_CLASSUID, className);
			cv.put(KEY_OBJECTUID, ObjectUid);
			cv.put(KEY_OBJECTVERSION, ObjectVersion);
			cv.put(KEY_OBJECTJSON, json);
			cv.put(KEY_HOOKNAME, hookName);

			database.insert(TABLE_NAME, null, cv);

			close();
			return true;
		} catch (Exception e) {
			close();
			RawAppUtils.showLog(TAG, "------addJSON-catch|" + e);
			RawAppUtils.errorLog(TAG, e.toString());
		}
		return false;
	}

	/**
	 * Matches all five key columns, including the version. With duplicate rows, the last row the
	 * cursor yields wins, and since there is no ORDER BY, SQLite's scan order decides which one
	 * that is.
	 */
	protected String getJsonObject(String applicationApiKey, String className,
			String ObjectUid, String hooksName, String ObjectVersion) {

		try {

			open();
			String objectJSONString = null;

			String[] columns = new String[] { KEY_OBJECTJSON };

			String selection = KEY_APPKEY + "= ?" + " and " + KEY_CLASSUID
					+ "= ?" + " and " + KEY_OBJECTUID + "= ?" + " and "
					+ KEY_HOOKNAME + "= ?" + " and " + KEY_OBJECTVERSION + "= ?";

			Cursor cursor = database.query(TABLE_NAME, columns, selection,
					new String[] { applicationApiKey, className, ObjectUid,
							hooksName, ObjectVersion }, null, null, null, null);

			if (cursor != null) {

				while (cursor.moveToNext()) {
					objectJSONString = cursor.getString(0);
				}
				cursor.close();
			}

			close();
			return objectJSONString;
		} catch (Exception e) {
			close();
			RawAppUtils.showLog(TAG, "------getJsonObject-catch|" + e);
			RawAppUtils.errorLog(TAG, e.toString());
		}
		close();
		return null;
	}

	/**
	 * Ignores ObjectVersion, so it returns the stored JSON for this object and hook whatever
	 * version the row carries.
	 */
	protected String getJsonObject(String applicationApiKey, String className,
			String ObjectUid, String hooksName) {
		try {

			open();
			String objectJSONString = null;

			String[] columns = new String[] { KEY_OBJECTJSON };

			String selection = KEY_APPKEY + "= ?" + " and " + KEY_CLASSUID
					+ "= ?" + " and " + KEY_OBJECTUID + "= ?" + " and "
					+ KEY_HOOKNAME + "= ?";

			Cursor cursor = database.query(TABLE_NAME, columns, selection,
					new String[] { applicationApiKey, className, ObjectUid,
							hooksName }, null, null, null, null);

			if (cursor != null) {

				while (cursor.moveToNext()) {
					objectJSONString = cursor.getString(0);
				}
				cursor.close();
			}

			close();
			return objectJSONString;
		} catch (Exception e) {
			close();
			RawAppUtils.showLog(TAG, "------getJsonObject-catch|" + e);
			RawAppUtils.errorLog(TAG, e.toString());
		}
		close();
		return null;
	}

	/**
	 * Deletes every row for this app key, class, object and hook, across all versions and
	 * duplicates. Returns true if at least one row went.
	 */
	protected boolean deleteJson(String applicationApiKey, String className,
			String ObjectUid, String hookName) {
		try {
			if (TextUtils.isEmpty(className) || TextUtils.isEmpty(ObjectUid))
				return false;

			open();

			int effectedRow = database.delete(TABLE_NAME, KEY_APPKEY + "= ?"
					+ " and " + KEY_CLASSUID + "= ?" + " and " + KEY_OBJECTUID
					+ "= ?" + " and " + KEY_HOOKNAME + "= ?", new String[] {
					applicationApiKey, className, ObjectUid, hookName });

			close();

			if (effectedRow <= 0)
				return false;
			else
				return true;
		} catch (Exception e) {
			close();
			RawAppUtils.showLog(TAG, "------getJsonObject-catch|" + e);
			RawAppUtils.errorLog(TAG, e.toString());
		}
		return false;
	}

	/**
	 * Matches any object of the class under this hook. When several rows match, only the JSON of
	 * the last row read is returned.
	 */
	protected String getJsonObject(String applicationApiKey, String className,
			String hooksName) {
		try {

			open();
			String objectJSONString = null;

			String[] columns = new String[] { KEY_OBJECTJSON };

			String selection = KEY_APPKEY + "= ?" + " and " + KEY_CLASSUID
					+ "= ?" + " and " + KEY_HOOKNAME + "= ?";

			Cursor cursor = database.query(TABLE_NAME, columns, selection,
					new String[] { applicationApiKey, className, hooksName },
					null, null, null, null);

			if (cursor != null) {

				while (cursor.moveToNext()) {
					objectJSONString = cursor.getString(0);
				}
				cursor.close();
			}

			close();
			return objectJSONString;
		} catch (Exception e) {
			close();
			RawAppUtils.showLog(TAG, "------getJsonObject-catch|" + e);
			RawAppUtils.errorLog(TAG, e.toString());
		}
		close();
		return null;
	}

	/**
	 * Removes all objects of the class for this app key and hook in one statement.
	 */
	protected boolean deleteJson(String applicationApiKey, String className,
			String hookName) {
		try {
			if (TextUtils.isEmpty(className))
				return false;

			open();

			int effectedRow = database.delete(TABLE_NAME, KEY_APPKEY + "= ?"
					+ " and " + KEY_CLASSUID + "= ?" + " and " + KEY_HOOKNAME
					+ "= ?", new String[] { applicationApiKey, className,
					hookName });

			close();

			if (effectedRow <= 0)
				return false;
			else
				return true;
		} catch (Exception e) {
			close();
			RawAppUtils.showLog(TAG, "------getJsonObject-catch|" + e);
			RawAppUtils.errorLog(TAG, e.toString());
		}
		return false;
	}

	/**
	 * Overwrites version and JSON on every row matching the four keys, whatever version it held.
	 * For example, after updating version "1" to "2", the five-argument getJsonObject finds the
	 * row only with "2". Returns false when nothing matched, so callers must insert instead.
	 */
	protected boolean updateJson(String applicationApiKey, String className,
			String ObjectUid, String hookName, String ObjectVersion, String json) {
		try {
			if (TextUtils.isEmpty(className) || TextUtils.isEmpty(ObjectUid))
				return false;

			open();
			String whereClause = KEY_APPKEY + "= ?" + " and " + KEY_CLASSUID
					+ "= ?" + " and " + KEY_OBJECTUID + "= ?" + " and "
					+ KEY_HOOKNAME + "= ?";

			ContentValues cv = new ContentValues();

			cv.put(KEY_OBJECTVERSION, ObjectVersion);
			cv.put(KEY_OBJECTJSON, json);

			int effectedRow = database.update(TABLE_NAME, cv, whereClause,
					new String[] { applicationApiKey, className, ObjectUid,
							hookName });

			close();

			if (effectedRow <= 0)
				return false;
			else
				return true;
		} catch (Exception e) {
			close();
			RawAppUtils.showLog(TAG, "------getJsonObject-catch|" + e);
			RawAppUtils.errorLog(TAG, e.toString());
		}
		return false;
	}

	/**
	 * A null where clause deletes every row; the tables themselves stay. Failures are only logged.
	 */
	protected void cleanTable() {
		try {
			open();

			database.delete(TABLE_NAME, null, null);
			database.delete(TABLE_TIMESTAMP, null, null);

			close();
		} catch (Exception e) {
			close();
			RawAppUtils.showLog(TAG, "------cleanTable-catch|" + e);
			RawAppUtils.errorLog(TAG, e.toString());
		}
	}

	/**
	 * On first creation it builds both tables. On a version change it drops the listed tables and
	 * reruns the given statements, discarding all stored objects and timestamps.
	 */
	private class SocketHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "Built.io Backend";

		/**
		 * Raising this value makes SQLiteOpenHelper call onUpgrade on databases created with a
		 * lower version.
		 */
		private static final int DATABASE_VERSION = 24;

		private String[] createStatements = null;

		private String[] tablesNames = null;

		public SocketHelper(Context context, String[] createStatements,
				String[] tablesName) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);

			this.createStatements = createStatements;

			this.tablesNames = tablesName;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Uses the class constants directly rather than the createStatements array.
			db.execSQL(CREATE_SOCKET_TABLE);
			db.execSQL(CREATE_TIMESTAMP_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion,
				int newVersion) {
			// Dropping must come before creating. The statements use IF NOT EXISTS, so creating
			// first would do nothing, and the following drops would leave no tables.
			for (String tableName : tablesNames) {
				database.execSQL("DROP TABLE IF EXISTS " + tableName);
			}

			for (String statement : createStatements) {
				database.execSQL(statement);
			}
		}
	}
}
