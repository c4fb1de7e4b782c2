/*
 * Describes one downloadable offline map and moves it between server JSON, an SQLite table and the
 * downloaded file on disk. fromJson builds an instance from the catalogue response, while save,
 * fromCursor and the table helpers store and load it with the columns in one fixed order.
 * isDownloaded, deleteDownloadedFile and getFilenameWithoutExt derive the local file from the last
 * path segment of MapFile.
 */
package com.talsarel.framework.maps;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.talsarel.framework.settings.MpwSettings;

import java.io.File;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineMap implements Serializable {

	private static final long serialVersionUID = 1591058402895276184L;

	public int Id;
	public int SortId;
	public String MapName;
	public String MapFile;
	public String MapFileSize;
	public double MapCenterLat;
	public double MapCenterLon;
	public double MapLeftBottomLat;
	public double MapLeftBottomLon;
	public double MapRightTopLat;
	public double MapRightTopLon;

	/**
	 * Boxed so that a zoom level missing from the JSON stays null in fromJson and is written as
	 * NULL by toValues.
	 */
	public Integer MinZoomLevel;
	public Integer MaxZoomLevel;
	public Integer DefaultZoomLevel;
	
	/**
	 * Set only through the one-argument constructor; it is neither stored in the table nor read
	 * from JSON.
	 */
	public boolean isFiller;
	public String CountryCodes = null;

	public OfflineMap() {
		// Default constructor
	}

	public OfflineMap(boolean fIsFiller) {
		isFiller = fIsFiller;
	}

	/**
	 * Id, SortId, MapName, MapFile, MapFileSize and the centre are required, and the JSON getters
	 * throw if any is absent. The bounding box and zoom keys are optional, leaving 0 or null. A
	 * Countries array is also required; its CountryCode values are joined with commas, so entries
	 * DE then AT give "DE,AT", and an empty array gives an empty string.
	 */
	public static OfflineMap fromJson(JSONObject json) throws Exception
	{
		OfflineMap offlineMap = new OfflineMap();
		offlineMap.Id = json.getInt("Id");
		offlineMap.SortId = json.getInt("SortId");
		offlineMap.MapName = json.getString("MapName");
		offlineMap.MapFile = json.getString("MapFile");
		offlineMap.MapFileSize = json.getString("MapFileSize");
		offlineMap.MapCenterLat = json.getDouble("MapCenterLat");
		offlineMap.MapCenterLon = json.getDouble("MapCenterLon");

		if (json.has("MapLeftBottomLat")) {
			offlineMap.MapLeftBottomLat= json.getDouble("MapLeftBottomLat");
		}
		if (json.has("MapLeftBottomLon")) {
			offlineMap.MapLeftBottomLon = json.getDouble("MapLeftBottomLon");
		}
		if (json.has("MapRightTopLat")) {
			offlineMap.MapRightTopLat= json.getDouble("MapRightTopLat");
		}
		if (json.has("MapRightTopLon")) {
			offlineMap.MapRightTopLon = json.getDouble("MapRightTopLon");
		}
		if (json.has("MinZoomLevel")) {
			offlineMap.MinZoomLevel = json.getInt("MinZoomLevel");
		}
		if (json.has("MaxZoomLevel")) {
			offlineMap.MaxZoomLevel = json.getInt("MaxZoomLevel");
		}
		if (json.has("DefaultZoomLevel")) {
			offlineMap.DefaultZoomLevel = json.getInt("DefaultZoomLevel");
		}
		offlineMap.CountryCodes = "";
		JSONArray countries = json.getJSONArray("Countries");
		for (int i = 0; i < countries.length(); i++) {
			JSONObject country = countries.getJSONObject(i);
			if (offlineMap.CountryCodes != "") {
				offlineMap.CountryCodes = offlineMap.CountryCodes + ",";
			}
			offlineMap.CountryCodes = offlineMap.CountryCodes + country.getString("CountryCode");
		}
		
		return offlineMap;
	}

	public static final String TABLE_NAME = "OfflineMap";

	public static void createTable(SQLiteDatabase db) {
		// The column order here must match the indexes in fromCursor; Id is the primary key, so
		// save relies on it to find the row.
		String sql = new StringBuffer()
		.append("CREATE TABLE ").append(TABLE_NAME).append(" (")
		.append("Id INTEGER, ")
		.append("SortId INTEGER, ")
		.append("MapName TEXT, ")
		.append("MapFile TEXT, ")
		.append("MapFileSize TEXT, ")
		.append("MapCenterLat REAL, ")
		.append("MapCenterLon REAL, ")
		.append("CountryCodes TEXT, ")
		.append("MapLeftBottomLat REAL, ")
		.append("MapLeftBottomLon REAL, ")
		.append("MapRightTopLat REAL, ")
		.append("MapRightTopLon REAL, ")
		.append("MinZoomLevel INTEGER, ")
		.append("MaxZoomLevel INTEGER, ")
		.append("DefaultZoomLevel INTEGER, ")
		.append("PRIMARY KEY(Id) )")
		.toString();

		db.execSQL(sql);
	}

	/**
	 * Any old version of 24 or lower drops and recreates the table, discarding stored maps; newer
	 * versions keep the table as it is.
	 */
	public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion <= 24) {
			OfflineMap.dropTable(db);
			
			// Create new table
			OfflineMap.createTable(db);
		}
	}

	public static void dropTable(SQLiteDatabase db) {
		String sql = new StringBuilder().append("DROP TABLE IF EXISTS ").append(TABLE_NAME).toString();
		db.execSQL(sql);
	}

	public boolean insert(SQLiteDatabase db) {
		// insert() returns the new row id, or -1 on failure
		long result = db.insert(TABLE_NAME, null, toValues());
		return result != -1;
	}

	/**
	 * Matches by Id and counts as success only when exactly one row changed.
	 */
	public boolean update(SQLiteDatabase db) {
		int result = db.update(TABLE_NAME, toValues(), "Id=?", new String[] { Integer.toString(Id) });
		return result == 1;
	}

	/**
	 * Reads columns by position, so the cursor must return them in createTable order, as SELECT *
	 * on this table does.
	 */
	public static OfflineMap fromCursor(Cursor cursor) {
		OfflineMap item = new OfflineMap();
		item.Id = cursor.getInt(0);
		item.SortId = cursor.getInt(1);
		item.MapName = cursor.getString(2);
		item.MapFile = cursor.getString(3);
		item.MapFileSize = cursor.getString(4);
		item.MapCenterLat = cursor.getDouble(5);
		item.MapCenterLon = cursor.getDouble(6);
		item.CountryCodes = cursor.getString(7);
		item.MapLeftBottomLat = cursor.getDouble(8);
		item.MapLeftBottomLon = cursor.getDouble(9);
		item.MapRightTopLat = cursor.getDouble(10);
		item.MapRightTopLon = cursor.getDouble(11);
		item.MinZoomLevel = cursor.getInt(12);
		item.MaxZoomLevel = cursor.getInt(13);
		item.DefaultZoomLevel = cursor.getInt(14);
		return item;
	}

	private ContentValues toValues() {
		ContentValues values = new ContentValues();
		values.put("Id", Integer.valueOf(Id));
		values.put("SortId", Integer.valueOf(SortId));
		values.put("MapName", MapName);
		values.put("MapFile", MapFile);
		values.put("MapFileSize", MapFileSize);
		values.put("MapCenterLat", Double.valueOf(MapCenterLat));
		values.put("MapCenterLon", Double.valueOf(MapCenterLon));
		values.put("CountryCodes", CountryCodes);
		values.put("MapLeftBottomLat", Double.valueOf(MapLeftBottomLat));
		values.put("MapLeftBottomLon", Double.valueOf(MapLeftBottomLon));
		values.put("MapRightTopLat", Double.valueOf(MapRightTopLat));
		values.put("MapRightTopLon", Double.valueOf(MapRightTopLon));
		values.put("MinZoomLevel", MinZoomLevel);
		values.put("MaxZoomLevel", MaxZoomLevel);
		values.put("DefaultZoomLevel", DefaultZoomLevel);
		return values;
	}

	/**
	 * Updates the row with this Id and inserts only when no row was updated, so saving the same
	 * map twice keeps a single row.
	 */
	public boolean save(SQLiteDatabase db) {
		return update(db) ? true : insert(db);
	}

	@Override
	public String toString() {
		return "OfflineMap [Id=" + Id + ", SortId=" + SortId + ", MapName=" + MapName + ", MapFile=" + MapFile
				+ ", MapFileSize=" + MapFileSize + ", MapCenterLat=" + MapCenterLat + ", MapCenterLon="
				+ MapCenterLon + ", MapLeftBottomLat=" + MapLeftBottomLat + ", MapLeftBottomLon=" + MapLeftBottomLon
				+ ", MapRightTopLat=" + MapRightTopLat	+ ", MapRightTopLon=" + MapRightTopLon 
				+ ", MinZoomLevel=" + MinZoomLevel + ", MaxZoomLevel=" + MaxZoomLevel + ", DefaultZoomLevel=" + DefaultZoomLevel 
				+ ", isFiller=" + isFiller + ", CountryCodes=" + CountryCodes + "]";
	}

	/**
	 * Takes the text after the last '/' of MapFile, or the whole string if there is no '/', so
	 * "maps/alps.zip" gives "alps.zip". It looks for that name in MpwSettings.offlineMapDirectory
	 * when that is non-empty, otherwise in osmdroid under external storage.
	 */
	public boolean isDownloaded() {
		String filename = MapFile.substring(MapFile.lastIndexOf('/') + 1);

		File outputDir = null;
		if( MpwSettings.offlineMapDirectory != null && MpwSettings.offlineMapDirectory.length() > 0) {
			outputDir = new File(MpwSettings.offlineMapDirectory);
		}
		else {
			outputDir = new File(Environment.getExternalStorageDirectory(), "osmdroid");
		}
		File outputFile = new File(outputDir, filename);
		boolean exists = outputFile.exists();
		return exists;		
	}

	/**
	 * Uses the same file name and directory rule as isDownloaded and does nothing when the file is
	 * absent.
	 */
	public void deleteDownloadedFile() {
		String filename = MapFile.substring(MapFile.lastIndexOf('/') + 1);

		File outputDir = null;
		if( MpwSettings.offlineMapDirectory != null && MpwSettings.offlineMapDirectory.length() > 0) {
			outputDir = new File(MpwSettings.offlineMapDirectory);
		}
		else {
			outputDir = new File(Environment.getExternalStorageDirectory(), "osmdroid");
		}
		File outputFile = new File(outputDir, filename);
		if ( outputFile.exists() ) {
			outputFile.delete();
		}		
	}

	/**
	 * Returns the last path segment with every ".zip" removed, so "maps/alps.zip" gives "alps".
	 */
	public String getFilenameWithoutExt() {
		String result = MapFile.substring(MapFile.lastIndexOf('/') + 1).replace(".zip", "");
		return result;
	}
}
