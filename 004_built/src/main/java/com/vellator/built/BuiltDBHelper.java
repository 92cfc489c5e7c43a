package com.vellator.built;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

class BuiltDBHelper extends SQLiteOpenHelper {
	
	private static final String DATABASE_NAME = "Built.io Backend";
	private static final int DATABASE_VERSION = 28;
	/**
	 * These lists are static, so every constructed helper appends to the same lists. Creating two
	 * helpers queues each statement twice.
	 */
	private static ArrayList<String> createStatements = new ArrayList<String>();
	private static ArrayList<String> tablesNames = new ArrayList<String>();
	
	public BuiltDBHelper(Context context, String[] createStatement, String[] tablesName_option) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		
		for(String createStmt : createStatement){
			createStatements.add(createStmt);
		}
		
		for(String table : tablesName_option){
			tablesNames.add(table);
		}
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		try {
			for (int index = 0; index < createStatements.size(); index++) {
				String create = createStatements.get(index);
				database.execSQL(create);
				// Each statement is removed after it runs so onOpen does not run it again. An
				// exception stops the loop, and the failed statement and the ones after it stay
				// queued.
				createStatements.remove(create);
				// the next statement has shifted into this index
				index--;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onOpen(SQLiteDatabase database) {
		super.onOpen(database);
		
		try {
			// Statements queued after the database already exists are run here on open, because
			// onCreate is not called again.
			for(int i=0 ; i < createStatements.size() ; i++){
				String create = createStatements.get(i);
				database.execSQL(create);
				createStatements.remove(create);
				i--;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		for (String drop : tablesNames) {
			db.execSQL("DROP TABLE IF EXISTS "+drop);
		}
		
		// onCreate and onOpen drained this list, so here it holds only statements not yet run.
		// Dropped tables with no queued statement are not recreated.
		for (String create : createStatements) {
			db.execSQL(create);
		}
	}
}
