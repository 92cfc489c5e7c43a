package com.vellator.built;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.vellator.built.utilities.RawAppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores cached objects in the LocalStore table, one row per object, keyed by app key, class uid,
 * object uid and hook name. Every public method opens the helper's database and closes it again
 * before returning, so no connection is held between calls.
 */
class LocalDBAdapter {

    private String TAG = "LocalDBAdapter";

    private BuiltDBHelper dbHelper = null;
    private SQLiteDatabase database;
    private static final String TABLE_NAME = "LocalStore";
    private static final String KEY_APPKEY = "AppKey";
    private static final String KEY_CLASSUID = "ClassUid";
    private static final String KEY_OBJECTUID = "ObjectUid";
    private static final String KEY_OBJECTJSON = "ObjectJson";
    private static final String KEY_HOOKNAME = "HookName";
    private static final String KEY_OBJECTVERSION = "ObjectVersion";


    /**
     * ObjectVersion is the only nullable column. Nothing here enforces uniqueness, so the same
     * app, class, object and hook can appear in several rows.
     */
    private static final String CREATE_HOOK_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME + "("
            + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + KEY_APPKEY + " STRING NOT NULL, "
            + KEY_CLASSUID + " STRING NOT NULL, "
            + KEY_OBJECTUID + " STRING NOT NULL, "
            + KEY_OBJECTJSON + " STRING NOT NULL, "
            + KEY_HOOKNAME + " STRING NOT NULL, "
            + KEY_OBJECTVERSION + " STRING "
            + ");";

    protected LocalDBAdapter(Context context) {
        if (dbHelper == null) {
            dbHelper = new BuiltDBHelper(context, new String[]{CREATE_HOOK_TABLE}, new String[]{TABLE_NAME});
        }
    }

    private void open() {
        database = dbHelper.getWritableDatabase();
    }

    private void close() {
        dbHelper.close();
    }

    /**
     * Always appends a new row and never replaces one. Returns true even when insert fails
     * quietly, because SQLiteDatabase.insert reports failure by returning -1 rather than throwing,
     * and that value is not checked.
     */
    protected boolean insertJson(String appKey, String classUid, String objectUid, String json, String hookName, String version) {
        try {
            // Open the database connection
            open();

            ContentValues cv = new ContentValues();

            cv.put(KEY_APPKEY, appKey);
            cv.put(KEY_CLASSUID, classUid);
            cv.put(KEY_OBJECTUID, objectUid);
            cv.put(KEY_OBJECTJSON, json);
            cv.put(KEY_HOOKNAME, hookName);
            cv.put(KEY_OBJECTVERSION, version);
            // This call inserts the row into database.
            database.insert(TABLE_NAME, null, cv);

            // Closes the database.
            close();

            return true;
        } catch (Exception e) {
            // Closes the database.
            close();
            RawAppUtils.showLog(TAG, "------addJSON-catch|" + e);
            com.vellator.built.utilities.RawAppUtils.errorLog(TAG, e.toString());
            return false;
        }
    }

    /**
     * Writes all objects in a single transaction, which is much faster than one commit per row.
     * The seven placeholders follow the table's column order.
     */
    protected void bulkInsertHook(String appKey, String hookName, ArrayList<BuiltObject> builtObjects) {
        String query = "INSERT INTO " + TABLE_NAME + " VALUES (?,?,?,?,?,?,?);";
        open();
        SQLiteStatement statement = database.compileStatement(query);
        database.beginTransaction();

        // Null entries are skipped. An exception thrown inside the loop leaves the transaction
        // unended and the database open, because there is no try block.
        for (int i = 0; i < builtObjects.size(); i++) {
            if (builtObjects.get(i) != null) {
                // Slot 1 is never bound, so it stays null after clearBindings, and SQLite then
                // assigns the next _id.
                statement.clearBindings();
                statement.bindString(2, appKey);
                statement.bindString(3, builtObjects.get(i).classUid);
                statement.bindString(4, builtObjects.get(i).getUid());
                statement.bindString(5, builtObjects.get(i).resultJson.toString());
                statement.bindString(6, hookName);
                // An object without "_version" is stored as "0", because optInt falls back to 0.
                statement.bindString(7, builtObjects.get(i).toJSON().optInt("_version") + "");
                statement.execute();
            }
        }

        database.setTransactionSuccessful();
        database.endTransaction();
        close();
    }

