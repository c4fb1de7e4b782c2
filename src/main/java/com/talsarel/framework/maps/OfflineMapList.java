/*
 * Holds offline map records loaded from the "OfflineMap" table in SortId order, each turned into
 * an OfflineMap by OfflineMap.fromCursor. The filter methods build and return a new list and leave
 * this one unchanged. merge writes the records back by calling save on each element in list order.
 * The static checks query the table directly and build no list.
 */
package com.talsarel.framework.maps;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.talsarel.framework.db.MpwDatabaseHelper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class OfflineMapList extends ArrayList<OfflineMap> implements Serializable {
	
	private static final long serialVersionUID = -2901581675986681504L;

	/**
	 * Keeps the list's order and adds each map at most once, because the inner loop breaks at the
	 * first matching code. An empty code list gives an empty result.
	 */
	public OfflineMapList filterByCountryCodes(ArrayList<String> countryCodes) {
		OfflineMapList results = new OfflineMapList();
		for (OfflineMap offlineMap : this) {
			for (String countryCode : countryCodes) {
				if (offlineMap.CountryCodes.contains(countryCode)) {
					results.add(offlineMap);
					break;
				}
			}
		}
		return results;
	}

	public OfflineMapList filterByDownloaded() {
		OfflineMapList results = new OfflineMapList();
		for (OfflineMap offlineMap : this) {
			if (offlineMap.isDownloaded()) {
				results.add(offlineMap);
			}
		}
		return results;
	}
	
	public OfflineMapList filterByCountryCode(String countryCode) {
		ArrayList<String> countryCodes = new ArrayList<String>();
		countryCodes.add(countryCode);
		return filterByCountryCodes(countryCodes);
	}

	public static boolean hasMaps(SQLiteDatabase database) {
		return MpwDatabaseHelper.getCount(database, "OfflineMap") > 0;
	}

	/**
	 * Stops reading at the first downloaded row. Any exception while reading rows returns false,
	 * and the finally block closes the cursor on every path.
	 */
	public static boolean hasDownloadedMaps(SQLiteDatabase database) {
		Cursor c = database.query("OfflineMap", null, null, null, null, null, "SortId");
		try {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				OfflineMap offlinemap = OfflineMap.fromCursor(c);
				if (offlinemap.isDownloaded()) {
					return true;
				}
				c.moveToNext();
			}
			return false;
		} catch (Exception e) {
			return false;
		} finally {
			c.close();
		}
	}

	/**
	 * On an empty table, moveToFirst fails and isAfterLast is true, so an empty list comes back.
	 * Unlike hasDownloadedMaps, exceptions from reading rows propagate, though the cursor is still
	 * closed.
	 */
	public static OfflineMapList fromDatabase(SQLiteDatabase database) {
		OfflineMapList items = new OfflineMapList();
		Cursor c = database.query("OfflineMap", null, null, null, null, null, "SortId");
		try {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				OfflineMap offlinemap = OfflineMap.fromCursor(c);
				items.add(offlinemap);
				c.moveToNext();
			}
			return items;
		} finally {
			c.close();
		}
	}

	public void merge(SQLiteDatabase database) {
		for (OfflineMap offlinemap : this) {
			offlinemap.save(database);
		}
	}

	public static void saveToFile(File file) {
	}

}
