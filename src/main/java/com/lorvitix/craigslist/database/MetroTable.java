/*
 * Keeps metro areas as name, state, region and url rows in metro_table inside the shared database.
 * The constructor creates the table plus indexes on region and state when they are absent, and
 * insertMetroAreas then appends a whole list of areas in one transaction. Unlike CategoryTable,
 * creation errors here are not caught and reach the caller.
 */
package com.lorvitix.craigslist.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lorvitix.craigslist.state.Metro;

import java.util.ArrayList;

public final class MetroTable extends TableHelper {

	public MetroTable(Context context) {
		super(context);
		String tableName = this.getTableName();
		
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE IF NOT EXISTS ");
		builder.append(tableName);
		builder.append(" (ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
		builder.append(" name TEXT, state TEXT, region TEXT, url TEXT)");
		
		StringBuilder index1 = new StringBuilder();
		index1.append("CREATE INDEX IF NOT EXISTS IDX_REGION on ");
		index1.append(tableName);
		index1.append("(region)");
		
		StringBuilder index2 = new StringBuilder();
		index2.append("CREATE INDEX IF NOT EXISTS IDX_STATE on ");
		index2.append(tableName);
		index2.append("(state)");
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(builder.toString());
		db.execSQL(index1.toString());
		db.execSQL(index2.toString());
		db.close();
	}
	
	@Override
	public final String getTableName() {
		return "metro_table";
	}

	public final void insertMetroAreas(ArrayList<Metro> areas) {
		SQLiteDatabase db = this.getWritableDatabase();
		// The BEGIN/END pair commits every row of the list together at END instead of after each
		// insert.
		db.execSQL("BEGIN TRANSACTION");
		
		for (Metro m : areas){
			StringBuilder statement = new StringBuilder();
			statement.append("INSERT INTO ");
			statement.append(this.getTableName());
			statement.append(" (name, state, region, url) VALUES (");
			// Each value is wrapped in quotes after escape doubles inner quotes, so "d'Alene" is
			// written as 'd''Alene' and a null field as ''.
			statement.append("'").append(escape(m.name)).append("', ");
			statement.append("'").append(escape(m.state)).append("', ");
			statement.append("'").append(escape(m.region)).append("', ");
			statement.append("'").append(escape(m.url)).append("'");
			statement.append(")");
			db.execSQL(statement.toString());
		}
		db.execSQL("END TRANSACTION");
		db.close();
	}
}
