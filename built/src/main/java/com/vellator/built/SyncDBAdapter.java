package com.vellator.built;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.vellator.built.utilities.RawAppUtils;

import java.util.HashMap;

/**
 * Keeps the last activity time per app and class in the SyncTimeStamp table, opening and closing
 * the database around each call.
 */
public class SyncDBAdapter {
	
	private static final String TAG = "SyncDBAdapter";
	
	private static final String TABLE_NAME = "SyncTimeStamp";
	
	private static final String  KEY_APP_KEY = "AppKey";
	
	private static final String  KEY_CLASSUID = "ClassUid";
	
	private static final String  KEY_LAST_ACTIVITY = "LastActivity";
	
	
	private SQLiteDatabase database;

	private BuiltDBHelper databaseHelper = null;
	
	/**
	 * No unique key covers AppKey and ClassUid, so repeated inserts leave several rows for one
	 * pair.
	 */
	private static final String CREATE_SYNC_TIMESTAMP_TABLE = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"(_id INTEGER PRIMARY KEY AUTOINCREMENT, "+KEY_APP_KEY+" STRING NOT NULL, "+KEY_CLASSUID+" STRING NOT NULL, "+ KEY_LAST_ACTIVITY+" STRING NOT NULL );";
	 /**
	 * This is the constructor of class {@link SyncDBAdapter}.
	 * <p>
	 * @param context takes the 'Context' Returns instance for this class.
	 */
	public SyncDBAdapter(Context context) {
		
		// The field is always null here, so each adapter builds its own helper.
		if(databaseHelper==null)
			databaseHelper =  new BuiltDBHelper(context, new String[]{CREATE_SYNC_TIMESTAMP_TABLE},
					new String[]{TABLE_NAME});
		
	}
	
	private void open() {
		database = databaseHelper.getWritableDatabase();
	}
	
	private void close() {
		databaseHelper.close();
	}

	/**
	 * This method stores the last activity date for a particular APP UID and the class UID.
	 * <p>
	 * @param appKey takes the 'UID' for the app.
	 * @param classUID takes the 'UID' for the class.
	 * @param lastDateUTC takes the last activity date.
	 */
	protected void addJSON(final String appKey, final String classUID, final String lastDateUTC) {
		// Errors are logged and swallowed, so a failed insert looks the same to the caller as a
		// successful one.
		try {
			open();
			ContentValues cv = new ContentValues();
			cv.put(KEY_APP_KEY, appKey);
			cv.put(KEY_CLASSUID, classUID);
			cv.put(KEY_LAST_ACTIVITY, lastDateUTC);
			// Inserts a new row every time and never updates an existing one; use updateJson to
			// change a stored value.
			database.insert(TABLE_NAME, null, cv);
			close();
		} catch (Exception e) {
			RawAppUtils.showLog(TAG,"------addJSON-catch|" + e);
			RawAppUtils.errorLog(TAG, e.toString());
			close();
		}
	}

	/**
	 * This method will fetch the last activity date for a class UID for a particular APP UID.
	 * <p>
	 * @param appKey takes the 'UID' for the app.
	 * @param classUID takes the 'UID' for the class.
	 * @return a {@link String} which holds the last activity date or null if no info found.
	 */
	protected String getLastActivity(final String appKey, final String classUID) {
		String lastDateUTC = null;
		try {
			open();
			String []columns = {KEY_LAST_ACTIVITY}, selection = { KEY_APP_KEY + "= ? and " + KEY_CLASSUID + "= ?" },
					selectionArgs = { String.valueOf(appKey), String.valueOf(classUID) };

			// Values are bound as arguments and never put into the SQL text; a null id becomes the
			// string "null" through String.valueOf.
			Cursor mCursor = database.query(TABLE_NAME, columns, selection[0], selectionArgs, null, null, null, null);

			if (mCursor != null) {
				// When several rows match, the last one the cursor returns wins, and the query
				// sets no order.
				while (mCursor.moveToNext()) {
					lastDateUTC = mCursor.getString(0);
				}
				mCursor.close();
			}
			close();
		} catch (Exception e) {
			RawAppUtils.showLog(TAG,"------getLastActivity-catch|" + e);
			RawAppUtils.errorLog(TAG, e.toString());
			close();
		}
		// Stays null both when no row matches and when the query fails.
		return lastDateUTC;
	}
	
	/**
	 * This method will return all the classes info in APP, with the 'last activity date' mapped with every class.
	 * <p>
	 * @param appKey takes the 'UID' for the app.
	 * @return a {@link HashMap}<string {@link Object}> which holds the class info of every class found, with the 'key' being the 'class UID' and
	 * 			value being the 'last activity date'.
	 */
	protected HashMap<String, Object> getClasses(String appKey)
	{
		HashMap<String, Object> classes = new HashMap<String, Object>();
		try {
			open();
			String []columns = {KEY_CLASSUID, KEY_LAST_ACTIVITY}, selection = { KEY_APP_KEY + "= ?" },
					selectionArgs = { String.valueOf(appKey) };

			Cursor mCursor = database.query(TABLE_NAME, columns, selection[0], selectionArgs, null, null, null, null);
			String classUID, lastDateUTC;

			if (mCursor != null) {
				// Duplicate class ids overwrite each other, so only one date per class remains in
				// the map.
				while (mCursor.moveToNext()) {
					classUID = mCursor.getString(0);
					lastDateUTC = mCursor.getString(1);
					classes.put(classUID, lastDateUTC);
				}
				mCursor.close();
			}
			close();
		} catch (Exception e) {
			RawAppUtils.showLog(TAG,"------getClasses-catch|" + e);
			RawAppUtils.errorLog(TAG, e.toString());
			close();
		}
		return classes;
	}
	
	/**
	 * This method will update the last activity date for the given APP UID and class UID.
	 * <p>
	 * @param appKey takes the 'UID' for the app.
	 * @param classUID takes the 'UID' for the class.
	 * @param lastDateUTC takes the latest activity date.
	 * @return returns a {@link Boolean} which has the information if everything went well or not.
	 * 				Returns true, if updated successfully else false.
	 */
	protected boolean updateJson(final String appKey, final String classUID, final String lastDateUTC) {
 
		try {
			// An empty or null id never reaches the database and just gives false.
			if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(classUID)) {
				return false;
			}
			 
			open();

			// SQL update data
			String sqlWhere = KEY_APP_KEY + "= ? and "+KEY_CLASSUID+"= ?";
			
			int effectedRows = 0;
			  
			String where[] = { appKey,  classUID};
 
			ContentValues cv = new ContentValues();
			cv.put(KEY_LAST_ACTIVITY, lastDateUTC);
 
			effectedRows = database.update(TABLE_NAME, cv, sqlWhere, where);
			
			close();

			
			// Zero rows means no pair was stored yet; callers can then insert with addJSON.
			if (effectedRows <= 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			close();
			RawAppUtils.showLog(TAG,"------getJsonObject-catch|" + e);
			RawAppUtils.errorLog(TAG, e.toString());
			return false;
		}
	}
	
	 
	
}
