/*
 * Maps one row of the Favorite table, keyed by id with an added timestamp, and reads, updates,
 * inserts and deletes it through an SQLiteDatabase. save tries an update first and inserts only
 * when no row was changed.
 */
package com.talsarel.BedAndBreakfast.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Favorite {

	public static final String TABLE_NAME = "Favorite";

	public int id;
	public long added;

	public static void createTable(SQLiteDatabase sqldb) {
		sqldb.execSQL("CREATE TABLE " + TABLE_NAME +
				" (id INTEGER, added INTEGER,"
				+ " PRIMARY KEY(id) )");
	}

	//****************************************************
	// Static Getters
	//****************************************************

	public static Favorite fromDatabase(SQLiteDatabase db, int id) {
		Favorite favorite = null;
		// id is the primary key, so at most one row matches; null is returned when there is none.
		Cursor cursor = db.query(TABLE_NAME, null, "id = ?", new String[] { Integer.toString(id) }, null, null, null);
		try {
			if (cursor.moveToNext()) {
				favorite = fromCursor(cursor); 
			}    
		} finally {
			cursor.close();
		}
		return favorite;
	}

	public static Favorite fromCursor(Cursor cursor) {
		Favorite result = new Favorite();
		// Positions 0 and 1 follow the column order that createTable defines.
		result.id = cursor.getInt(0);
		result.added = cursor.getLong(1);
		return result;
	}

	//***************************************************
	// Database related methods
	//***************************************************

	public void delete(SQLiteDatabase db) {
		db.delete(TABLE_NAME, "id = ?", new String[] { Integer.toString(id) });
	}

	public boolean update(SQLiteDatabase db) {
		// True when at least one row with this id was changed.
		return db.update(TABLE_NAME, toValues(), "id = ?", new String[] {Integer.toString(this.id) }) > 0;
	}

	public void insert(SQLiteDatabase db) {
		db.insert(TABLE_NAME, null, this.toValues());
	}

	public void save(SQLiteDatabase db) {
		// Upsert: for example, an id 7 not yet stored makes update return false, so a new row is
		// inserted.
		if (!update(db)) {
			insert(db);
		}
	}

	//**********************************************
	// transformation
	//**********************************************

	public ContentValues toValues() {
		ContentValues values = new ContentValues();
		values.put("id", this.id);
		values.put("added", this.added);
		return values;
	}
}