    /**
     * When several rows match, the loop keeps overwriting the result, so the last row the cursor
     * returns wins. Returns null when there is no match or on any error.
     */
    protected String getJsonObject(String appkey, String classUid, String hookName) {
        try {
            open();

            String objectJSONString = null;
            String[] columns = new String[]{KEY_OBJECTJSON};
            String selection = KEY_APPKEY + "= ? and " + KEY_CLASSUID + "= ? and " + KEY_HOOKNAME + "= ?";
            String[] selectionArgs = new String[]{String.valueOf(appkey), String.valueOf(classUid), String.valueOf(hookName)};
            Cursor cursor = database.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);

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
            com.vellator.built.utilities.RawAppUtils.errorLog(TAG, e.toString());
            return null;
        }
    }

    /**
     * Returns every object of one class across all hooks. Rows whose object uid is "_schema", in
     * any letter case, are excluded. Gives an empty array when nothing matches and null on error.
     */
    protected JSONObject[] getBulkJsonObject(String appkey, String classUid) {
        try {
            open();

            String jsonString;
            String objectUid;
            ArrayList<JSONObject> jsonObjects = new ArrayList<JSONObject>();
            JSONObject[] fetchBuiltObjectJSON = {};
            String[] columns = new String[]{KEY_OBJECTJSON, KEY_OBJECTUID};
            String selection = KEY_APPKEY + "= ? and " + KEY_CLASSUID + "= ?";
            String[] selectionArgs = new String[]{String.valueOf(appkey), String.valueOf(classUid)};
            Cursor cursor = database.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);

            if (cursor != null) {

                while (cursor.moveToNext()) {
                    jsonString = cursor.getString(0);
                    objectUid = cursor.getString(1);
                    if (objectUid != null && objectUid.equalsIgnoreCase("_schema")) {
                        continue;
                    } else {
                        // One malformed stored JSON string aborts the whole call, which then
                        // returns null instead of the rows parsed so far.
                        jsonObjects.add(new JSONObject(jsonString));
                    }
                }
                cursor.close();
                fetchBuiltObjectJSON = new JSONObject[jsonObjects.size()];
                for (int i = 0; i < jsonObjects.size(); i++) {
                    fetchBuiltObjectJSON[i] = jsonObjects.get(i);
                }

            }

            close();

            return fetchBuiltObjectJSON;

        } catch (Exception e) {
            close();
            RawAppUtils.showLog(TAG, "------getJsonObject-catch|" + e);
            com.vellator.built.utilities.RawAppUtils.errorLog(TAG, e.toString());
            close();
            return null;
        }
    }

    /**
     * Returns the distinct class uids for the app, in the order the cursor first yields them.
     * List.contains makes this quadratic in the number of rows.
     */
    protected ArrayList<String> getClassUid(String appKey) {
        try {
            open();

            String classUid;
            ArrayList<String> list = new ArrayList<String>();
            String[] columns = new String[]{KEY_CLASSUID};
            String selection = KEY_APPKEY + "= ?";
            String[] selectionArgs = new String[]{String.valueOf(appKey)};
            Cursor cursor = database.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);

            if (cursor != null) {

                while (cursor.moveToNext()) {
                    classUid = cursor.getString(0);
                    // This filters on the class uid column, unlike the other methods, which filter
                    // "_schema" on the object uid.
                    if (classUid != null && classUid.equalsIgnoreCase("_schema")) {
                        continue;
                    } else {
                        if (!list.contains(classUid)) {
                            list.add(classUid);
                        }
                    }
                }
                cursor.close();
            }

            close();

            return list;

        } catch (Exception e) {
            close();
            RawAppUtils.showLog(TAG, "------getJsonObject-catch|" + e);
            com.vellator.built.utilities.RawAppUtils.errorLog(TAG, e.toString());
            close();
            return null;
        }
    }

    /**
     * Looks up by object uid alone, whatever the class or hook. Returns an empty JSONObject, not
     * null, when no row matches; null means an error occurred.
     */
    protected JSONObject getJsonObject(String appkey, String objectUid) {
        try {
            open();

            String jsonString;
            JSONObject jsonObject = new JSONObject();
            String[] columns = new String[]{KEY_OBJECTJSON};
            String selection = KEY_APPKEY + "= ? and " + KEY_OBJECTUID + "= ?";
            String[] selectionArgs = new String[]{String.valueOf(appkey), String.valueOf(objectUid)};
            Cursor cursor = database.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);

            if (cursor != null) {

                while (cursor.moveToNext()) {
                    jsonString = cursor.getString(0);
                    jsonObject = new JSONObject(jsonString);
                }
                cursor.close();
            }
            close();
            return jsonObject;

        } catch (Exception e) {
            close();
            RawAppUtils.showLog(TAG, "------getJsonObject-catch|" + e);
            com.vellator.built.utilities.RawAppUtils.errorLog(TAG, e.toString());
            close();
            return null;
        }
    }

    /**
     * Same as the two-key overload, but limited to one hook. The loader depends on the empty-array
     * result to report a cache miss.
     */
    protected JSONObject[] getBulkJsonObject(String appkey, String classUid, String hookName) {
        try {
            open();

            String jsonString;
            String objectUid;
            ArrayList<JSONObject> jsonObjects = new ArrayList<JSONObject>();
            JSONObject[] fetchBuiltObjectJSON = {};
            String[] columns = new String[]{KEY_OBJECTJSON, KEY_OBJECTUID};
            String selection = KEY_APPKEY + "= ? and " + KEY_CLASSUID + "= ? and " + KEY_HOOKNAME + "= ?";
            String[] selectionArgs = new String[]{String.valueOf(appkey), String.valueOf(classUid), String.valueOf(hookName)};
            Cursor cursor = database.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);

            if (cursor != null) {

                while (cursor.moveToNext()) {
                    jsonString = cursor.getString(0);
                    objectUid = cursor.getString(1);
                    if (objectUid != null && objectUid.equalsIgnoreCase("_schema")) {
                        continue;
                    } else {
                        jsonObjects.add(new JSONObject(jsonString));
                    }
                }
                cursor.close();
                fetchBuiltObjectJSON = new JSONObject[jsonObjects.size()];
                for (int i = 0; i < jsonObjects.size(); i++) {
                    fetchBuiltObjectJSON[i] = jsonObjects.get(i);
                }
            }

            close();

            return fetchBuiltObjectJSON;

        } catch (Exception e) {
            close();
            RawAppUtils.showLog(TAG, "------getJsonObject-catch|" + e);
            com.vellator.built.utilities.RawAppUtils.errorLog(TAG, e.toString());
            close();
            return null;
        }
    }

    /**
     * Returns null both when no row matches and on error, so callers cannot tell the two apart.
     * When there are duplicates, the last matching row wins.
     */
    protected JSONObject getJsonObject(String appkey, String classUid, String objectUid, String hookName) {
        try {
            open();

            JSONObject jsonObject = null;
            String objectJSONString;
            String[] columns = new String[]{KEY_OBJECTJSON};
            String selection = KEY_APPKEY + "= ? and " + KEY_CLASSUID + "= ? and " + KEY_OBJECTUID + "= ? and " + KEY_HOOKNAME + "= ?";
            String[] selectionArgs = new String[]{String.valueOf(appkey), String.valueOf(classUid), String.valueOf(objectUid), String.valueOf(hookName)};
            Cursor cursor = database.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);

            if (cursor != null) {

                while (cursor.moveToNext()) {
                    // while there is another record and cursor successfully moves to the next position.

                    objectJSONString = cursor.getString(0);
                    jsonObject = new JSONObject(objectJSONString);
                }
                cursor.close();
            }
            close();
            return jsonObject;

        } catch (Exception e) {
            close();
            RawAppUtils.showLog(TAG, "------getJsonObject-catch|" + e);
            com.vellator.built.utilities.RawAppUtils.errorLog(TAG, e.toString());
            return null;
        }
    }


    /**
     * The stored string must be a JSON array. An object string makes the JSONArray constructor
     * throw, and the method then returns null.
     */
    protected JSONArray getSchemaJson(String appkey, String classUid, String objectUid, String hookName) {
        try {
            open();

            JSONArray jsonArray = null;
            String objectJSONString;
            String[] columns = new String[]{KEY_OBJECTJSON};
            String selection = KEY_APPKEY + "= ? and " + KEY_CLASSUID + "= ? and " + KEY_OBJECTUID + "= ? and " + KEY_HOOKNAME + "= ?";
            String[] selectionArgs = new String[]{String.valueOf(appkey), String.valueOf(classUid), String.valueOf(objectUid), String.valueOf(hookName)};
            Cursor cursor = database.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);

            if (cursor != null) {

                while (cursor.moveToNext()) {
                    // while there is another record and cursor successfully moves to the next position.

                    objectJSONString = cursor.getString(0);
                    jsonArray = new JSONArray(objectJSONString);
                }
                cursor.close();
            }
            close();
            return jsonArray;

        } catch (Exception e) {
            close();
            RawAppUtils.showLog(TAG, "------getJsonObject-catch|" + e);
            com.vellator.built.utilities.RawAppUtils.errorLog(TAG, e.toString());
            return null;
        }
    }

    protected JSONObject getBulkJsonObject(String appkey, String classUid, String objectUid, String hookName) {
        try {
            open();

            String jsonString;
            JSONObject fetchBuiltObjectJSON = null;
            String[] columns = new String[]{KEY_OBJECTJSON};
            String selection = KEY_APPKEY + "= ? and " + KEY_CLASSUID + "= ? and " + KEY_OBJECTUID + "= ? and " + KEY_HOOKNAME + "= ?";
            String[] selectionArgs = new String[]{String.valueOf(appkey), String.valueOf(classUid), String.valueOf(objectUid), String.valueOf(hookName)};
            Cursor cursor = database.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null, null);

            if (cursor != null) {

                while (cursor.moveToNext()) {
                    // while there is another record and cursor successfully moves to the next position.
                    jsonString = cursor.getString(0);
                    fetchBuiltObjectJSON = new JSONObject(jsonString);
                }

                cursor.close();
            }

            close();

            return fetchBuiltObjectJSON;

        } catch (Exception e) {
            close();
            RawAppUtils.showLog(TAG, "------getJsonObject-catch|" + e);
            com.vellator.built.utilities.RawAppUtils.errorLog(TAG, e.toString());
            return null;
        }
    }


    /**
     * Removes every row for the app. Returns false for an empty key, when no rows were removed, or
     * on error.
     */
    protected boolean deleteJson(String applicationKey) {
        try {
            if (TextUtils.isEmpty(applicationKey)) {
                return false;
            }

            // Open the database connection
            open();

            // This call deletes the row into database.
            int affectedRows = database.delete(TABLE_NAME, KEY_APPKEY + "= ?", new String[]{applicationKey});

            // Closes the database.
            close();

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

    /**
     * All three keys must be non-empty, so that an empty value cannot be used to widen or empty
     * the match.
     */
    protected boolean deleteJson(String applicationKey, String classUid, String hookName) {
        try {
            if (TextUtils.isEmpty(applicationKey) || TextUtils.isEmpty(classUid)
                    || TextUtils.isEmpty(hookName)) {
                return false;
            }

            // Open the database connection
            open();

            // This call deletes the row into database.
            int affectedRows = database.delete(TABLE_NAME, KEY_APPKEY + "= ? and " + KEY_CLASSUID + "= ? and " + KEY_HOOKNAME + "= ?", new String[]{applicationKey, classUid, hookName});

            // Closes the database.
            close();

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

    /**
     * The hook name is not checked for emptiness here. A null hook name would reach the bind
     * arguments.
     */
    protected boolean deleteJson(String applicationKey, String classUid, String objectUid, String hookName) {
        try {
            if (TextUtils.isEmpty(applicationKey) || TextUtils.isEmpty(classUid)
                    || TextUtils.isEmpty(objectUid)) {
                return false;
            }

            // Open the database connection
            open();

            // This call deletes the row into database.
            int affectedRows = database.delete(TABLE_NAME, KEY_APPKEY + "= ? and " + KEY_CLASSUID + "= ? and " + KEY_OBJECTUID + "= ? and " + KEY_HOOKNAME + "= ?", new String[]{applicationKey, classUid, objectUid, hookName});

            // Closes the database.
            close();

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

    /**
     * Always returns false, even when every update succeeds. Objects with no existing row are not
     * inserted, because updateJson only changes rows that already exist.
     */
    protected boolean replaceBulkHook(String applicationKey, String hookName, ArrayList<BuiltObject> builtObjects) {
        try {
            if (!TextUtils.isEmpty(applicationKey) && !TextUtils.isEmpty(hookName)) {

                for (BuiltObject builtObject : builtObjects) {
                    // getNumber's result is turned into a string by concatenation, so a missing
                    // version becomes the text "null".
                    updateJson(applicationKey, builtObject.classUid, builtObject.getUid(), hookName, builtObject.getNumber("_version") + "", builtObject.resultJson.toString());
                }

            }
            return false;
        } catch (Exception e) {
            close();
            RawAppUtils.showLog(TAG, "------getJsonObject-catch|" + e);
            com.vellator.built.utilities.RawAppUtils.errorLog(TAG, e.toString());
            return false;
        }
    }

    /**
     * Rewrites the JSON and version of every row that matches all four keys, duplicates included.
     * Returns true only when at least one row changed.
     */
    protected boolean updateJson(String applicationKey, String classUid, String objectUid, String hookName, String objectVersion, String json) {
        try {
            if (TextUtils.isEmpty(applicationKey) || TextUtils.isEmpty(classUid)
                    || TextUtils.isEmpty(objectUid) || TextUtils.isEmpty(hookName)) {
                return false;
            }

            // Open the database connection
            open();

            // This call updates the row into database.
            String selection = KEY_APPKEY + "= ? and " + KEY_CLASSUID + "= ? and " + KEY_OBJECTUID + "= ? and " + KEY_HOOKNAME + "= ?";
            ContentValues cv = new ContentValues();
            cv.put(KEY_OBJECTJSON, json);
            cv.put(KEY_OBJECTVERSION, objectVersion);
            int affectedRows = database.update(TABLE_NAME, cv, selection, new String[]{applicationKey, classUid, objectUid, hookName});

            // Closes the database.
            close();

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

    /**
     * Only the class uid is checked. Updates every object of that class under the hook, so all of
     * them receive the same JSON and version.
     */
    protected boolean updateJson(String applicationKey, String classUid, String hookName, String objectVersion, String json) {
        try {
            if (TextUtils.isEmpty(classUid)) {
                return false;
            }

            // Open the database connection
            open();

            // This call updates the row into database.
            String selection = KEY_APPKEY + "= ? and " + KEY_CLASSUID + "= ? and " + KEY_HOOKNAME + "= ?";
            ContentValues cv = new ContentValues();
            cv.put(KEY_OBJECTJSON, json);
            cv.put(KEY_OBJECTVERSION, objectVersion);
            int affectedRows = database.update(TABLE_NAME, cv, selection, new String[]{applicationKey, classUid, hookName});

            // Closes the database.
            close();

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

    /**
     * Deletes all rows for every app. A null where clause matches everything.
     */
    protected void cleanTable() {
        try {
            open();
            int affectedRows = database.delete(TABLE_NAME, null, null);
            // Closes the database.
            close();
            RawAppUtils.showLog(TAG, "-------------------------||" + affectedRows);
        } catch (Exception e) {
            close();
            RawAppUtils.showLog(TAG, "------cleanTable-catch|" + e);
            com.vellator.built.utilities.RawAppUtils.errorLog(TAG, e.toString());
        }
    }
}
