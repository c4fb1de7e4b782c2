/*
 * Loads the entries of one filter menu level from the content database as FilterItem lists.
 * getFilterData picks a query from the level and the parent item: level 0 reads search collection
 * 1000, a varType 5000 item with a country code lists its regions, a varType 6 item lists
 * countries, and any other parent with maxValue opens the collection numbered by that maxValue.
 * Each helper runs its raw query, builds items pointing back at the parent and closes its cursor
 * in finally. The result is copied into the parent's childList, so a later call for the same
 * parent returns the cache without touching the database.
 */
package com.talsarel.BedAndBreakfast.model.filter;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.db.DBM;
import com.talsarel.framework.utils.MpwDBUtils;
import com.talsarel.framework.utils.MpwStringUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class FilterList {
	
	private static final String LOG_TAG = FilterList.class.toString();
	
	private static HashMap<Integer, String> countryIdCodeMapping;
	
	/**
	 * Same offset as FilterItem.REGION_ID, used when numbering region rows.
	 */
	private static final int REGION_ID=-1000;
	
	/**
	 * Loaded from resources on first use and kept for all later calls.
	 */
	private static String label_select_all_provinces;
	
	private static SQLiteDatabase settingsDb;
		
	public static final int SELECT_OPEN_START_FILTER_ITEM_ID = 11000;
	
	public static final int SELECT_OPEN_END_FILTER_ITEM_ID = 12000;
	
	/**
	 * Returns null when no branch applies, for example a non-zero level with a null fi or an fi
	 * without maxValue; currentFilterLevel only matters for the top-level check.
	 */
	public static final ArrayList<FilterItem> getFilterData(Context context, SQLiteDatabase contentDb, int currentMapType,
			int currentFilterLevel, FilterItem fi){
		StringBuilder sqlQuery = null;
		ArrayList<FilterItem> filterList = null;
		String collectionID;
		
		//reuse the children loaded earlier
		if(fi != null && fi.childList != null){
			// Returns the cached list object itself, so changes by the caller alter the cache.
			filterList = fi.childList;
		}else{
			sqlQuery = new StringBuilder();
			// At level 0 fi is not used to build the query, but still becomes the parent of every
			// loaded item.
			if(currentFilterLevel == 0){//top level
				collectionID = "1000";
				sqlQuery.append("SELECT SearchCollection.collectionID, SearchCollection.varID, SearchCollection.itemOrder, ")
				.append("POIVariables.ID, POIVariables.name, POIVariables.varType, POIVariables.minValue, POIVariables.maxValue ")
				.append("FROM SearchCollection, POIVariables ")
				.append("WHERE SearchCollection.varID=POIVariables.ID AND SearchCollection.collectionID=")
				.append(collectionID).append(" ORDER BY SearchCollection.itemOrder ASC;");	
				filterList = getFilterItemListFromSearchCollection(contentDb, fi, sqlQuery);
			}else if(fi != null && fi.varType == 5000 && fi.countryCode != null){//country-regions
				sqlQuery.append("SELECT DISTINCT POIs.region, POIs.countryCode ")
				.append("FROM POIs WHERE POIs.countryCode=\"").append(fi.countryCode.toUpperCase()).append("\"")
				.append(" ORDER BY POIs.region ASC;");
				filterList = getFilterItemListFromProvincesTable(context, contentDb, fi, sqlQuery);
			}else if(fi != null && fi.varType == 6){	
				sqlQuery.append("SELECT DISTINCT Countries.CountryCode, Countries.Country ")
				.append(" FROM Countries");
				//only the countries selected for offline use
				if(!MpwStringUtils.isNullOrEmpty(DBM.selectedOfflineCountries)){
					sqlQuery.append(" WHERE Countries.CountryCode IN (");
					sqlQuery.append(DBM.selectedOfflineCountries);
					sqlQuery.append(") ");
				}
				sqlQuery.append(" ORDER BY Countries.Country ASC");
				Log.e(LOG_TAG, "GET COUNTRIES OFFLINE; sqlQuery: " + sqlQuery);
				filterList = getFilterItemListFromCountriesTable(contentDb, countryIdCodeMapping, fi, sqlQuery);
			}else{
				// A search-collection item's maxValue serves as the collection ID of its submenu.
				if(fi != null && fi.maxValue != null){//for submenus
					sqlQuery.append("SELECT SearchCollection.collectionID, SearchCollection.varID, SearchCollection.itemOrder, ")
					.append("POIVariables.ID, POIVariables.name, POIVariables.varType, POIVariables.minValue, POIVariables.maxValue ")
					.append("FROM SearchCollection, POIVariables ")
					.append("WHERE SearchCollection.varID=POIVariables.ID AND SearchCollection.collectionID=")
					.append(fi.maxValue).append(" ORDER BY SearchCollection.itemOrder ASC;");
					filterList = getFilterItemListFromSearchCollection(contentDb, fi, sqlQuery);
				}else{
					Log.e(LOG_TAG, "NOT ENOUGH INFORMATION FOR FILTER FilterItem with collectionId: " + (fi == null ? "null" : String.valueOf(fi.collectionID)));
				}
			}
			if(fi != null && filterList != null){//keep the loaded children in the parent
				// A copy is cached, so the list returned on this first call and the cached one are
				// separate lists sharing the same items.
				fi.childList = new ArrayList<FilterItem>(filterList);
			}
		}
		return filterList;
	}
	
	/**
	 * Columns are read by position, so indexes 0 to 7 must match the SELECT order used in
	 * getFilterData. On SQLException it returns the items built so far, never null. The loop reads
	 * the current row before moving, relying on the cursor being on the first row when
	 * doesCursorHaveResults passes.
	 */
	private static final ArrayList<FilterItem> getFilterItemListFromSearchCollection(SQLiteDatabase contentDb, FilterItem fi, StringBuilder sqlQuery){
		Cursor cursorFilterItems = null;
		ArrayList<FilterItem> filterList = new ArrayList<FilterItem>();
		try{
			Log.e(LOG_TAG, "getFilterItemListFromSearchCollection; sqlQuery.toString(): " + sqlQuery.toString());
			cursorFilterItems = contentDb.rawQuery(sqlQuery.toString(), null);
			if (MpwDBUtils.doesCursorHaveResults(cursorFilterItems)) {
				do{
					FilterItem filterItem = new FilterItem();
					filterItem.collectionID = cursorFilterItems.getInt(0);
					filterItem.varID = cursorFilterItems.getInt(1);
					filterItem.itemOrder =cursorFilterItems.getInt(2);
					filterItem.ID = cursorFilterItems.getInt(3);
					filterItem.name = cursorFilterItems.getString(4);
					filterItem.varType = cursorFilterItems.getInt(5);
					filterItem.minValue = cursorFilterItems.getInt(6);
					filterItem.maxValue = cursorFilterItems.getInt(7);
					filterItem.parentFilterItem = fi;
					filterList.add(filterItem);
				}while (cursorFilterItems.moveToNext());
			}
		}catch (SQLException e) {
			Log.e(LOG_TAG, e.toString());
			e.printStackTrace();
		}finally{
			if(cursorFilterItems != null){
				cursorFilterItems.close();
			}
		}
		return filterList;
	}
	
	private static final ArrayList<FilterItem> getFilterItemListFromCountriesTable(SQLiteDatabase contentDb, HashMap<Integer, String> countryIdCodeMapping, FilterItem fi, StringBuilder sqlQuery){
		Cursor cursorFilterItems = null;
		ArrayList<FilterItem> filterList = new ArrayList<FilterItem>();
		try{
			Log.e(LOG_TAG, "getFilterItemListFromCountriesTable; sqlQuery.toString(): " + sqlQuery.toString());
			cursorFilterItems = contentDb.rawQuery(sqlQuery.toString(), null);
			int idx=0;
			if(countryIdCodeMapping == null){
				countryIdCodeMapping = new HashMap<Integer, String>();
			}else{
				countryIdCodeMapping.clear();
			}
			// ID and maxValue grow by two per row because idx and IdCount both rise: 200000,
			// 200002, 200004 and so on.
			int IdCount = 200000;
			if (MpwDBUtils.doesCursorHaveResults(cursorFilterItems)) {
				do{
					FilterItem filterItem = new FilterItem();
					// These fixed values mark the item as a country, which routes its submenu to
					// the region query in getFilterData.
					filterItem.collectionID = 5001;
					filterItem.varID = 5000;
					filterItem.itemOrder =idx;
					filterItem.ID = IdCount + idx;
					filterItem.name = cursorFilterItems.getString(1);
					filterItem.textLabel = filterItem.name;
					filterItem.varType = 5000;
					filterItem.maxValue = IdCount + idx;
					filterItem.countryCode = cursorFilterItems.getString(0);
					filterItem.parentFilterItem = fi;
					// Maps each generated ID back to its country code; the map is rebuilt on every
					// call.
					countryIdCodeMapping.put(filterItem.ID, filterItem.countryCode);
					filterList.add(filterItem);
					idx++;
					IdCount++;
				}while (cursorFilterItems.moveToNext());
			}
		}catch (SQLException e) {
			Log.e(LOG_TAG, e.toString());
			e.printStackTrace();
		}finally{
			// Closes only when the cursor exists and is still open.
			if(cursorFilterItems != null && !cursorFilterItems.isClosed()){
				cursorFilterItems.close();
			}
		}
		return filterList;
	}
	
	/**
	 * fi and its ID must be non-null, since both the select-all row and each region row compute
	 * their IDs from it.
	 */
	public static final ArrayList<FilterItem> getFilterItemListFromProvincesTable(Context context, SQLiteDatabase contentDb, FilterItem fi, StringBuilder sqlQuery){
		Cursor cursorFilterItems = null;
		ArrayList<FilterItem> filterList = new ArrayList<FilterItem>();
		try{
			Log.e(LOG_TAG, "getFilterItemListFromProvincesTable; sqlQuery.toString(): " + sqlQuery.toString());
			cursorFilterItems = contentDb.rawQuery(sqlQuery.toString(), null);

			if(label_select_all_provinces == null){
				label_select_all_provinces = context.getResources().getString(R.string.label_allregions);
			}
			//first row selects all regions
			FilterItem filterItem = new FilterItem();
			filterItem.collectionID = 5002;
			filterItem.ID = fi.ID + FilterItem.SELECT_ALL_FILTER_ITEM_ID;
			filterItem.varID = FilterItem.SELECT_ALL_FILTER_ITEM_ID;
			filterItem.itemOrder =0;
			filterItem.name = label_select_all_provinces;
			filterItem.varType = 1;
			filterItem.parentFilterItem = fi;
			filterList.add(filterItem);
			if (MpwDBUtils.doesCursorHaveResults(cursorFilterItems)) {
				// Region numbering starts at 1 because item order 0 belongs to the select-all row.
				int i=1;
				do{
					filterItem = new FilterItem();
					filterItem.collectionID = 5002;
					filterItem.countryCode = cursorFilterItems.getString(1);
					// For a country parent with varID 5000 and ID 200002, the first region gets
					// varID 5000 - 1000 + 1 = 4001 and ID 200002 * 80 - 1000 + 1 = 15999161.
					filterItem.varID = fi.varID + REGION_ID + i;
					filterItem.ID = fi.ID * 80 + REGION_ID + i;
					filterItem.itemOrder =i;
					filterItem.name = cursorFilterItems.getString(0);
					// Regions and the select-all row share varType 1, so they are told apart by
					// their IDs rather than their type.
					filterItem.varType = 1;
					filterItem.parentFilterItem = fi;
					filterList.add(filterItem); 
					i++;
				}while (cursorFilterItems.moveToNext());
			}
		}catch (SQLException e) {
			Log.e(LOG_TAG, e.toString());
			e.printStackTrace();
		}finally{
			if(cursorFilterItems != null){
				cursorFilterItems.close();
			}
		}
		return filterList;
	}
	
}
