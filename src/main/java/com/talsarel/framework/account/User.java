/*
 * Maps the single User record to and from a SQLite table. The static methods create, drop and
 * upgrade the table. Instances write themselves through toValues and are rebuilt through
 * fromCursor, which reads columns by position in the order createTable defines them. save tries an
 * update first and falls back to an insert.
 */
package com.talsarel.framework.account;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class User {
	// Table constants
	public static final String TABLE_NAME = "User";
	
	// Fields
	public int UserId = 1;
	public String Name;
	public String Email;
	public boolean LoggedIn = false;
	public boolean Newsletter = false;
	
	public static void createTable(SQLiteDatabase db) {
		// Create the table
		db.execSQL("CREATE TABLE " + TABLE_NAME + " (UserId INTEGER, " + "Name TEXT, "
				+ "Email TEXT, " + "LoggedIn INTEGER, " + "Newsletter INTEGER, "
				+ "PRIMARY KEY(UserId) " + ")");
	}

	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrading from any version below 23 recreates the table, discarding stored users.
		if (oldVersion < 23) {
			dropTable(db);
			createTable(db);
		}
	}

	public static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}
	
	public boolean insert(SQLiteDatabase db) {
		// insert returns the new row ID, or -1 on failure, so this is true only when that ID
		// equals 1.
		return db.insert(TABLE_NAME, null, toValues()) == 1;
	}

	public boolean update(SQLiteDatabase db) {
		// update returns the number of rows changed; true means exactly one row had this UserId.
		return db.update(TABLE_NAME, toValues(), "UserId=?", new String[] { Integer.toString(this.UserId) }) == 1;
	}

	public boolean save(SQLiteDatabase db) {
		// If no row with this UserId exists the update changes nothing, and the insert runs
		// instead.
		return update(db) || insert(db);
	}
	
	public static User fromCursor(Cursor cursor) {
		
		User user = new User();
		// Columns are read by position, matching the order in createTable. The booleans are stored
		// as 1 or 0.
		int index = 0;
		
		// Fill the data in entity object
		user.UserId = cursor.getInt(index++);
		user.Name = cursor.getString(index++);
		user.Email = cursor.getString(index++);
		user.LoggedIn = cursor.getInt(index++) == 1;
		user.Newsletter = cursor.getInt(index++) == 1;
		
		return user;
	}

	public static User fromDatabase(int userId, SQLiteDatabase db) {
		Cursor cursor = db.query(TABLE_NAME, null, "UserId=?", new String[] { Integer.toString(userId) },
				null, null, null);
		try {
			// On an empty result moveToFirst leaves the cursor after the last row, so the method
			// returns null.
			cursor.moveToFirst();
			if (cursor.isAfterLast()) {
				return null;
			}
			else {
				return fromCursor(cursor);
			}
		}
		finally {
			// The finally block closes the cursor on both the null and the found path.
			cursor.close();
		}
	}

	/**
	 * Keys match the column names used in createTable.
	 */
	private ContentValues toValues() {
		ContentValues values = new ContentValues();
		values.put("UserId", this.UserId);
		values.put("Name", this.Name);
		values.put("Email", this.Email);
		values.put("LoggedIn", this.LoggedIn);
		values.put("Newsletter", this.Newsletter);
		return values;
	}

	@Override
	public String toString() {
		return "User [UserId=" + UserId + ", Name=" + Name + ", Email=" + Email + ", LoggedIn=" + LoggedIn
				+ ", Newsletter=" + Newsletter + "]";
	}
	
}
