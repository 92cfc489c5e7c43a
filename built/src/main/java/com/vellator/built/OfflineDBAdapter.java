/*
 * Stores raw JSON strings under an application key in one SQLite table and reads them back. Each
 * operation opens a writable database through BuiltDBHelper, does one insert, scan or delete, and
 * then closes the helper, both on success and in the catch block. This means no connection is held
 * between calls. Rows are only appended or removed by key; no method updates a row.
 */
package com.vellator.built;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.vellator.built.utilities.RawAppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

class OfflineDBAdapter {

    private final static String TAG = "OfflineDBAdapter";

    private BuiltDBHelper dbHelper = null;
    private SQLiteDatabase database;
    private static final String TABLE_NAME = "OfflineStore";
    private static final String KEY_APPKEY = "AppKey";
    private static final String KEY_OFFLINE_JSON = "OfflineJSON";

    /**
     * Each row gets an autoincrement id, so inserting the same key and JSON twice keeps both rows.
     */
    private static final String CREATE_OFFLINE_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME + "("
            + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_APPKEY + " STRING NOT NULL, "
            + KEY_OFFLINE_JSON + " STRING NOT NULL);";

    protected OfflineDBAdapter(Context context) {
        // The helper receives this table's create statement and name; the database is not opened
        // until a method calls open().
        if (dbHelper == null)
            dbHelper = new BuiltDBHelper(context, new String[]{CREATE_OFFLINE_TABLE}, new String[]{TABLE_NAME});
    }

    private void open() {
        database = dbHelper.getWritableDatabase();
    }

    private void close() {
        dbHelper.close();
    }

    /**
     * Appends one row without replacing earlier rows for the same key; true means no exception was
     * thrown.
     */
    protected boolean insertJson(String appKey, String offlineJSON) {
        try {
            //Open the database connection
            open();
            ContentValues cv = new ContentValues();
            cv.put(KEY_APPKEY, appKey);
            cv.put(KEY_OFFLINE_JSON, offlineJSON);
            database.insert(TABLE_NAME, null, cv);

            close();
            return true;
        } catch (Exception exception) {
            close();
            exception.printStackTrace();
            RawAppUtils.showLog(TAG, "------addJSON-catch|" + exception);
            com.vellator.built.utilities.RawAppUtils.errorLog(TAG, exception.toString());
            return false;
        }
    }

    /**
     * Returns the rows for every app key, not just one. If any row fails to parse, the whole call
     * returns null rather than a partial list.
     */
    protected ArrayList<JSONObject> getJsonObject() {
        Cursor cursor = null;
        try {
            open();

            String jsonString;
            JSONObject jsonObject;
            ArrayList<JSONObject> jsonObjects = new ArrayList<JSONObject>();

            String query = "select * from " + TABLE_NAME;
            cursor = database.rawQuery(query, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The column is looked up by name, so the order in which select * returns
                    // columns does not matter.
                    jsonString = cursor.getString(cursor.getColumnIndex(KEY_OFFLINE_JSON));
                    jsonObject = new JSONObject(jsonString);
                    jsonObjects.add(jsonObject);
                }
                cursor.close();
            }
            close();
            return jsonObjects;

        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            close();
            RawAppUtils.showLog(TAG, "------getJsonObject-catch|" + e);
            com.vellator.built.utilities.RawAppUtils.errorLog(TAG, e.toString());
            close();
            return null;
        }
    }

    protected boolean deleteJson(String applicationKey) {
        try {
            // A null or empty key returns false before the database is opened.
            if (TextUtils.isEmpty(applicationKey)) {
                return false;
            }
            //Open the database connection
            open();

            int affectedRows = database.delete(TABLE_NAME, KEY_APPKEY + "= ?", new String[]{applicationKey});
            // Closes the database.
            close();
            // False is also returned when the key matched no rows; deleting key "abc" twice
            // returns true, then false.
            if (affectedRows <= 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            close();
            RawAppUtils.showLog(TAG, "------getJsonObject-catch|" + e);
            com.vellator.built.utilities.RawAppUtils.errorLog(TAG, e.toString());
            return false;
        }
    }
}
