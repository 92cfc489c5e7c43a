package com.vellator.built;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Creates and upgrades the local tables from the create statements and table names passed in by
 * the caller.
 */
class BuiltDBHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 26;
    private static final String DATABASE_NAME = "Built.io Backend";

    /**
     * These lists are static, so every helper instance appends to the same shared lists.
     */
    private static ArrayList<String> createStatements = new ArrayList<String>();
    private static ArrayList<String> tablesNames = new ArrayList<String>();

    public BuiltDBHelper(Context context, String[] createStatement, String[] tablesName) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        for (String str : createStatement) {
            createStatements.add(str);
        }
        for (String str : tablesName) {
            tablesNames.add(str);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // Removing an entry while counting up shifts the next one into the current index, so
            // the following entry is skipped on this pass.
            for (int i = 0; i < createStatements.size(); i++) {
                String create = createStatements.get(i);
                db.execSQL(create);
                createStatements.remove(create);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        try {

            // Runs statements still queued after onCreate, or added by a later helper, each time
            // the database opens.
            for (int i = 0; i < createStatements.size(); i++) {
                String create = createStatements.get(i);
                db.execSQL(create);
                createStatements.remove(create);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        for (String tablesName1 : tablesNames) {
            // Every listed table is dropped, so all locally stored rows are lost on a version
            // change.
            db.execSQL("DROP TABLE IF EXISTS " + tablesName1);
        }

        // Create tables again
        for (String createString : createStatements) {
            db.execSQL(createString);
        }
    }
}
