/*
 * Serves as the Android Application for the app: on creation it records the device make and model
 * and points the map settings at the app's files directory. It also holds app-wide static state:
 * shared constants, cached POI lists, search results and filter selections that other screens read
 * and write. The database methods all use the one database instance from
 * ContentDatabaseHelper.getInstance, or a caller-supplied one, and lock on it for each query so
 * queries do not interleave. addFilterQuery turns the filter selections kept in FilterActivity's
 * static fields into a WHERE fragment in a shared StringBuilder. It returns that fragment with a
 * flag telling callers whether WHERE was already written, so further conditions can be added with
 * AND. Named filter states are kept as one serialized list in the settings directory, and pending
 * photos are uploaded from a local folder.
 */
package com.talsarel.BedAndBreakfast.db;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.db.model.MpwQuery;
import com.talsarel.BedAndBreakfast.list.PoiListUtils;
import com.talsarel.BedAndBreakfast.model.InfoObject;
import com.talsarel.BedAndBreakfast.model.Poi;
import com.talsarel.BedAndBreakfast.model.PromotionsList;
import com.talsarel.BedAndBreakfast.model.SearchResultItem;
import com.talsarel.BedAndBreakfast.model.filter.FilterState;
import com.talsarel.BedAndBreakfast.service.AnwbService;
import com.talsarel.BedAndBreakfast.ui.AnwbList;
import com.talsarel.BedAndBreakfast.ui.FilterActivity;
import com.talsarel.BedAndBreakfast.utils.Utils;
import com.talsarel.framework.maps.LocationHelper;
import com.talsarel.framework.maps.model.MKCoordinateRegion;
import com.talsarel.framework.maps.model.MPWLocation;
import com.talsarel.framework.maps.model.MPWSpan;
import com.talsarel.framework.maps.model.SerializableLocation;
import com.talsarel.framework.misc.MpwEventListener;
import com.talsarel.framework.settings.MpwSettings;
import com.talsarel.framework.utils.MpwDBUtils;
import com.talsarel.framework.utils.MpwFileUtils;
import com.talsarel.framework.utils.MpwStringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DBM extends Application {

	private final static String LOG_TAG = DBM.class.toString();
	private static final String LOG_DB_ERROR = "DB Error";

	public static final String TEXT_FILTER_CRITERIA = "TEXT_FILTER_CRITERIA";
	public static final String TEXT_CRITERIA = "TEXT_CRITERIA";
	public static final String STRING_DRAWABLE = "drawable";

	// FLURRY
	public final static String FLURRY_KEY = "YOUR_FLURRY_API_KEY";

	public static final String FLURRY_HOME = "home";
	public static final String FLURRY_HOME_FAV = "home_favorieten";
	public static final String FLURRY_HOME_PR = "home_promoties";
	public static final String FLURRY_HOME_ET = "home_tips";
	public static final String FLURRY_HOME_INST = "home_instellingen";
	public static final String FLURRY_HOME_ZC = "home_zoekopcamping";

	public static final String ID_LIST = "ID_LIST";
	public static final String EMPTY_STRING = "";
	public static final String COMMA = ",";
	public static final String COMMA_SPACE = ", ";
	public static final String COUNTRY = "Country";
	public static final String OPENING_BRACKET = "{";
	public static final String SEMICOLUMN = ":";
	public static final String DOT = ".";
	public static final String SPACE = " ";
	public static final String FORWARDSLASH = "/";
	public static final String OK = "Ok";
	public static final String JPG = ".jpg";

	public static final int BUTTON_AROUND_LOCATION_CLICKED = 1;

	/**
	 * Search type codes. getPoisNameCityOnStringMatch switches on SEARCH_BY_NAME, which matches
	 * the POI name, and on SEARCH_AROUND_CURRENT_LOCATION, which matches the normalized
	 * destination string.
	 */
	public static final int SEARCH_BY_NAME = 5;
	public static final int SEARCH_BY_FILTERS = 6;
	public static final int MAX_IMAGE_DIMENSION_DISPLAY = 150;
	public static final int MAX_IMAGE_DIMENSION_TRANSFER = 400;

	// Zoeken styles
	public static final int LIST = 0;
	public static final int MAP = 1;

	public static final int SEARCH_AROUND_CURRENT_LOCATION = 3;
	public static final int SEARCH_ON_MAP = 4;

	// BUNDLE CONSTANT STRINGS
	public static final String RESULTS = "RESULTS";
	public static final String RESET_FILTERS = "RESET_FILTERS"; 	

	public static final String REGION_SELECTION = "REGION_SELECTION";
	public static final String FROM_DETAILED = "FROM_DETAILED";
	
	public static final String DO_RESET = "DO_RESET";
	public static final String SHOW_ALL = "SHOW_ALL";
	public static final String SELECTION_ALL = "SELECTION_ALL";
	public static final String PREVIOUS_VIEW = "PREVIOUS_VIEW";

	public static final String DETAILED_PREVIOUS = "DETAILED_PREVIOUS";

	public static final String CAT_LABEL = "CAT_LABEL";
	public static final String EN = " en ";
	public static final String KAART = "Kaart";
	public static final String LIJST = "Lijst";
	public static final String NEE = "Nee";
	public static final String BEL = "Bel";
	public static final String ANNULEER = "Annuleer";
	public static final String JA = "Ja";
	public static final String GEREED = "Gereed";
	/**
	 * The Java escape makes this a single backslash character.
	 */
	public static final String BACKSLASH = "\\";
	/**
	 * A key for System.getProperty, not the separator itself.
	 */
	public static final String LINE_SEPARATOR = "line.separator";
	public static final String EMAIL_ADRES_DATA_ISSUE = "dataissue@mail.example";

	// INTENT CONSTANTS
	public static final String FILTER_START = "FILTER_START";
	public static final String FILTER_TYPE = "POI_FILTER_TYPE";
    public static final String DETAIL_PREFIX = "d";
	
	public static final String EUR = "EUR";
	public static final String GEEN_ACTUELE_PRIJSINFORMATIE_BESCHIKBAAR = "Geen prijsinformatie";

	// FILE NAME CONSTANTS
	public static final String THUMB_PREFIX = "t";

	// DIRECTORY CONSTANTS
	public static final String DIR_ANDROID_DATA = "/Android/data/";
	public static final String DIR_FILES = "/files";
	public static final String DIR_PENDING_IMAGES = "/pending_images";
	public static final String DIR_SETTINGS = "/settings";
	public static final String DIR_THUMBS = "/thumbs";
	
	// Dialog constants
	public static final String DIALOG_NO_INTERNET_TITLE = "Geen dataverbinding";
	public static final String DIALOG_NO_INTERNET_BODY = "Er is geen dataverbinding beschikbaar. Wil je de netwerkinstellingen wijzigen?";
	public static final String DIALOG_EXIT_TITLE = "App verlaten";
	public static final String DIALOG_EXIT_DESCRIPTION = "Weet u zeker dat u de app wilt verlaten?";
	
	
	public static final String PRICE_CATEGORY = "PRICE_CATEGORY";
	public static final String PRICE_RANGE_SELECTED = "PRICE_RANGE_SELECTED";

	public static final String SEND_IO_EXCEPTION = "SEND_IO_EXCEPTION";
	public static final String SEND_JSON_EXCEPTION = "SEND_JSON_EXCEPTION";
	public static final String SEND__EXCEPTION = "SEND__EXCEPTION";
	public static final String SEND_OK = "SEND_OK";
	public static final String OPSLAAN = "Opslaan";
	public static final String GASTENBOEK_TEXT =  "GASTENBOEK_TEXT"; 

	public static final String COM_ANDROID_PHONE_SETTINGS = "com.android.phone.Settings";
	public static final String COM_ANDROID_PHONE = "com.android.phone";
	public static final String HTTP_WWW_TALSAREL_COM = "http://www.maker.example";
	public static final String RESOURCE_BASE_URL = "https://services.activation.example/campings2014/images_other/";
	public static final String RESOURCE_MAIN_IMAGES_URL = "http://www.customer.example/Photos/";

	public static final String PAGESIZE = null;

	public static boolean pictureTaken;

	public static final String MIME_TYPE_TEXT_PLAIN = "text/plain";

	public static final String POI_DISTANCE = "POI_DISTANCE";
	public static final String UITGELICHT_ID = "UITGELICHT_ID";
	public static final String POI_GLOBAL_ID = "POI_GLOBAL_ID";	
	public static final String CURRENT_B_AND_B_GLOBAL_POI_ID = "CURRENT_B_AND_B_GLOBAL_POI_ID";	

	// QUERY CONSTANTS
	public static final String QUERY_ORDER_BY_PRICE_IN_EURO_ASC = " ORDER BY hasPrice DESC, priceInEuro ASC ";
	private static final String SQLITE_MASTER_TABLE = "sqlite_master";
	private static final String SQL_QUERY_SELECT_GLOBAL_POI_ID_FROM_PO_IS = "SELECT ID FROM POIs";
	/**
	 * Selection on sqlite_master that keeps only rows describing tables; listTables uses it.
	 */
	private static final String SQL_QUERY_TYPE_TABLE = "type='table'";
	private static final String SQL_SELECT_DISTINCT_COUNTRIES_FROM_POIS = "SELECT DISTINCT country FROM POIs ORDER BY country ASC";

	
	// Filtering
	public static ArrayList<Poi> poiListAll;
	public static String selectedText;

	/**
	 * Vowels for which getPoisNameCityOnStringMatch builds accented search variants. One is a
	 * String and the rest are CharSequence, and String.contains and String.replace accept both.
	 */
	private static final String LOWERCASE_O = "o";
	private static final CharSequence LOWERCASE_E = "e";
	private static final CharSequence LOWERCASE_A = "a";
	private static final CharSequence LOWERCASE_I = "i";
	
	public static ArrayList<String> stringListArray;

	/**
	 * Result of the main filter. resetFilters sets it to the full POI list, and
	 * getPoisNameCityOnStringMatch searches within it when it is not null.
	 */
	public static ArrayList<Poi> filteredResultListMainFilter;

	public static boolean doCurrentLocationZoom = true; 
	/**
	 * Both getAllPoisForList and resetFilters set this back to false.
	 */
	public static boolean zoomToBoundsOnMap = false; 

	public static boolean filterClearedInList = false; 
		
	public static boolean filteredResult = false; 
	public static boolean filteredResultNameOrCity = false;

	/**
	 * resetFilters empties each country's region list but keeps the country keys.
	 */
	public static HashMap<String, ArrayList<String>> selectedRegions; // <Land, HoofdgebiedLijst>
	public static boolean inCountrylist;
	public static String selectedOfflineCountries;

	private static final String DATEFORMAT_DD_MM_YYYY = "dd-MM-yyyy";
	private static final String DATEFORMAT_LONG_D_MMMM_YYYY = "d MMMM yyyy";

	public static DateFormat dayDateFormat = new SimpleDateFormat(DATEFORMAT_DD_MM_YYYY);
	public static DateFormat longDayDateFormat = new SimpleDateFormat(DATEFORMAT_LONG_D_MMMM_YYYY);
	/**
	 * With "#" as the integer part, 12.5 formats as "12.50" and 0.5 as ".50", with no leading
	 * zero.
	 */
	public static DecimalFormat priceFormatter = new DecimalFormat("#.00");

	public static boolean appCheckDailyUpdateNeeded;
	public static boolean initialized;
	
	public static String textlocationMap = null;
	public static String textlocationExtendedSearch = null;

	public static boolean appClosing;
	public static ArrayList<Poi> favorietenList;

	public static ArrayList<SearchResultItem> autosuggestList;
	public static Object autosuggestListLock = new Object();
	public static Object filterLijstLock = new Object();
		
	public static String manufacturer;
	public static String model;

	/**
	 * Loaded from the settings file by getFilterStateListFromFile. Every access in this class
	 * holds filterStatesListLockObject.
	 */
	public static ArrayList<FilterState> filterStatesList;

	
	public static String appID = null;
	public static String deviceId;

	public static int textlocationMapZoom;

	public static String mapLocationText = null;

	/**
	 * getPoisNameCityOnStringMatch returns this same instance and clears it at the start of each
	 * call, so a list a caller kept from an earlier search is emptied by the next search.
	 */
	public static ArrayList<Poi> poiListSearchResultsNameOrCity;
	/**
	 * Written by getPoisNameCityOnStringMatch, getListForDeltaDistance and resetFilters (through
	 * the text search); it holds the list the latest of these produced.
	 */
	public static ArrayList<Poi> filteredResultListCombined;


	public static boolean zoekenKaartFromDetailed;
	/**
	 * Also serves as the column name in sqlite_master, which listTables reads and sorts by.
	 */
	private final String POI_COLUMN_POINAME = "name";

	
	public static ArrayList<Poi> uitgelichtPoiList = new ArrayList<Poi>();

	/**
	 * Android calls this once per process, before any activity starts, so the static fields set
	 * here are ready for every screen.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		DBM.getMarkAndModel();
		// Offline maps are downloaded into the app's files (OfflineMaps); every screen looks there,
		// also in a process that has not opened the offline maps yet.
		MpwSettings.offlineMapDirectory = MpwFileUtils.getAppFilesDir(this).getAbsolutePath();
	}

	public static File currentCampingImageFile;

	/**
	 * Copies the Build constants into static fields. If that throws, the exception is swallowed
	 * and manufacturer and model stay null.
	 */
	public static void getMarkAndModel() {
		try {

			manufacturer = Build.MANUFACTURER;
			model = Build.MODEL;
			
		} catch (Exception e1) {
		}
	}

	/**
	 * Collects the ID column of every POI row. The list is empty when the table has no rows or the
	 * query raises SQLException.
	 */
	public static ArrayList<Integer> getAllGlobalPoiIDs(Context context) {
		SQLiteDatabase db;
		Cursor cursor = null;
		
		ArrayList<Integer> poiList = new ArrayList<Integer>();
		
		db = ContentDatabaseHelper.getInstance(context);

		try {
			// The lock is the database object itself, so the other query methods here, which lock
			// on the same instance, run one at a time.
			synchronized (db) {
				cursor = db.rawQuery(SQL_QUERY_SELECT_GLOBAL_POI_ID_FROM_PO_IS, null);
	
				if (MpwDBUtils.doesCursorHaveResults(cursor)) {
					do {
						int poiID = cursor.getInt(0);
	
						poiList.add(poiID);
	
					} while (cursor.moveToNext());
				}
			}

		} catch (SQLException sqle) {
			Log.e(LOG_DB_ERROR, sqle.toString());
		} finally {
			// Closed in finally so the cursor is released even after an SQLException.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return poiList;
	}

	/**
	 * Method listTables.
	 * 
	 * @param context Context
	 * @return ArrayList<String>
	 */
	public ArrayList<String> listTables(Context context) {

		// Lists table names from sqlite_master in name order. Unlike the other readers here it is
		// an instance method.
		SQLiteDatabase db;

		Cursor cursor = null;

		ArrayList<String> tableList = new ArrayList<String>();

		String[] cols = { POI_COLUMN_POINAME };

		db = ContentDatabaseHelper.getInstance(context);

		try {
			synchronized (db) {
				cursor = db.query(
						SQLITE_MASTER_TABLE, 
						cols, 
						SQL_QUERY_TYPE_TABLE, 
						null, 
						null,
						null, 
						POI_COLUMN_POINAME);
				
				if (MpwDBUtils.doesCursorHaveResults(cursor)) {
					do {
						tableList.add(cursor.getString(0));
					} while (cursor.moveToNext());
				}
			}

		} catch (SQLException sqle) {
			Log.e(LOG_DB_ERROR, sqle.toString());
			sqle.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return tableList;
	}

	/**
	 * Loads the POI table only when the cache is null or empty. An empty table is therefore
	 * queried again on every call. As a side effect it turns off zoomToBoundsOnMap.
	 */
	public static ArrayList<Poi> getAllPoisForList(Context context) throws IOException {
		zoomToBoundsOnMap = false;

		if ((poiListAll == null) || (poiListAll.size() <= 0)) {
			poiListAll = getAllPoisFromPoiTable(context);
		} 
			
		return poiListAll;
	}

	/**
	 * Method getAllPoisFromPoiTable.
	 * 
	 * @param context Context
	 */
	private static ArrayList<Poi> getAllPoisFromPoiTable(Context context) {
		// The cache is replaced with a new list before the query runs. If the query fails,
		// poiListAll is left empty rather than holding old rows, and that same list is returned.
		poiListAll = new ArrayList<Poi>();
		Cursor cursor = null;
		SQLiteDatabase db;

		// These twenty columns, in this order, are also selected in getSearchListByRegion. Both
		// results are read by Poi.fromCursor, so keep the two lists in step.
		String query = "SELECT ID,prefix,name,description,photoUrl,maxPhotos,videoUrl,lat,lon,poispread,address,city,region,normalizedRegion,normalizedSearchString,normalizedDestSearchString,country,countryCode,priceInEuro,valuta FROM POIs ";
		db = ContentDatabaseHelper.getInstance(context);

		try {
			synchronized (db) {
				cursor = db.rawQuery(query, null);
				
				if (MpwDBUtils.doesCursorHaveResults(cursor)) {
					do {
						Poi poiTemp = Poi.fromCursor(cursor);
						poiListAll.add(poiTemp);
					} while (cursor.moveToNext());
					
				}
			}
		} catch (SQLException sqle) {
			Log.e(LOG_DB_ERROR, sqle.toString());
			sqle.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return poiListAll;
	}

	/**
	 * Method getDestinationListFromDb.
	 * 
	 * @param context
	 *            Context
	 * 
	 * @return ArrayList<SearchResultItem>
	 */
	public static ArrayList<SearchResultItem> getDestinationListFromDb(Context context) {
		Cursor cursor = null;
		SQLiteDatabase db;

		// Rows are appended to whatever the shared list already holds; it is only created here,
		// never emptied.
		if (autosuggestList == null) {
			autosuggestList = new ArrayList<SearchResultItem>();
		}

		db = ContentDatabaseHelper.getInstance(context);

		try {
			synchronized (db) {
				String destinationQuery;
				
				// GROUP BY gives one row per destination string. In SQLite the other selected
				// columns then come from one row of that group, so country, city and coordinates
				// belong to one POI with that string.
				destinationQuery = "SELECT country, city, normalizedDestSearchString, lat, lon FROM POIs GROUP BY normalizedDestSearchString";
				
				cursor = db.rawQuery(destinationQuery, null);
				
				if (MpwDBUtils.doesCursorHaveResults(cursor)) {
					do {
						SearchResultItem destination = new SearchResultItem();
						
						destination.country = cursor.getString(0);
						destination.name = cursor.getString(1);
						destination.searchString = cursor.getString(2);
						destination.lat = cursor.getDouble(3);
						destination.lon = cursor.getDouble(4);
						
						autosuggestList.add(destination);

					} while (cursor.moveToNext());
				}
			}
		} catch (SQLException sqle) {
			Log.e(LOG_DB_ERROR, sqle.toString());
			sqle.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return autosuggestList;
	}

	/**
	 * Shared by addFilterQuery and promotionQuery. promotionQuery appends to it directly, so it
	 * relies on addFilterQuery having created and reset it first.
	 */
	private static StringBuilder sb;

	/**
	 * Method addFilterQuery. Builds the WHERE part of the POI query from the
	 * selected filters.
	 * 
	 * @param context
	 *            Context
	 * @param whereClauseUsed
	 *            boolean
	 * @param isPromotionList
	 *            boolean
	 * @return MpwQuery
	 */
	public static MpwQuery addFilterQuery(Context context, boolean whereClauseUsed, boolean isPromotionList) {

		// The builder is reused. The MpwQuery returned by the previous call holds this same
		// instance, so that earlier query text is wiped here.
		if (sb == null) {
			sb = new StringBuilder();
		} else {
			sb.setLength(0);
		}

		Log.e(LOG_TAG, "#### START addFilterQuery: whereClauseUsed: " + whereClauseUsed + ", isPromotionList: " + isPromotionList);

		// PROMOTIONS
		Log.e(LOG_TAG, "#### isPromotionList: " + isPromotionList);
		// The promotion restriction is written first, so every later condition joins it with AND.
		whereClauseUsed = promotionQuery(context, whereClauseUsed, isPromotionList);
		Log.e(LOG_TAG, "#### addFilterQuery: AFTER isPromotionList;  filterQuery: " + sb.toString());

		boolean queryOr;

		// With no AND, OR or region selections, the result holds only the promotion clause, if one
		// was written.
		if (thereAreFilterItemsToProcess()) {
			// OR OPERATOR - Variable values for the same property
			boolean hasMoreOrStatement = false;
			do {
				if (FilterActivity.selectedOrItems != null && FilterActivity.selectedOrItems.size() > 0) {
					if (!whereClauseUsed) {
						whereClauseUsed = true;
						// Square brackets are SQLite's alternative identifier quoting, the same as
						// plain poiID and POIValues.
						sb.append(" WHERE POIs.ID IN (SELECT [poiID] FROM [POIValues] ");
					} else {
						sb.append(" AND POIs.ID IN (SELECT [poiID] FROM [POIValues] ");
					}

					queryOr = false;

					// FOR EACH " OR" SELECTED FILTER-ITEM
					int previousIntHpCode = 0;
					// Keys are taken in ascending numeric order and grouped by distance from the
					// first non-60 key of the current group. A key within 20 of it joins the
					// current OR list; a key further away closes the subquery and opens a new
					// AND subquery that starts at that key. Example: keys 101, 105, 130, 131 give
					// (varId=101 OR varId=105) AND (varId=130 OR varId=131).
					List<String> orKeys = new ArrayList<String>(FilterActivity.selectedOrItems.keySet());
					// Keys are sorted as numbers, because string order would put "1000" before
					// "130" and "99" and break the distance grouping below. Every key must parse
					// as an integer, or Integer.valueOf throws NumberFormatException.
					Collections.sort(orKeys, new Comparator<String>() {
						public int compare(String a, String b) {
							return Integer.valueOf(a).compareTo(Integer.valueOf(b));
						}
					});
					for (String selectedKey : orKeys) {
						int intHpCode = Integer.valueOf(selectedKey);

						// Key 60 adds no varId condition here. In the AND loop below, the same key
						// restricts the result to the promotion IDs instead.
						if (intHpCode != 60) {
							if (previousIntHpCode == 0) {
								previousIntHpCode = intHpCode;
							} else {
								// Because the keys arrive in ascending order, only the upper bound
								// of this window can be crossed.
								if (intHpCode > previousIntHpCode + 20 || intHpCode < previousIntHpCode - 20) {
									sb.append(") AND POIs.ID IN (SELECT [poiID] FROM [POIValues] ");
									queryOr = false;
									previousIntHpCode = intHpCode;
								}
							}

							// Only keys from 1 to 99999 add a varId condition; keys outside that
							// range still take part in the grouping above.
							if ((intHpCode > 0) && (intHpCode < 100000)) {
								if (!queryOr) {
									queryOr = true;
									sb.append(" WHERE varId=").append(selectedKey);
								} else {
									sb.append(" OR varId=").append(selectedKey);
								}
							}

						}

					}
					// Closes the last open subquery; each earlier group was closed by the ") AND"
					// written when the next group began.
					sb.append(") ");

				}

			} while (hasMoreOrStatement);
			Log.e(LOG_TAG, "#### addFilterQuery: AFTER selectedOrItems;  filterQuery: " + sb.toString());
			// FOR EACH SELECTED "AND" FILTER-ITEM
			if (FilterActivity.selectedAndItems != null && FilterActivity.selectedAndItems.size() > 0) {
				for (String property : FilterActivity.selectedAndItems.keySet()) {
					if (property != null && FilterActivity.selectedAndItems.get(property) && MpwStringUtils.isNumeric(property)) {
						int caseInsensitiveIntHpCode = Integer.valueOf(property);
						Log.e(LOG_TAG, "#### varId: " + caseInsensitiveIntHpCode);
						// Skipped for the promotion list, because promotionQuery has already
						// limited the result to promotions.
						if (caseInsensitiveIntHpCode == 60) {
							if (!isPromotionList) {
								if (!whereClauseUsed) {
									whereClauseUsed = true;
									sb.append(" WHERE POIs.ID IN (" + PromotionsList.getPromotionIds(context) +") ");
								} else {
									sb.append(" AND POIs.ID IN (" + PromotionsList.getPromotionIds(context) +") ");
								}

							}
						} else if ((caseInsensitiveIntHpCode > 0) && (caseInsensitiveIntHpCode < 100000)) {
							if (!whereClauseUsed) {
								whereClauseUsed = true;
								sb.append(" WHERE POIs.ID IN (SELECT [poiID] FROM [POIValues] WHERE varId=").append(property).append(") ");
							} else {
								sb.append(" AND POIs.ID IN (SELECT [poiID] FROM [POIValues] WHERE varId=").append(property).append(") ");
							}
						}
					}
				}
			}

			Log.e(LOG_TAG, "#### addFilterQuery: AFTER selectedAndItems;  filterQuery: " + sb.toString());

			// Countries are joined with OR, and the regions of one country are joined with OR
			// inside it. For example, country X with region R plus country Y with no regions gives
			// WHERE POIs.ID IN (SELECT ID FROM POIs WHERE ((POIs.country='X' AND (
			// POIs.region='R')) OR (POIs.country='Y') )).
			StringBuilder regionSubQuery = new StringBuilder();
			
			if (FilterActivity.selectedCountryRegionMapping != null && FilterActivity.selectedCountryRegionMapping.size() > 0) {
				if (!whereClauseUsed) {
					whereClauseUsed = true;
					regionSubQuery.append(" WHERE POIs.ID IN (SELECT ID FROM POIs WHERE (");
				} else {
					regionSubQuery.append(" AND POIs.ID IN (SELECT ID FROM POIs WHERE (");
								
				}
				
				String key;
				ArrayList<String> regionsSelected;
				int countryNum = 0;
				for (Iterator<String> it = FilterActivity.selectedCountryRegionMapping.keySet().iterator(); it.hasNext();) {

					key = it.next();
					regionsSelected = FilterActivity.selectedCountryRegionMapping.get(key);

					if (countryNum == 0) {
						regionSubQuery.append("(POIs.country='").append(escapeQuotes(key)).append("'");
					} else {
						regionSubQuery.append(" OR (POIs.country='").append(escapeQuotes(key)).append("'");
					}

					// NOT NULL AND NOT ZERO LENGTH
					if (regionsSelected != null && regionsSelected.size() > 0) {
						// CHECK FOR "ALL PROVINCES"
						if (FilterActivity.label_select_all_provinces == null) {
							// The label is read from resources once and then reused for later
							// calls.
							FilterActivity.label_select_all_provinces = context.getResources().getString(R.string.label_allregions);									
						}
						
						// When the "all regions" label is among the selected regions, no region
						// condition is written and the whole country matches.
						if (!regionsSelected.contains(FilterActivity.label_select_all_provinces)) {
							int region = 0;

							regionSubQuery.append(" AND (");
							for (Iterator<String> iter = regionsSelected.iterator(); iter.hasNext();) {
								String label = iter.next();
								if (region == 0) {
									regionSubQuery.append(" POIs.region='").append(escapeQuotes(label)).append("'");
								} else {
									regionSubQuery.append(" OR POIs.region='").append(escapeQuotes(label)).append("'");
								}

								region++;
							}

							regionSubQuery.append(")");
						}

					}

					regionSubQuery.append(") ");

					countryNum++;
				}

				// Closes the bracket opened after WHERE and the IN subquery.
				regionSubQuery.append("))");
				
				if (regionSubQuery.length() > 0) {
					sb.append(regionSubQuery.toString());
				}
			}
			Log.e(LOG_TAG, "#### addFilterQuery; FilterActivity.selectedCountryRegionMapping: " + FilterActivity.selectedCountryRegionMapping);

		}

		Log.e(LOG_TAG, "DONE addFilterQuery " + sb.toString());

		// The MpwQuery wraps the shared builder itself rather than a copy of its text.
		return new MpwQuery(sb, whereClauseUsed);
	}

	/**
	 * Loads the promotions and limits POIs to their IDs when isPromotionList is set. A boolean is
	 * passed by value, so callers must use the returned flag to know whether WHERE has been
	 * written.
	 */
	public static boolean promotionQuery(Context context, boolean whereClauseUsed, boolean isPromotionList) {
		if (isPromotionList) {

			PromotionsList.getPromotionsFromDb(context);

			if (!whereClauseUsed) {
				whereClauseUsed = true;
				sb.append(" WHERE POIs.ID IN (" + PromotionsList.getPromotionIds(context) + ") ");
			} else {
				sb.append(" AND POIs.ID IN (" + PromotionsList.getPromotionIds(context) + ") ");
			}
		}
		return whereClauseUsed;
	}

	/**
	 * True when any of the AND items, the OR items or the country-region mapping holds at least
	 * one entry.
	 */
	public static boolean thereAreFilterItemsToProcess() {

		boolean process = ((FilterActivity.selectedAndItems != null && FilterActivity.selectedAndItems.size() > 0) ||
				(FilterActivity.selectedOrItems != null && FilterActivity.selectedOrItems.size() > 0) ||
				(FilterActivity.selectedCountryRegionMapping != null && FilterActivity.selectedCountryRegionMapping.size() > 0));

		Log.e(LOG_TAG, "#### thereAreFilterItemsToProcess: " + process);
		
		return process;
	}
	
	/**
	 * Matches POIs whose normalized region and country code contain the given values as
	 * substrings, through LIKE '%…%'. The caller supplies the database, and its lock is held for
	 * the whole read.
	 */
	public static ArrayList<Poi> getSearchListByRegion(Context context, SQLiteDatabase poiDb,String[] acquiredProductIdArray, String region, String countryCode) {
		Cursor cursor = null;
		
		ArrayList<Poi> filteredList = new ArrayList<Poi>();

		synchronized (poiDb) {
			try {
				StringBuilder query = new StringBuilder("SELECT ID,prefix,name,description,photoUrl,maxPhotos,videoUrl,lat,lon,poispread,address,city,region,normalizedRegion,normalizedSearchString,normalizedDestSearchString,country,countryCode,priceInEuro,valuta FROM POIs ");
				query.append(" WHERE POIs.normalizedRegion LIKE '%").append(escapeQuotes(region));
				query.append("%' AND POIs.countryCode LIKE '%").append(escapeQuotes(countryCode)).append("%' ");
				
				cursor = poiDb.rawQuery(query.toString(), null);

				if (MpwDBUtils.doesCursorHaveResults(cursor)) {
					while (!cursor.isAfterLast()) {
						Poi poiTemp = Poi.fromCursor(cursor);
						filteredList.add(poiTemp);
						cursor.moveToNext();
					}
				}

			} catch (SQLException sqle) {
				Log.e(LOG_DB_ERROR, sqle.toString());
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		return filteredList;
	}

	/**
	 * Method addQueryListSort.
	 * 
	 * @param context
	 *            Activity
	 * @param sb
	 *            StringBuilder
	 */
	public static final void addQueryListSort(Activity context,
			StringBuilder sb) {

		// Sort mode 3 orders by price, with priced rows first. Every other mode orders by distance
		// from the current location. When no location is known, no ORDER BY is added and rows come
		// in database order.
		switch (PoiListUtils.sort) {

		case 3:
			sb.append(QUERY_ORDER_BY_PRICE_IN_EURO_ASC); // cheapest first
			break;

		default:

			currentLocation = LocationHelper.getCurrentLocation2(context);

			if (currentLocation != null) {
				// Orders by the squared equirectangular distance dLat² + dLon²·cos²(lat). At
				// latitude 60, cos² is 0.25, so a degree of longitude weighs a quarter as much as
				// a degree of latitude. No square root is needed because squaring does not change
				// the order.
				sb.append(" ORDER BY (((").append(currentLocation.latitude)
						.append(" - Lat) * (")
						.append(currentLocation.latitude)
						.append(" - Lat)) + ((")
						.append(currentLocation.longitude)
						.append(" - Lon) * (")
						.append(currentLocation.longitude)
						.append(" - Lon) * ")
						.append(Math.pow(
								Math.cos(Math.toRadians(currentLocation.latitude)),
								2)).append(")) ");
			}
			break;
		}
	}

	private static SerializableLocation currentLocation;
	

	/**
	 * The statement must return one number in the first column of its first row, such as SELECT
	 * COUNT(*) …. An SQLException, including SQLiteDoneException when no row comes back, is logged
	 * and gives 0.
	 */
	public static long getRowCountForQuery(SQLiteDatabase db, String query) {

		long count = 0;

		synchronized (db) {
			try {
				
				Log.e(LOG_TAG, "#### getRowCountForQuery; queryString: " + query);
				
				SQLiteStatement prog = db.compileStatement(query);
				try {
					count = prog.simpleQueryForLong();
				} finally {
					// Closed in finally so the compiled statement is released even when the query
					// fails.
					prog.close();
				}

			} catch (SQLException sqle) {
				Log.e(LOG_TAG, sqle.toString());
			}
		}
		return count;
	}


	/**
	 * Finds up to 100 POIs whose name, destination or region string contains the search text.
	 * Three CASE columns flag where it was found: replace(x, s, '') differs from x only when s
	 * occurs in x. For example, 'toscane' with search 'tosc' becomes 'ane', so inRegion is '1'.
	 */
	public static ArrayList<SearchResultItem> getResultItemsOnSearchStringForRegionCityAndPoi(Context context,	SQLiteDatabase poiDb, String searchString) {

		Cursor cursor = null;

		ArrayList<SearchResultItem> searchResults = new ArrayList<SearchResultItem>();
		// One item is created up front, and its getListItemFromCursor builds the entry added for
		// each row.
		SearchResultItem searchResult = new SearchResultItem();

		synchronized (poiDb) {
			try {
				String escapedSearchString = escapeQuotes(searchString);
				StringBuilder query = new StringBuilder("SELECT DISTINCT ID,prefix,name,lat,lon,city,region,country,countryCode,normalizedSearchString,normalizedDestSearchString,normalizedRegion, ");
				// An empty search string leaves every flag '0' and makes each LIKE pattern '%%',
				// so the first 100 rows with non-null values are returned.
				query.append(" case when replace(normalizedSearchString, '").append(escapedSearchString).append("', \"\") != normalizedSearchString then '1' else '0' end as 'inName', ");
				query.append(" case when replace(normalizedDestSearchString, '").append(escapedSearchString).append("', \"\") != normalizedDestSearchString then '1' else '0' end as 'inCity', ");
				query.append(" case when replace(normalizedRegion, '").append(escapedSearchString).append("', \"\") != normalizedRegion then '1' else '0' end as 'inRegion'  ");
				query.append("FROM POIs ");
				query.append(" WHERE (POIs.normalizedSearchString LIKE '%").append(escapedSearchString);
				query.append("%' OR POIs.normalizedDestSearchString LIKE '%").append(escapedSearchString);
				query.append("%' OR POIs.normalizedRegion LIKE '%").append(escapedSearchString).append("%') ");
				query.append(" LIMIT 100");

				Log.e(LOG_TAG, "#### getResultItemsOnSearchStringForRegionCityAndPoi 2; query: " + query);

				cursor = poiDb.rawQuery(query.toString(), null);

				if (MpwDBUtils.doesCursorHaveResults(cursor)) {
					while (!cursor.isAfterLast()) {
						searchResults.add((SearchResultItem) searchResult.getListItemFromCursor(context, cursor));
						cursor.moveToNext();
					}
				}

			} catch (SQLException sqle) {
				Log.e(LOG_TAG, sqle.toString());
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}
				
		return searchResults;
	}



	/**
	 * Holding filterLijstLock, empties the region selections, reloads the POI cache, makes the
	 * main filter result the full list and reruns the text search when a term is present.
	 */
	public static void resetFilters(Context context) {

		if (filterLijstLock == null) {
			filterLijstLock = new Object();
		}
		
		synchronized (DBM.filterLijstLock) {

			// FIRST CLEAR ALL AREA/PROVINCE FILTERS, BEFORE RELOADING ALL POIS
			if (selectedRegions != null) {
				String landModel;

				ArrayList<String> areasOrProvincesSelected;

				// LOOP THROUGH ALL COUNTRIES IN <LIST>
				for (Iterator<String> iter = selectedRegions.keySet().iterator(); iter.hasNext();) {

					// NEXT COUNTRY
					landModel = iter.next();

					// SELECT LIST OF AREAS/PROVINCES FOR CURRENT COUNTRY
					areasOrProvincesSelected = selectedRegions.get(landModel);

					if (areasOrProvincesSelected != null) {
						// CLEAR ALL SELECTED ITEMS
						areasOrProvincesSelected.clear();
					} else {
						areasOrProvincesSelected = new ArrayList<String>();
					}
				}
			}

			try {
				// A failure to load is ignored, leaving whatever getAllPoisForList assigned.
				poiListAll = getAllPoisForList(context);
			} catch (IOException e) {
			}

			filteredResultListMainFilter = poiListAll;

			// Rerun because getPoisNameCityOnStringMatch searches within
			// filteredResultListMainFilter, which now holds every POI.
			if (AnwbList.textSearchTerm != null && AnwbList.textSearchTerm.length() > 0) {
				filteredResultListCombined = getPoisNameCityOnStringMatch(context, AnwbList.textSearchTerm, AnwbList.currentSearchType);
			}

			zoomToBoundsOnMap = false;

		}
	}

	/**
	 * Method getPoisNameCityOnStringMatch.
	 * 
	 * @param searchString
	 *            String
	 * @param searchTypeInt
	 *            Integer
	 * @return ArrayList<Poi>
	 */
	public static ArrayList<Poi> getPoisNameCityOnStringMatch(Context context, String searchString, Integer searchTypeInt) {

		// Returns null for a null or blank search string. Otherwise it returns the shared result
		// list, which holds the matches found in the main filter result, or in all POIs when that
		// is null.
		ArrayList<Poi> poiList = null;
		if (searchString == null || searchString.length() == 0)
			return poiList;

		searchString = searchString.trim();

		if (searchString == null || searchString.length() == 0)
			return poiList;

		String poi_full_name_value = null;
		String city_value = null;
		// Lowercasing both the search string and the POI values makes the match case-insensitive.
		searchString = searchString.toLowerCase();

		// One variant is built per accent, and each replaces every occurrence of that vowel at
		// once. So "rome" gives "róme" and "romé" but never "rómé". The search string itself is
		// always the first variant.
		List<String> searchStringMaskList = new ArrayList<String>();
		searchStringMaskList.add(searchString);
		if (searchString.contains(LOWERCASE_O)) {
			// The first replacement in each group maps a vowel to itself and so repeats the
			// original string. "rome" yields 1 + 6 + 5 = 12 variants, and the check by id below
			// stops a POI from being added once for each variant that matches.
			searchStringMaskList.add(searchString.replace(LOWERCASE_O, "o"));
			searchStringMaskList.add(searchString.replace(LOWERCASE_O, "ó"));
			searchStringMaskList.add(searchString.replace(LOWERCASE_O, "ò"));
			searchStringMaskList.add(searchString.replace(LOWERCASE_O, "ô"));
			searchStringMaskList.add(searchString.replace(LOWERCASE_O, "ö"));
			searchStringMaskList.add(searchString.replace(LOWERCASE_O, "õ"));
		}
		if (searchString.contains(LOWERCASE_E)) {
			searchStringMaskList.add(searchString.replace(LOWERCASE_E, "e"));
			searchStringMaskList.add(searchString.replace(LOWERCASE_E, "é"));
			searchStringMaskList.add(searchString.replace(LOWERCASE_E, "è"));
			searchStringMaskList.add(searchString.replace(LOWERCASE_E, "ê"));
			searchStringMaskList.add(searchString.replace(LOWERCASE_E, "ë"));
		}
		if (searchString.contains(LOWERCASE_A)) {
			searchStringMaskList.add(searchString.replace(LOWERCASE_A, "a"));
			searchStringMaskList.add(searchString.replace(LOWERCASE_A, "á"));
			searchStringMaskList.add(searchString.replace(LOWERCASE_A, "à"));
			searchStringMaskList.add(searchString.replace(LOWERCASE_A, "â"));
			searchStringMaskList.add(searchString.replace(LOWERCASE_A, "ä"));
			searchStringMaskList.add(searchString.replace(LOWERCASE_A, "ã"));
			searchStringMaskList.add(searchString.replace(LOWERCASE_A, "å"));
		}
		if (searchString.contains(LOWERCASE_I)) {
			searchStringMaskList.add(searchString.replace(LOWERCASE_I, "i"));
			searchStringMaskList.add(searchString.replace(LOWERCASE_I, "í"));
			searchStringMaskList.add(searchString.replace(LOWERCASE_I, "ì"));
			searchStringMaskList.add(searchString.replace(LOWERCASE_I, "î"));
			searchStringMaskList.add(searchString.replace(LOWERCASE_I, "ï"));
		}

		if (poiListSearchResultsNameOrCity == null) {
			poiListSearchResultsNameOrCity = new ArrayList<Poi>();
		} else {
			poiListSearchResultsNameOrCity.clear();
		}

		try {
			poiListAll = getAllPoisForList(context);
		} catch (IOException e) {
		}

		// The search runs within the main filter result when one exists, and within all POIs
		// otherwise.
		if (filteredResultListMainFilter != null) {
			filteredResultListCombined = filteredResultListMainFilter;
		} else {
			filteredResultListCombined = poiListAll;
		}

		// On an empty base list the loop is skipped, filteredResultListCombined keeps that base
		// list, and the cleared result list is returned.
		int size = filteredResultListCombined.size();

		if (size != 0) {
			Poi poi;
			for (int i = 0; i < size; ++i) {
				poi = filteredResultListCombined.get(i);
				poi_full_name_value = null;
				city_value = null;

				// IF POI NAME

				String poi_name = poi.prefix != null ? (poi.prefix + " " + poi.name) : (poi.name);

				if (poi_name != null) {
					poi_full_name_value = poi_name.toLowerCase();
				}

				if (poi != null && poi.normalizedDestSearchString != null && poi.normalizedDestSearchString.length() != 0) {
					city_value = poi.normalizedDestSearchString.toLowerCase();
				}

				// A null searchTypeInt fails at unboxing. Search types other than the two cases
				// add nothing.
				switch (searchTypeInt.intValue()) {
				
				
				case SEARCH_BY_NAME:
					if (poi_full_name_value != null && poi_full_name_value.length() != 0) {

						for (String regEx : searchStringMaskList) {
							if (poi_full_name_value.contains(regEx)) {

								boolean poiAdded = false;

								int listsize = poiListSearchResultsNameOrCity.size();

								// A linear scan by id keeps each POI in the result at most once.
								for (int i2 = 0; i2 < listsize; i2++) {

									Poi tempPoi = poiListSearchResultsNameOrCity.get(i2);

									if (tempPoi.id == poi.id) {
										poiAdded = true;
										break;
									}
								}
								if (!poiAdded) {
									poiListSearchResultsNameOrCity.add(poi);
								}

							}
						}
					}
					break;

				case SEARCH_AROUND_CURRENT_LOCATION:

					if (city_value != null && city_value.length() != 0) {

						for (String regEx : searchStringMaskList) {

							if (city_value.contains(regEx)) {

								boolean poiAdded = false;
								int iLimit = poiListSearchResultsNameOrCity.size();

								for (int i2 = 0; i2 < iLimit; i2++) {

									Poi tempPoi = poiListSearchResultsNameOrCity.get(i2);

									if (tempPoi.id == poi.id) {
										poiAdded = true;
										break;
									}
								}
								if (!poiAdded) {
									poiListSearchResultsNameOrCity.add(poi);
								}

							}
						}
					}
					break;
				}
			}

			// After the scan, the combined list points at the same result instance that is
			// returned.
			filteredResultListCombined = poiListSearchResultsNameOrCity;
		}

		poiList = poiListSearchResultsNameOrCity;
		return poiList;

	}

	/**
	 * Method getCountryList.
	 * 
	 * @param context
	 *            Context
	 * 
	 * @return List<String>
	 */
	public static ArrayList<String> getCountryList(Context context) {
		// Returns the distinct country names in ascending order. SQLite sorts NULL first, so a row
		// without a country would put null at the head of the list.
		SQLiteDatabase poiDB;
		ArrayList<String> countryList;

		Cursor cursor = null;
		countryList = new ArrayList<String>();
		String query = null;

		poiDB = ContentDatabaseHelper.getInstance(context);

		try {
			synchronized (poiDB) {
				query = SQL_SELECT_DISTINCT_COUNTRIES_FROM_POIS;

				cursor = poiDB.rawQuery(query, null);
				if (MpwDBUtils.doesCursorHaveResults(cursor)) {
					do {
						String countryTemp = cursor.getString(0);
						countryList.add(countryTemp);

					} while (cursor.moveToNext());
				}
			}

		} catch (SQLException sqle) {
			Log.e(LOG_DB_ERROR, sqle.toString());
			sqle.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return countryList;
	}

	/**
	 * Loaded from the first caller's resources and shared by every InfoObject built afterwards.
	 */
	private static Drawable drawableIconInfo;

	/**
	 * Lists the distinct travel-info categories for a country, ordered by sortOrder. Null
	 * categories are skipped and the rest are trimmed.
	 */
	public static ArrayList<InfoObject> getLandenInfoCategoryLijst(Context context, String currentCountry) {
		SQLiteDatabase landenTipDB;
		Cursor cursor = null;
		String tempText;

		ArrayList<InfoObject> categoryList = new ArrayList<InfoObject>();

		
		if (drawableIconInfo == null) {
			drawableIconInfo = context.getResources().getDrawable(R.drawable.icon_info);
		}

		landenTipDB = ContentDatabaseHelper.getInstance(context);

		try {
			synchronized (landenTipDB) {		
				cursor = landenTipDB.rawQuery(
						"SELECT DISTINCT(category) FROM ReisInfo WHERE land='"
								+ escapeQuotes(currentCountry) + "' ORDER BY sortOrder ASC;",
						null);
	
				if (MpwDBUtils.doesCursorHaveResults(cursor)) {
					do {
						tempText = cursor.getString(0);
	
						if (tempText != null) {
	
							InfoObject infoObject = new InfoObject();
							infoObject.text = tempText.trim();
							infoObject.drawable = drawableIconInfo;
							categoryList.add(infoObject);
						}
					} while (cursor.moveToNext());
				}
			}

		} catch (SQLException sqle) {
			Log.e(LOG_DB_ERROR, sqle.toString());
			sqle.printStackTrace();
		} finally {

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

		}
		return categoryList;
	}

	/**
	 * Returns the body of the first row for the country and category, or null when there is none
	 * or the query fails.
	 */
	public static String getLandenInfoText(Context context, String currentCountry, String currentCategory) {
		SQLiteDatabase landenTipDB;
		Cursor cursor = null;
		String result = null;

		landenTipDB = ContentDatabaseHelper.getInstance(context);

		try {
			synchronized (landenTipDB) {
				cursor = landenTipDB.rawQuery("SELECT body FROM ReisInfo WHERE land='" + escapeQuotes(currentCountry) + "' AND category='" + escapeQuotes(currentCategory) + "';", null);
	
				if (MpwDBUtils.doesCursorHaveResults(cursor)) {
					result = cursor.getString(0);
				}
			}
		} catch (SQLException e) {
			Log.e(LOG_DB_ERROR, e.toString());
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Stored under the directory Utils.getSettingsDir returns.
	 */
	private static final String C_2013_1_FILTER_STATES_FILE = "/anwbk2014_filterStates.bin";
	private static Object filterStatesListLockObject;
	
	/**
	 * Writes the whole list with Java serialization, replacing the file. A null list writes
	 * nothing and returns true. It returns false when the directory is not writable or an
	 * IOException occurs. Every element must be Serializable.
	 */
	public static boolean saveFilterStateList(Context context, ArrayList<FilterState> filterStateListForSaving) {
		boolean saveSuccess = true;
		
		if (filterStateListForSaving != null) {
			try {
				File root = new File(Utils.getSettingsDir(context));
				if (root.canWrite()) {
					if (filterStatesListLockObject == null) {
						filterStatesListLockObject = new Object();
					}

					synchronized (filterStatesListLockObject) {

						File file = new File(root, C_2013_1_FILTER_STATES_FILE);
						OutputStream bos;
						ObjectOutput out;

						if (file.exists()) {
							file.delete();
						}

						file.createNewFile();

						bos = new BufferedOutputStream(new FileOutputStream(file));
						out = new ObjectOutputStream(bos);

						try {
							out.writeObject(filterStateListForSaving);
					
						} finally {
							// Closing the ObjectOutputStream flushes it and closes the buffered
							// and file streams it wraps.
							out.close();
						}
					}
				} else {
					Log.e(LOG_TAG, "ERROR: saveFilterStateList; CAN'T WRITE TO EXTERNAL STORAGE");
					saveSuccess = false;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				saveSuccess = false;
			} catch (IOException e) {
				e.printStackTrace();
				saveSuccess = false;
			}
		}
		return saveSuccess;
	}

	/**
	 * Rereads the list from the file first, so the duplicate-name check sees what is stored. A new
	 * name is stamped with the current date, appended and saved; a duplicate name returns false
	 * without saving.
	 */
	public static boolean addFilterState(Context context, FilterState fs) {
		getFilterStateList(context);

		boolean saveSuccess = false;
		
		if (isUniqueFilterState(context, fs)) {
			fs.creationDate = new Date();
								
			if (filterStatesListLockObject == null) {
				filterStatesListLockObject = new Object();
			}
			synchronized (filterStatesListLockObject) {
				filterStatesList.add(fs);
			}

			saveSuccess = saveFilterStateList(context, filterStatesList);
		} 
		return saveSuccess;
	}

	/**
	 * The list was just reread, so its entries are new objects from the file. Removal therefore
	 * depends on FilterState.equals, not on identity with fs.
	 */
	public static boolean removeFilterState(Context context, FilterState fs) {
		getFilterStateList(context);
		
		if (filterStatesListLockObject == null) {
			filterStatesListLockObject = new Object();
		}
		synchronized (filterStatesListLockObject) {
			filterStatesList.remove(fs);
		}
		
		return saveFilterStateList(context, filterStatesList);
	}

	/**
	 * Compares names with equals. The list is loaded only when it has never been loaded before.
	 */
	public static boolean isUniqueFilterState(Context context, FilterState fs) {
		if (filterStatesList == null) {
			getFilterStateList(context);
		}

		boolean isUnique = true;
		if (filterStatesListLockObject == null) {
			filterStatesListLockObject = new Object();
		}
		synchronized (filterStatesListLockObject) {
						
			for (FilterState filterState : filterStatesList) {
				if (filterState.name.equals(fs.name)) {
					isUnique = false;
					break;
				}
			}
		}
		return isUnique;
	}

	/**
	 * Removes every entry that has the same name as fs, appends fs at the end and saves. The save
	 * result is not returned.
	 */
	public static void overwriteFilterStateByName(Context context, String key, FilterState fs) {
		if (filterStatesList == null) {
			getFilterStateList(context);
		}

		if (filterStatesListLockObject == null) {
			filterStatesListLockObject = new Object();
		}
		synchronized (filterStatesListLockObject) {
			
			Iterator<FilterState> filterStateIterator = filterStatesList.iterator();
			FilterState filterState;
			while (filterStateIterator.hasNext()) {
				filterState = filterStateIterator.next();
		
				if (filterState.name.equals(fs.name)) {
					filterStateIterator.remove();
				}
			}

			// ADD FILTER_STATE AT THE END
			filterStatesList.add(fs);
		}
		
		saveFilterStateList(context, filterStatesList);
	}

	/**
	 * Rereads the file on each call, then makes sure the list is never null for callers.
	 */
	public static ArrayList<FilterState> getFilterStateList(Context context) {		
		getFilterStateListFromFile(context);
		
		if (filterStatesListLockObject == null) {
			filterStatesListLockObject = new Object();
		}
		synchronized (filterStatesListLockObject) {
			if (filterStatesList == null) {
				filterStatesList = new ArrayList<FilterState>();
			}
		}
		return filterStatesList;
	}

	private static String labelLoadLastFilter;

	/**
	 * Replaces the in-memory list with the file's contents when the file exists, then moves the
	 * entry named with the "use last filter" label to the front. For example, [A, Last, B] becomes
	 * [copy of Last, A, B]. If several entries carry that label, all are removed and only a copy
	 * of the last one is put back.
	 */
	public static void getFilterStateListFromFile(Context context) {
		File root = new File(Utils.getSettingsDir(context));
		InputStream istream;
		InputStream buffer;
		ObjectInput input;
		FilterState fsMostRecent = null;
		Iterator<FilterState> filterStateIterator;
		FilterState fs;
		

		if (filterStatesListLockObject == null) {
			filterStatesListLockObject = new Object();
		}
		
		synchronized (filterStatesListLockObject) {			

			if (root.canRead()) {
				try {
					if (root.exists()) {
						File file = new File(root + C_2013_1_FILTER_STATES_FILE);

						if (file.exists()) {
							istream = new FileInputStream(file);
							buffer = new BufferedInputStream(istream);
							try {
								input = new ObjectInputStream(buffer);
							} catch (IOException e) {
								// The header read failed, so only the raw file stream exists to be
								// closed before the exception is rethrown.
								istream.close();
								throw e;
							}

							try {
								// An unchecked cast: the file must hold an ArrayList of
								// FilterState.
								filterStatesList = (ArrayList<FilterState>) input.readObject();
								
							} finally {
								input.close();
								buffer.close();
								istream.close();
							}
						}
					}
				} catch (ClassNotFoundException ex) {
					Log.e(LOG_TAG, "Cannot perform input. Class not found.", ex);
				} catch (IOException ex) {
					Log.e(LOG_TAG, "Cannot perform input.", ex);
				}
			}

			if (labelLoadLastFilter == null) {
				labelLoadLastFilter = context.getResources().getString(R.string.filter_save_box_use_last_filter_1);
			}
			
			if (filterStatesList != null && filterStatesList.size() > 0) {
				// RETRIEVE THE MOST RECENT FILTERSTATE
				filterStateIterator = filterStatesList.iterator();
				while (filterStateIterator.hasNext()) {
					fs = filterStateIterator.next();

					if (fs.name.equals(labelLoadLastFilter)) {
						fsMostRecent = (FilterState) fs.clone();
						filterStateIterator.remove();
					}
				}


				if (fsMostRecent != null) {
					// The remaining entries are copied first, because clearing the list would
					// otherwise also empty the source of addAll below.
					ArrayList<FilterState> filterStatesListTemp = new ArrayList<FilterState>(filterStatesList);
					int index = 0;

					if (filterStatesList != null) {
						filterStatesList.clear();
					} else {
						filterStatesList = new ArrayList<FilterState>();
					}

					if (fsMostRecent != null) {
						// ADD MOST RECENT FILTERSTATE AS FIRST ITEM IN LIST
						filterStatesList.add(index, fsMostRecent);
						index++;
					}

					filterStatesList.addAll(filterStatesListTemp);
				}
			}
		}
	}

	/**
	 * Used by calculateLatLonDeltaForDistance to turn metres into degrees.
	 */
	private static final double EARTH_RADIUS = 6371000.0; // m
	private static final double _180D = 180.0; // Degree
	private static final double M_PI = 3.141592653; // PI;

	/**
	 * Counts only pending images.
	 */
	public static int getPendingItems(Context context) {
		int count = 0;

		count += getPendingImagesCount(context);

		return count;
	}

	/**
	 * Counts files ending in .jpg in the pending images directory; the check ignores case, so
	 * "IMG.JPG" counts.
	 */
	public static int getPendingImagesCount(Context context) {
		File pendingImagesDir = new File(Utils.getPendingImagesDir(context));


		File[] pendingImages = pendingImagesDir.listFiles(new FilenameFilter() {
			public boolean accept(File directory, String fileName) {
				return fileName.toLowerCase().endsWith(JPG);
			}
		});

		return pendingImages.length;

	}

	/**
	 * Uploads each pending .jpg and deletes it only after a successful upload. It returns false if
	 * any file failed or had a name that is not a POI id; those files stay for a later attempt.
	 * The listener is notified with null after every file, whatever the outcome.
	 */
	public static boolean sendPendingImages(Context context, MpwEventListener listener) {
		boolean result = true;

		File pendingImagesDir = new File(Utils.getPendingImagesDir(context));

		File[] pendingImages = pendingImagesDir.listFiles(new FilenameFilter() {
			public boolean accept(File directory, String fileName) {
				return fileName.toLowerCase().endsWith(JPG);
			}
		});

		for (File file: pendingImages) {
			// The file name starts with the POI id, followed by "-"
			String poiIdString = file.getName().split("-")[0];
			int poiId;
			try {
				// "1234-1.jpg" gives POI 1234. "photo.jpg" has no "-", so the whole name is
				// parsed, the parse throws, and the file is kept.
				poiId = Integer.parseInt(poiIdString);
				if (AnwbService.addImage(context, file, poiId)) {
					file.delete();
				} else {
					result = false;
				}

			} catch (Exception e) {
				Log.e(LOG_TAG, e.toString());
				result = false;
			}

			if (listener != null) {
						listener.onEvent(null);
			}
		}

		return result;
	}

    public static String currentImageFilename;
    protected static String sendStatus;

	public static String getFilePathByUri(Uri uri, Context mContext) {
		String result = "unknown";

		if (uri.getScheme().toString().compareTo("content") == 0) {
			Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
			try {
				if (MpwDBUtils.doesCursorHaveResults(cursor)) {
					// getColumnIndexOrThrow throws IllegalArgumentException when the column is
					// missing, and nothing here catches it.
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					result = Uri.parse(cursor.getString(column_index)).toString();
					
				}
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}

		} else if (uri.getScheme().compareTo("file") == 0) {
			result = uri.toString();
		} else {
			result = result + "_" + uri.toString();
		}

		return result;
	}

	/**
	 * Keeps the POIs strictly inside center ± span, so points exactly on an edge are left out.
	 * When the region, its center or its span is null, the previous filteredResultListCombined is
	 * returned unchanged and may be null.
	 */
	public static ArrayList<Poi> getListForDeltaDistance(Context context, String searchString, MKCoordinateRegion latLonDeltaForDistance) {
		if (latLonDeltaForDistance != null && latLonDeltaForDistance.center != null && latLonDeltaForDistance.span != null) {
			try {
				poiListAll = getAllPoisForList(context);
			} catch (IOException e1) { e1.printStackTrace();}

			ArrayList<Poi> tempList = new ArrayList<Poi>();

			Poi poi;

			double maxLat = latLonDeltaForDistance.center.lat + latLonDeltaForDistance.span.deltaLatitude;
			double maxLon = latLonDeltaForDistance.center.lon + latLonDeltaForDistance.span.deltaLongitude;
			double minLat = latLonDeltaForDistance.center.lat - latLonDeltaForDistance.span.deltaLatitude;
			double minLon = latLonDeltaForDistance.center.lon - latLonDeltaForDistance.span.deltaLongitude;

			for (Iterator<Poi> iter = poiListAll.iterator(); iter.hasNext();) {
				poi = iter.next();

				if (poi.lat < maxLat && poi.lon < maxLon && poi.lat > minLat && poi.lon > minLon) {
					tempList.add(poi);
				}
			}

			filteredResultListCombined = tempList;
		}

		return filteredResultListCombined;
	}

	
	/**
	 * Converts a distance in metres into half-widths in degrees: dLat = distance/R in radians,
	 * turned into degrees, and dLon is that divided by cos(lat). For 10000 m at latitude 60, dLat
	 * ≈ 0.0899° and dLon ≈ 0.180°.
	 */
	public static MKCoordinateRegion calculateLatLonDeltaForDistance(double distance, double lat, double lon) {

		MKCoordinateRegion reg = new MKCoordinateRegion();
		reg.center = new MPWLocation(lat, lon);
		reg.span = new MPWSpan((distance / EARTH_RADIUS) * _180D / M_PI,
				(distance / (Math.cos(M_PI * lat / _180D) * EARTH_RADIUS) * _180D / M_PI));

		return reg;
	}

	/**
	 * Method addRegionToQueryBuilder.
	 * 
	 * @param queryBuilder StringBuilder
	 * @param latitudeNorthEast double
	 * @param longitudeNorthEast double
	 * @param latitudeSouthWest double
	 * @param longitudeSouthWest double
	 * @param whereClauseUsed boolean
	 */
	public static void addRegionToQueryBuilder(StringBuilder queryBuilder,
			double latitudeNorthEast, double longitudeNorthEast,
			double latitudeSouthWest, double longitudeSouthWest,
			boolean whereClauseUsed) {
		
			// Appends strict bounds, so south-west (1, 2) and north-east (3, 4) give lat > 1 AND
			// lat < 3 AND lon > 2 AND lon < 4. No updated flag is returned, so callers must treat
			// WHERE as written afterwards.
			if (whereClauseUsed) {
				queryBuilder
						.append(" AND POIs.lat > ")
						.append(latitudeSouthWest)
						.append(" AND POIs.lat < ")
						.append(latitudeNorthEast)
						.append(" AND POIs.lon > ")
						.append(longitudeSouthWest)
						.append(" AND POIs.lon < ")
						.append(longitudeNorthEast);
			} else {
				queryBuilder
						.append(" WHERE POIs.lat > ")
						.append(latitudeSouthWest)
						.append(" AND POIs.lat < ")
						.append(latitudeNorthEast)
						.append(" AND POIs.lon > ")
						.append(longitudeSouthWest)
						.append(" AND POIs.lon < ")
						.append(longitudeNorthEast);
			}
			
	}

	/**
	 * Runs a complete query supplied by the caller. Each row goes to Poi.fromCursor, so the query
	 * should select the same columns as getAllPoisFromPoiTable. On SQLException the list comes
	 * back empty.
	 */
	public static ArrayList<Poi> getPoisBySearchQuery(Context context, SQLiteDatabase poiDb, String query) {
		Cursor cursor = null;

		ArrayList<Poi> pois = new ArrayList<Poi>();
		
		synchronized (poiDb) {		
			try {

				Log.e(LOG_TAG, query);
				
				cursor = poiDb.rawQuery(query.toString(), null);

				if (MpwDBUtils.doesCursorHaveResults(cursor)) {
					while (!cursor.isAfterLast()) {
						pois.add(Poi.fromCursor(cursor));
	
						cursor.moveToNext();
					}
				}
	
			} catch (SQLException sqle) {
				Log.e(LOG_DB_ERROR, sqle.toString());
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		return pois;
	}

	// Doubles single quotes so a value can be placed inside an SQL string literal
	private static String escapeQuotes(String value) {
		// O'Neil becomes O''Neil. A null value stays null, and a StringBuilder appends it as the
		// text "null", so a null country is compared with 'null'.
		return value != null ? value.replace("'", "''") : null;
	}
	
}
