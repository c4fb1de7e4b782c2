/*
 * Holds one country's name and code, read from a database row.
 */
package com.talsarel.BedAndBreakfast.model;

import android.database.Cursor;

public class Country {

	public String Country;
	public String CountryCode;
	
	public static Country fromCursor(Cursor cursor) {
		Country result = new Country();
		// Reads columns 1 and 2 by position; column 0 is skipped.
		result.CountryCode = cursor.getString(1);
		result.Country = cursor.getString(2);
		return result;
	}
}
