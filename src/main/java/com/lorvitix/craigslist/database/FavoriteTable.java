/*
 * Runs all ItemTable storage against favorite_table, because every ItemTable statement asks
 * getTableName() for its table.
 */
package com.lorvitix.craigslist.database;

import android.content.Context;

public final class FavoriteTable extends ItemTable {

	public FavoriteTable(Context context) {
		super(context);
	}
	
	@Override
	public final String getTableName(){
		return "favorite_table";
	}
}
