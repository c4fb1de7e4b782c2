/*
 * Maps one row of the Promotions SQLite table, with the start and end dates stored as epoch
 * milliseconds. fromCursor reads columns by position, toValues writes them by name, and save
 * updates by Id, inserting only when no row was changed.
 */
package com.talsarel.BedAndBreakfast.model.promotions;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;

public class Promotion {
	public int Id;
	public int BedrijfsObjectId;
	public int TypeId;
	public Date Start;
	public Date End;
	public String Title;
	public String Description;
	
	private static final String TABLE_NAME = "Promotions";
	
	@Override
	public String toString() {
		return "Promotion [Id=" + Id + ", BedrijfsObjectId="
				+ BedrijfsObjectId + ", TypeId=" + TypeId + ", Start=" + Start
				+ ", End=" + End + ", Title=" + Title + ", Description="
				+ Description + "]";
	}

	public static Promotion fromCursor(Cursor cursor) {
		Promotion result = new  Promotion();
		// The cursor's columns must be in the order Id, BedrijfsObjectId, TypeId, Start, End,
		// Title, Description.
		result.Id = cursor.getInt(0);
		result.BedrijfsObjectId = cursor.getInt(1);
		result.TypeId = cursor.getInt(2);
		// The long values are the milliseconds that toValues produces with getTime().
		result.Start = new Date(cursor.getLong(3));
		result.End = new Date(cursor.getLong(4));
		result.Title = cursor.getString(5);
		result.Description = cursor.getString(6);
		return result;
	}
	
	public void delete(SQLiteDatabase db) {
		db.delete(TABLE_NAME, "Id = ?", new String[] { Integer.toString(Id) });
	}
	
	public boolean update(SQLiteDatabase db) {
		// update returns the number of affected rows, so a count above zero means a row with this
		// Id already existed.
		boolean result = db.update(TABLE_NAME, this.toValues(), "Id = ?", new String[] { Integer.toString(this.Id) }) > 0;
		return result;
	}
	
	public void insert(SQLiteDatabase db) {
		db.insert(TABLE_NAME, null, toValues());
	}
	
	public void save(SQLiteDatabase db) {
		boolean updated = this.update(db);
		// The insert reuses the same values, including the explicit Id.
		if (!updated)
			this.insert(db);
	}
	
	public ContentValues toValues() {
		ContentValues result = new ContentValues();
		result.put("Id", Id);
		result.put("BedrijfsObjectId", BedrijfsObjectId);
		result.put("TypeId", TypeId);
		// Start and End must be non-null here.
		result.put("Start", Start.getTime());
		result.put("End", End.getTime());
		result.put("Title", Title);
		result.put("Description", Description);
		return result;
	}
}
