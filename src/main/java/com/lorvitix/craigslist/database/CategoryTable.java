/*
 * Keeps category listings as name, section and url rows in category_table inside the shared
 * database. The constructor creates the table and an index on section when they are absent, and
 * insertCategories then appends a whole list of listings in one transaction. Rows are only
 * appended here; emptying the table is left to clearTable.
 */
package com.lorvitix.craigslist.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.lorvitix.craigslist.state.Listing;

import java.util.ArrayList;

public final class CategoryTable extends TableHelper {

	public CategoryTable(Context context) {
		super(context);
		String tableName = this.getTableName();
	
		StringBuilder builder = new StringBuilder();
		builder.append("CREATE TABLE IF NOT EXISTS ");
		builder.append(tableName);
		builder.append(" (ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
		builder.append(" name TEXT, section TEXT, url TEXT)");
		
		StringBuilder index1 = new StringBuilder();
		index1.append("CREATE INDEX IF NOT EXISTS IDX_SECTION on ");
		index1.append(tableName);
		index1.append("(section)");
		
		// An SQLiteException during creation is caught and dropped, so construction does not fail
		// on it.
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL(builder.toString());
			db.execSQL(index1.toString());
			db.close();
		}
		catch (SQLiteException e) {
		}
	}
	
	@Override
	public final String getTableName() {
		return "category_table";
	}

	public final void insertCategories(ArrayList<Listing> cat) {
		SQLiteDatabase db = this.getWritableDatabase();
		// The BEGIN/END pair commits all inserts of the batch together at END instead of one
		// statement at a time.
		db.execSQL("BEGIN TRANSACTION");
		for (Listing lst : cat) {
			StringBuilder statement = new StringBuilder();
			statement.append("INSERT INTO ");
			statement.append(this.getTableName());
			statement.append(" (name, section, url) VALUES (");
			// Label is stored as name and link as url; escape doubles quotes and turns null into
			// empty text.
			statement.append("'").append(escape(lst.label)).append("', ");
			statement.append("'").append(escape(lst.section)).append("', ");
			statement.append("'").append(escape(lst.link)).append("'");
			statement.append(")");
			db.execSQL(statement.toString());
		}
		db.execSQL("END TRANSACTION");
		db.close();
	}
}
