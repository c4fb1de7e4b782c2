/*
 * Loads every row of the Countries table into a list of Country and keeps one shared copy, built
 * on the first getInstance call and reused afterwards. countryByCode searches that list from the
 * start.
 */
package com.talsarel.BedAndBreakfast.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talsarel.BedAndBreakfast.db.ContentDatabaseHelper;

import java.util.ArrayList;

public class CountryList extends ArrayList<Country> {

	private static final long serialVersionUID = -1462113620074994118L;

	//*********************************
	//Our singleton
	//*********************************	
	private static CountryList mCountryListSingleton = null;
	
	//returns the singleton CountryList object
	public static CountryList getInstance(Context context) {
		// Loaded only once, so later changes to the Countries table are not seen by the shared
		// list.
		if ( mCountryListSingleton == null ) {					
			SQLiteDatabase db = ContentDatabaseHelper.getInstance(context);
			mCountryListSingleton = CountryList.fromDatabase(db);
		}
		return mCountryListSingleton;
	}

	public static CountryList fromDatabase(SQLiteDatabase db) {
		CountryList result = new CountryList();
		// Null columns selects all of them in table order, which Country.fromCursor relies on
		// because it reads by position.
		Cursor cursor = db.query("Countries", null, null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				result.add(Country.fromCursor(cursor));
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	public String countryByCode(String code) {
		// Returns the name of the first country whose code matches exactly, or null if none does.
		String result = null;
		for (Country country : this) {
			if ( country.CountryCode.equals(code)) {
				result = country.Country;
				break;
			}
		}
		return result;
	}
}
