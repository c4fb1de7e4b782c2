/*
 * Holds one search result row for a list, together with the flags telling where the search term
 * matched. An item can be built from a Poi, copied from another item, or read positionally from a
 * database cursor by getListItemFromCursor. The cursor path relies on the query's column order, so
 * any query feeding it must keep that order.
 */
package com.talsarel.BedAndBreakfast.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.talsarel.framework.list.model.MpwListItem;

public class SearchResultItem extends MpwListItem {

	public static final int CAMPING = 0;
	public static final int REGION = 1;
	public static final int CITY = 2;
	public static final int NONE = 10;
	/**
	 * The query ends with an open "IN (", so a caller must append a comma-separated product id
	 * list and the closing parenthesis; DISTINCT keeps one row per POI when several of its
	 * products match.
	 */
	public static final String QUERY_POIS_SEARCH_RESULTS = "SELECT DISTINCT POIs.ID,POIs.prefix,POIs.name,POIs.lat,POIs.lon,POIs.city,POIs.region,POIs.country,POIs.countryCode FROM POIs, ProductCampsites WHERE ProductCampsites.EvaId=POIs.ID AND ProductCampsites.ProductId IN (";

	public int poiId;
	public String searchString;
	public String name;
	public String country;
	public String countryCode;
	public String region;
	public String city;
	public double lat;
	public double lon;
	public double distanceToCurrentLocation;
	public boolean isTitle;
	public Poi poiReference;
	public boolean inName;
	public boolean inCity;
	public boolean inRegion;
	public boolean isSearchAroundCity;
	public String searchAroundCityString;
	public int searchResultType;
	public String normalizedSearchString;
	public String normalizedDestSearchString;
	public String normalizedRegion;
	public String searchTerm;
	
	@Override
	public String toString() {
		return "SearchResultItem [poiId=" + poiId + ", searchString="
				+ searchString + ", name=" + name + ", country=" + country
				+ ", countryCode=" + countryCode + ", region=" + region
				+ ", city=" + city + ", lat=" + lat + ", lon=" + lon
				+ ", distanceToCurrentLocation=" + distanceToCurrentLocation
				+ ", isTitle=" + isTitle + ", poiReference=" + poiReference
				+ ", inName=" + inName + ", inCity=" + inCity + ", inRegion="
				+ inRegion + ", isSearchAroundCity=" + isSearchAroundCity
				+ ", searchAroundCityString=" + searchAroundCityString
				+ ", searchResultType=" + searchResultType
				+ ", normalizedSearchString=" + normalizedSearchString
				+ ", normalizedDestSearchString=" + normalizedDestSearchString
				+ ", normalizedRegion=" + normalizedRegion
				+ ", searchTerm=" + searchTerm
				+ "]";
	}
	
	public SearchResultItem() {
		
	}
	
	/**
	 * Used for header rows: only isTitle and name are set, and every other field keeps its default
	 * (0, false or null).
	 */
	public SearchResultItem(boolean isTitle, String name) {
		this.isTitle = isTitle;
		this.name = name;
	}
	
	/**
	 * Fills only the fields a Poi provides; poiId, city, region and countryCode keep their
	 * defaults. Name and prefix are joined with a space, e.g. prefix "De" and name "Kaap" give "De
	 * Kaap".
	 */
	public SearchResultItem(Poi p) {
		this.searchString = p.normalizedSearchString;
		if(p.prefix != null)
			this.name = p.prefix + " " + p.name;
		else
			this.name = p.name;
		this.country = p.country;
		this.lat = p.lat;
		this.lon = p.lon;
		this.distanceToCurrentLocation = p.distanceFromCurrentPosition;
		this.poiReference = p;
	}
	
	/**
	 * Copies field by field, so poiReference points to the same Poi as the source; inName, inCity,
	 * inRegion and searchTerm are not copied and stay false or null.
	 */
	public SearchResultItem(SearchResultItem s) {
		this.poiId = s.poiId;
		this.searchString = s.searchString;
		this.name = s.name;
		this.country = s.country;
		this.countryCode = s.countryCode;
		this.region = s.region;
		this.city = s.city;
		this.lat = s.lat;
		this.lon = s.lon;
		this.distanceToCurrentLocation = s.distanceToCurrentLocation;
		this.isTitle = s.isTitle;
		this.poiReference = s.poiReference;
		this.normalizedSearchString = s.normalizedSearchString;
		this.normalizedDestSearchString = s.normalizedDestSearchString;
		this.normalizedRegion = s.normalizedRegion;
		this.isSearchAroundCity = s.isSearchAroundCity;
		this.searchAroundCityString = s.searchAroundCityString;
		this.searchResultType = s.searchResultType;
	}

	@Override
	public MpwListItem getListItemFromCursor(Context context, Cursor cursor) {
		SearchResultItem result = new SearchResultItem();
		result.poiId = cursor.getInt(0);
		String prefix = cursor.getString(1);
		String name = cursor.getString(2);
		// If prefix is null, name is used alone, and it may itself be null.
		if(prefix != null && name != null)
			result.name = prefix + " " + name;
		else
			result.name = name;
		result.lat = cursor.getDouble(3);
		result.lon = cursor.getDouble(4);
		result.city = cursor.getString(5);
		result.region = cursor.getString(6);
		result.country = cursor.getString(7);
		result.countryCode = cursor.getString(8);
		result.normalizedSearchString = cursor.getString(9);
		result.normalizedDestSearchString = cursor.getString(10);
		result.normalizedRegion = cursor.getString(11);
		// A flag is true only when the column value is exactly 1; 0 or any other number gives
		// false.
		result.inName = cursor.getDouble(12) == 1 ? true : false;
		result.inCity = cursor.getDouble(13) == 1 ? true : false;
		result.inRegion = cursor.getDouble(14) == 1 ? true : false;
		return result;
	}
	
	/**
	 * Returns the column's type constant on API level 11 and higher, and -1 otherwise, so a caller
	 * can tell that the type is unknown.
	 */
	public static int getCursorType(Cursor cursor, int columnIndex) {
		// Cursor.getType is only available from API level 11 on
		if(Build.VERSION.SDK_INT >= 11) {
			return cursor.getType(columnIndex);
		} else {
			return -1;
		}
	}
}
