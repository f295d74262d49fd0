/*
 * Stores Item records as rows of one table in the shared database, matched by their detail URL.
 * The constructor creates the table and an index on detailUrl; insert writes one row as an SQL
 * string of escaped text literals. getItems reads every row back newest first, and delete and
 * contains match rows by detailUrl. Each method opens and closes its own database handle.
 * Subclasses reuse all of this on another table by overriding getTableName, which the constructor
 * also calls.
 */
package com.lorvitix.craigslist.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorvitix.craigslist.state.Item;

import java.util.ArrayList;

public class ItemTable extends TableHelper {

	/**
	 * Runs on every construction, and IF NOT EXISTS leaves an existing table and index as they
	 * are; getTableName() resolves to a subclass override even here, so FavoriteTable builds its
	 * own table.
	 */
	public ItemTable(Context context) {
		super(context); 
		
		StringBuilder statement = new StringBuilder();
				
		statement.append("CREATE TABLE IF NOT EXISTS ");
		statement.append(this.getTableName());
		statement.append(" (ID INTEGER PRIMARY KEY AUTOINCREMENT, ");
		statement.append(" title TEXT, time TEXT, replyUrl TEXT, price TEXT, ");
		statement.append("email TEXT, detailUrl TEXT, imageUrl0 TEXT, imageUrl1 TEXT, ");
		statement.append("imageUrl2 TEXT, imageUrl3 TEXT, phoneNumber TEXT, ");
		statement.append("location TEXT, bodyImageUrl TEXT, extraInfo TEXT, detail TEXT)");
		
		StringBuilder index = new StringBuilder();
		index.append("CREATE INDEX IF NOT EXISTS IDX_URL on ");
		index.append(this.getTableName());
		index.append("(detailUrl)");
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(statement.toString());
		db.execSQL(index.toString());
		db.close();
	}

	@Override
	public String getTableName() {
		return "item_table";
	}

	/**
	 * Images go into exactly four fixed columns. URLs beyond four are dropped, and missing ones
	 * (all four for a null list) are stored as empty text. Text values are quote-escaped.
	 */
	public final void insert(Item item) {
		String[] imageUrls = new String[4];
		if (item.imageUrls != null) {
			for (int i = 0; i < 4; i++) {
				imageUrls[i] = escape((item.imageUrls.size() > i) ? (String) item.imageUrls.get(i) : null);
			}
		}
		else {
			for (int i = 0; i < 4; i++) {
				imageUrls[i] = "";
			}
		}
		
		StringBuilder statement = new StringBuilder();
		
		statement.append("INSERT INTO ");
		statement.append(this.getTableName());
		statement.append("(title, time, replyUrl, price, email, ");
		statement.append("detailUrl, imageUrl0, imageUrl1, imageUrl2, ");
		statement.append("imageUrl3, phoneNumber, location, bodyImageUrl, ");
		statement.append("extraInfo, detail) VALUES (");
		statement.append("'").append(escape(item.title)).append("', ");
		statement.append("'").append(escape(item.time)).append("', ");
		statement.append("'").append(escape(item.replyUrl)).append("', ");
		statement.append("'").append(escape(item.price)).append("', ");
		statement.append("'").append(escape(item.email)).append("', ");
		// The item's url is stored as detailUrl, the column that delete and contains match on and
		// that IDX_URL indexes.
		statement.append("'").append(escape(item.url)).append("', ");
		statement.append("'").append(imageUrls[0]).append("', ");
		statement.append("'").append(imageUrls[1]).append("', ");
		statement.append("'").append(imageUrls[2]).append("', ");		
		statement.append("'").append(imageUrls[3]).append("', ");
		statement.append("'").append(escape(item.phone)).append("', ");
		statement.append("'").append(escape(item.location)).append("', ");
		statement.append("'").append(escape(item.bodyImageUrl)).append("', ");		
		statement.append("'").append(escape(item.extraInfo)).append("', ");
		// description is stored in the detail column and read back from it by getItems.
		statement.append("'").append(escape(item.description)).append("'");
		statement.append(")");
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(statement.toString());
		db.close();
	}
	
	/**
	 * Rows come back newest first because ID autoincrements and is sorted descending; any field
	 * that was null at insert was written as '', so it returns as an empty string rather than
	 * null.
	 */
	public final ArrayList<Item> getItems(){
		ArrayList<Item> items = new ArrayList<Item>();
		
		String[] columns = new String[]{"title", "time", "replyUrl",
				"price", "email", "detailUrl","imageUrl0", "imageUrl1", "imageUrl2", 
				"imageUrl3", "phoneNumber", "location", "bodyImageUrl","extraInfo", "detail"};
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.query(this.getTableName(), columns, null, null, null, null, "ID desc");
		
		if (cur.moveToFirst()) {
			do {
				Item item = new Item();
				// Cursor indexes follow the order of the columns array, so both must change
				// together.
				item.title = cur.getString(0); // title
				item.time = cur.getString(1); // time
				item.replyUrl = cur.getString(2); // replyUrl
				item.price = cur.getString(3); // price
				item.email = cur.getString(4); // email
				item.url = cur.getString(5); // detailUrl
				item.imageUrls = new ArrayList<String>(); // image URLs
				// Empty image columns are skipped, so slots stored as 'a', '', 'c', '' come back
				// as the list [a, c]; the length calls need the columns never to be NULL, which
				// insert ensures by writing '' for missing URLs.
				if (cur.getString(6).length() > 0) {
					item.imageUrls.add(cur.getString(6));
				}
				if (cur.getString(7).length() > 0) {
					item.imageUrls.add(cur.getString(7));
				}
				if (cur.getString(8).length() > 0) {
					item.imageUrls.add(cur.getString(8));
				}
				if (cur.getString(9).length() > 0) {
					item.imageUrls.add(cur.getString(9));
				}
				item.phone = cur.getString(10); // phone number
				item.location = cur.getString(11); // location
				item.bodyImageUrl = cur.getString(12); // body image url
				item.extraInfo = cur.getString(13); // extra info
				item.description = cur.getString(14); // detail
				items.add(item);
			} while (cur.moveToNext());
		}
		cur.close();
		db.close();
		
		return items;
	}

	/**
	 * Removes every row whose detailUrl equals the item's url, so repeated inserts of one item all
	 * go at once.
	 */
	public final void delete(Item item){
		StringBuilder statement = new StringBuilder();
		statement.append("DELETE FROM ");
		statement.append(this.getTableName());
		statement.append(" WHERE detailUrl=");
		statement.append("'").append(escape(item.url)).append("'");
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(statement.toString());
		db.close();
	}

	public final boolean contains(Item item) {
		
		StringBuilder statement = new StringBuilder();
		statement.append("SELECT ID FROM ");
		statement.append(this.getTableName());
		statement.append(" where detailUrl='");
		statement.append(escape(item.url));
		statement.append("'");
		
		// The -1 survives only when no row matches: moveToFirst fails, getInt throws on the empty
		// cursor and the catch swallows it; a match yields an autoincrement ID of 1 or more,
		// giving true.
		int id = -1;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.rawQuery(statement.toString(), null);
		try {
			cur.moveToFirst();
			id = cur.getInt(0);
		}
		catch (Exception e) {
		}
		cur.close();
		db.close();
		
		if (id >= 0) {
			return true;
		}
		return false;
	}
}
