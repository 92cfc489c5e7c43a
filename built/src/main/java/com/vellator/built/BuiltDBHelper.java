package com.vellator.built;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * 
 * This class is responsible for to help open and create database tables and columns.
 * 
 */
class BuiltDBHelper extends SQLiteOpenHelper 
{

	private static final String DATABASE_NAME = "Built.io Backend";
	private static final int DATABASE_VERSION = 30;
	
	/**
	 * These lists are static, so every BuiltDBHelper instance appends to the same shared lists,
	 * and statements added by one constructor are seen by all helpers.
	 */
	private static ArrayList<String> createStatements = new ArrayList<String>();
    private static ArrayList<String> tablesNames = new ArrayList<String>();

	
	/*
	 * Constructs a BuiltDBHelper object using the given context and
	 * collects the create statements and table names to be used.
	 */
	public BuiltDBHelper(Context context, String[] createStatement, String[] tablesName)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
		for (String createStmt : createStatement){
			createStatements.add(createStmt);
		}
        for(String table : tablesName) {
        	tablesNames.add(table);
        }

	}

	/**
	 * Called when the database does not exist
	 * as per {@link android.database.sqlite.SQLiteOpenHelper class}.
	 * 
	 * Executes the pending create statements and removes each executed one.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try
		{
			// Decrementing i after each removal keeps the index at 0, so the loop always runs the
			// head of the list until it is empty. An exception stops the loop and leaves the
			// failed statement and the rest queued.
			for (int i = 0; i < createStatements.size(); i++)
			{
                String create = createStatements.get(i);
                db.execSQL(create);
                createStatements.remove(create);
                i--;
			}	
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}

	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		try {
			// Runs on every open, so statements queued after the database already exists still get
			// executed once. Each statement is removed after it succeeds, so a later open does not
			// run it again.
			for (int i = 0; i < createStatements.size(); i++) {
                String create = createStatements.get(i);
                db.execSQL(create);
                createStatements.remove(create);
                i--;
			}
		}		
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called when the database needs to be upgraded. Drops all known tables
	 * and executes the create statements again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only tables whose names were passed to a constructor are dropped; other tables survive
        // the upgrade.
        for (String drop : tablesNames){
            db.execSQL("DROP TABLE IF EXISTS " + drop);
        }

        // Statements already removed by onCreate or onOpen are not replayed here, so a dropped
        // table is only rebuilt if its statement is still queued.
        for (String create : createStatements){
            db.execSQL(create);
        }
	}
	
}
