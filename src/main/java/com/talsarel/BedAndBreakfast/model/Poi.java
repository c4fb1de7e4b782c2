/*
 * Holds one row of the POIs table plus display state for lists and maps. Rows are read by column
 * position: fromCursor follows QUERY_BASIC_LIST_SELECT, and getMapItemFromCursor expects a query
 * with id, prefix, name, lat and lon in positions 0 to 4. The is* flags, drawables and distance
 * fields are not read from the database.
 */
package com.talsarel.BedAndBreakfast.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;

import com.talsarel.framework.utils.MpwStringUtils;
import com.talsarel.framework.utils.MpwUtils;

import java.io.File;

public class Poi {

	/**
	 * This column order is what fromCursor reads by position, so adding or moving a column here
	 * means changing fromCursor as well.
	 */
	public static final String QUERY_BASIC_LIST_SELECT = "SELECT ID,prefix,name,description,photoUrl,maxPhotos,videoUrl,lat,lon,poispread,address,city,region,normalizedRegion,normalizedSearchString,normalizedDestSearchString,country,countryCode,priceInEuro,valuta FROM POIs ";
	public static final String QUERY_BASIC_COUNT_SELECT = "SELECT COUNT(POIs.ID) FROM POIs ";

	public static final String TABLE_NAME = "POIs";

	public int id;

	public String prefix;
	public String name;
	public String photoUrl;
	public String videoUrl;
	public double lat;
	public double lon;
	public String city;
	public String address;
	public String region;
	public String normalizedRegion;
	public String normalizedSearchString;
	public String normalizedDestSearchString;
	public String searchString;
	public String descriptionList;
	public int poispread;
	public int maxPhotos;
	public double priceEuro;
	public String valuta;

	public String country;
	public String countryCode;

	/**
	 * Stays at Integer.MAX_VALUE until a distance is set.
	 */
	public int distanceFromCurrentPosition = Integer.MAX_VALUE;
	public String distanceString;

	public Drawable imageDrawable;
	public File imageFile;		
	public Drawable iconImageDrawable;
	public boolean isPromotion;
	public boolean isTitle;
	public boolean isFiller;
	public boolean isButtonAroundSearchLocation;
	public boolean isTextNoPoisFound;
	public boolean isTextNoPoisFoundWithGeoLocating;
	public boolean isTextNoPoisFoundForLocation;		
	public boolean isTextShowCampingsWithin50KM;

	@Override
	public String toString() {
		return MpwUtils.objectToString(this);
	}

	/**
	 * Reads positions 0 to 4 as id, prefix, name, lat and lon, unlike QUERY_BASIC_LIST_SELECT,
	 * where positions 3 and 4 are description and photoUrl; only these five fields are set, and
	 * currentContext is not used.
	 */
	public static final Poi getMapItemFromCursor(Context currentContext, Cursor cursor) {
		Poi newMapItem = new Poi();
		//Public Available Fields    
		newMapItem.id = cursor.getInt(0);
		newMapItem.prefix = cursor.getString(1);
		newMapItem.name = cursor.getString(2);
		newMapItem.lat = cursor.getDouble(3);
		newMapItem.lon = cursor.getDouble(4);    
		return newMapItem;    
	}

	//****************************************************
	// Static Getters
	//****************************************************

	public static Poi fromDatabase(SQLiteDatabase db, int id) {
		Poi poi = null;
		// Selects every table column, so fromCursor's positions fit only when the POIs table's
		// column order matches QUERY_BASIC_LIST_SELECT; null is returned when no row has this ID.
		Cursor cursor = db.query(TABLE_NAME, null, "ID=?", new String[] { Integer.toString(id) }, null, null, null);
		try {
			if (cursor.moveToNext()) {
				poi = fromCursor(cursor); 
			}    
		} finally {
			cursor.close();
		}
		return poi;
	}

	//Column order as in QUERY_BASIC_LIST_SELECT
	public static Poi fromCursor(Cursor cursor) {
		Poi result = new Poi();
		result.id = cursor.getInt(0);
		result.prefix = cursor.getString(1);
		result.name = cursor.getString(2);
		result.descriptionList = cursor.getString(3);
		result.photoUrl = cursor.getString(4);
		result.maxPhotos = cursor.getInt(5);
		result.videoUrl = cursor.getString(6);
		result.lat = cursor.getDouble(7);
		result.lon = cursor.getDouble(8);
		result.poispread = cursor.getInt(9);
		result.address = cursor.getString(10);
		result.city = cursor.getString(11);
		result.region = cursor.getString(12);
		result.normalizedRegion = cursor.getString(13);
		result.normalizedSearchString = cursor.getString(14);
		result.normalizedDestSearchString = cursor.getString(15);
		result.country = cursor.getString(16);
		result.countryCode = cursor.getString(17);
		// A NULL price becomes 999999 rather than the 0 that getDouble gives, so a missing price
		// stays distinct from a price of 0.
		if ( !cursor.isNull(18)) {
			result.priceEuro = cursor.getDouble(18);
		}
		else {
			result.priceEuro = 999999;
		}
		result.valuta = cursor.getString(19);
		return result;
	}

	//***************************************************
	// Informative methods
	//***************************************************    

	public String formattedName() {
		String result = name;
		// Prefix and name are trimmed and joined with one space, so " De " and "Hoeve " give "De
		// Hoeve"; with no prefix, the name is returned untrimmed and may be null.
		if ( !MpwStringUtils.isNullOrEmpty(prefix)) {
			result = prefix.trim() + " " + name.trim();	
		}
		return result;
	}  


}
