/*
 * Holds one value from the POIValues table, identified by a POI id and a variable id, and loads it
 * by that pair.
 */
package com.talsarel.BedAndBreakfast.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talsarel.framework.utils.MpwStringUtils;

public class PoiValue {

	public static final String TABLE_NAME = "POIValues";

	public int poiID;
	public int varID;
	public String value;

	public boolean valueEmpty() {
		return MpwStringUtils.isNullOrEmpty(value);
	}

	public static PoiValue fromCursor(Cursor cursor) {
		PoiValue result = new PoiValue();
		result.poiID = cursor.getInt(0);
		result.varID = cursor.getInt(1);
		result.value = cursor.getString(2);
		return result;
	}

	public static PoiValue fromDatabase(SQLiteDatabase db, int poiID, int varID) {
		PoiValue value = null;
		// Both ids are bound as parameters; only the first matching row is read, and null is
		// returned when none matches.
		Cursor cursor = db.query(TABLE_NAME, null, "poiID=? AND varID=?", new String[] { Integer.toString(poiID), Integer.toString(varID) }, null, null, null);
		try {
			if (cursor.moveToNext()) {
				value = fromCursor(cursor);
			}
		} finally {
			cursor.close();
		}
		return value;
	}

}
