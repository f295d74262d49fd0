/*
 * Base for each table class: all open the same SQLite file, dudu.db, at version 1, and onCreate
 * and onUpgrade do nothing, so each subclass creates its own table in its constructor. clearTable
 * empties whichever table the subclass names.
 */
package com.lorvitix.craigslist.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

abstract public class TableHelper
extends SQLiteOpenHelper {

	public TableHelper(Context context) {
		super(context, "dudu.db", null, 1);
	}

	public void onCreate(SQLiteDatabase db) {
	}
	
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	abstract public String getTableName();
	
	/**
	 * Makes a value fit inside a quoted SQL literal: "it's" becomes "it''s", and null becomes
	 * empty text.
	 */
	static String escape(String v){
		if (v != null) {
			return v.replaceAll("'", "''");
		}
		else {
			return "";
		}
	}

	public final void clearTable() {
		SQLiteDatabase db = this.getWritableDatabase();
		StringBuilder statement = new StringBuilder();
		statement.append("DELETE FROM ");
		statement.append(this.getTableName());
		db.execSQL(statement.toString());
		db.close();
	}
}
