package com.talsarel.BedAndBreakfast.ui;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.db.DBM;
import com.talsarel.BedAndBreakfast.db.model.MpwQuery;
import com.talsarel.BedAndBreakfast.list.PoiListUtils;
import com.talsarel.BedAndBreakfast.maps.PoiMap;
import com.talsarel.BedAndBreakfast.maps.PoiMap_16;
import com.talsarel.BedAndBreakfast.model.Poi;
import com.talsarel.BedAndBreakfast.uiparts.CampingsMenuFragmentActivity;
import com.talsarel.BedAndBreakfast.uiparts.ClearableEditTextListener;
import com.talsarel.BedAndBreakfast.utils.Utils;
import com.talsarel.framework.list.MPWListview;
import com.talsarel.framework.maps.LocationHelper;
import com.talsarel.framework.maps.model.MPWBounds;
import com.talsarel.framework.maps.model.SerializableLocation;
import com.talsarel.framework.misc.MpwEventListener;
import com.talsarel.framework.mpwmaps.ui.MpwMap;
import com.talsarel.framework.utils.MpwDialogs;

import java.util.ArrayList;

/**
 * Activity showing the POI list, together with a map with markers.
 */
public final class AnwbList extends CampingsMenuFragmentActivity implements ClearableEditTextListener {
	/**
	 * Class.toString() prefixes "class ", so the tag reads "class
	 * com.talsarel.BedAndBreakfast.ui.AnwbList".
	 */
	protected static final String LOG_TAG = AnwbList.class.toString();

	private boolean initial = true;
	private boolean recreateList;
	// Default state is LIST.
	public int currentViewType = 0;

	private Button clearFiltersButton;
	private FrameLayout layoutContentList;

	// Resources
	/** The main list of POIs */
	public MPWListview listView;
	private LinearLayout progress;

	/** The list with items of the currently viewed page */
	private ArrayList<Poi> currentlyViewedList;

	/** The map of this activity. */
	private MpwMap mapMpw;

	/** Will be needed for switching between maps and list. */
	public static Integer currentSearchType;

	/**
	 * Read once by buildList and cleared there after use.
	 */
	private boolean emptyGeoSearch; // For handling result of text search

	public static String textSearchTerm;

	/**
	 * These search states are static, so they are shared by all instances and outlive a single
	 * activity.
	 */
	public static boolean inCity;
	public static String inCityString;
	public static String inCityCountryCode;

	public static boolean inRegion;
	public static String inRegionString;
	public static String inRegionCountryCode;

	public static boolean inCamping;
	public static Poi inCampingPoi;
	/**
	 * 0 means no camping. resetBoundsCamping sets it back to 0.
	 */
	public static int inCampingId;
	public static SerializableLocation inCampingLocation;


	public static boolean inAroundLocation;
	// Either text (String) OR lat, lng (SerializableLocation) will have a value!!
	public static String inAroundLocationString;
	public static SerializableLocation inAroundLocationLatLng;

	// Bounds of 25 km around the (input) location, used for the results around that location
	public static MPWBounds boundsForResultsAroundLocation ;

	/** Specifies that this page shows the promotions list. */
	public static boolean isPromotionsList;

	private boolean listForDeltaDistance;

	protected View aroundCityResultsListItem;
	protected boolean noResultsShow;


	//#######################################################################################################
	//############### LIST SHOW SECTION #####################################################################
	//#######################################################################################################

	// XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX
	//									 BUILD LIST
	// XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX


	private final void buildList() {
		SQLiteDatabase poiDb = AnwbList.getPoiDb(this);

		// On first run, make sure a location helper exists when sorting needs it.
		if (initial) {
			initial = false;
			switch(PoiListUtils.sort){
			case 1:
				// The location helper is created once and shared through the static field.
				if(LocationHelper.locationHelper == null)
					LocationHelper.locationHelper = new LocationHelper(this);
				break;
			case 2:
				// With sort 2, initial goes back to true, so this block runs again on every build.
				initial = true;
				break;
			}
		}

		// currentSearchType is an Integer. Comparing it with 4 unboxes it, so it must be set
		// before buildList runs or this throws NullPointerException.
		if (currentSearchType != 4) {

			if (currentlyViewedList != null && (currentlyViewedList.size() > 0)) {
				if ( !listForDeltaDistance ) {
					if ( textSearchTerm != null && textSearchTerm.trim().length() > 0 && currentSearchType == 3 ) {
						Poi a_sl = new Poi();
						a_sl.isTextShowCampingsWithin50KM = true;
						a_sl.name = "Toon campings in een straal van 50 km rond de opgegeven locatie";
					}
				}
			} else {  // NO Results for search
				if (currentSearchType == 3) {
					if (emptyGeoSearch) {
						synchronized (poiDb) {
							Poi a_sl = new Poi();
							a_sl.isTextNoPoisFoundWithGeoLocating = true;
							a_sl.name = textSearchTerm;

							emptyGeoSearch = false;

							if ( currentlyViewedList != null && currentlyViewedList != null ) {
								currentlyViewedList.size();
							}
						}
					} else {
						final Poi a_sl = new Poi();
						a_sl.isTextNoPoisFoundForLocation = true;
						a_sl.name = textSearchTerm;
					}
				} else if (currentSearchType == 5) {
					Poi a_sl = new Poi();
					a_sl.isTextNoPoisFound = true;
					a_sl.name = "Er zijn geen campings gevonden.";
				} else if (currentSearchType == 6) {
					Poi a_sl = new Poi();
					a_sl.isTextNoPoisFound = true;
					a_sl.name = "Er zijn geen campings gevonden.";
				}
			}
		}

		if ( !listForDeltaDistance ) {
			if (textSearchTerm!= null && textSearchTerm.trim().length() > 0 && currentSearchType == 3) {
				Poi a_sl = new Poi();
				a_sl.isButtonAroundSearchLocation = true;
				a_sl.name = "Toon campings rond opgegeven locatie";
			}
		}

		// Views are looked up once and cached in fields.
		if ( layoutContentList == null ) {
			layoutContentList = (FrameLayout)findViewById(R.id.layout_content_top);
		}
		layoutContentList.setVisibility(View.VISIBLE);

		// Show and initialize clear filters button
		if ( clearFiltersButton == null ) {
			clearFiltersButton = (Button)findViewById(R.id.clearFiltersButton);
		}
		if ( DBM.filteredResult ) {
			clearFiltersButton.setVisibility(View.VISIBLE);
			// Enable clear filters button
			clearFiltersButton.setClickable(true);
			clearFiltersButton.setEnabled(true);
			// A new listener replaces the previous one on every build.
			clearFiltersButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clearFilters(v);
				}
			});
		} else {
			clearFiltersButton.setVisibility(View.GONE);
		}

		// Cleared only after both checks above have read it, so it affects a single build.
		listForDeltaDistance = false;

		// Hide loading message and controls
		if ( progress == null ) {
			progress = (LinearLayout)findViewById(R.id.progress);
		}
		progress.setVisibility(View.GONE);

		// Setup Listview
		if (currentViewType == 0) { // LIST
			listView.setVisibility(View.VISIBLE);

			// Add listener to list items
			listView.setOnItemClickListener(listViewItemListener);

		}
	}


	//#######################################################################################################
	//############### SEARCH SECTION ########################################################################
	//#######################################################################################################

	private final void getResultsAroundLocation(final String textListSearchTerm) {
		Log.e(LOG_TAG, "textListSearchTerm: " + textListSearchTerm);
		// Without an internet connection nothing happens and no message is shown.
		if (Utils.isInternetConnected(this)) {
			LocationHelper.getLocationForCity(textListSearchTerm, this, new MpwEventListener() {
				@Override
				public void onEvent(Object LocationWrapper) {
					final Location locationFromText = (Location) LocationWrapper;
					Log.e(LOG_TAG,"locationFromText: " + locationFromText);
					// A null location leaves all location state unchanged.
					if ( locationFromText != null) {
						double lat = locationFromText.getLatitude();
						double lon = locationFromText.getLongitude();

						// Radius = 25 km
						boundsForResultsAroundLocation = 
								new MPWBounds (LocationHelper.calculateLatLonDeltaForDistance(25000.0,lat,lon));

						Log.e(LOG_TAG, "#### getResultsAroundLocation: swLat: "+boundsForResultsAroundLocation.swLat+", neLat: " + boundsForResultsAroundLocation.neLat +
								", swLon: "+boundsForResultsAroundLocation.swLon+", neLon: " + boundsForResultsAroundLocation.neLon);

						// The flags and the list/map update are posted to the UI thread. The
						// bounds are computed before posting.
						runOnUiThread(new Runnable() {
							public void run() {
								// Text and coordinates are exclusive. Setting the text clears
								// inAroundLocationLatLng, and the coordinate variant clears the
								// text.
								AnwbList.inAroundLocation = true;
								AnwbList.inAroundLocationString = textListSearchTerm; // full text (city, country)
								inAroundLocationLatLng = null;

								// Reset the other location states
								resetBoundsRegion();
								resetBoundsCity();
								resetBoundsCamping();

								if ( inAroundLocation && boundsForResultsAroundLocation != null) {
									showResultsAroundLocation(boundsForResultsAroundLocation, true);
								}
							}
						});
					}
				};
			});
		}
	}

	/**
	 * location must not be null, because its fields are read immediately.
	 */
	private final void getResultsAroundLocation(final SerializableLocation location) {
		Log.e(LOG_TAG, "getResultsAroundLocation: " + location);
		// Radius = 25 km
		boundsForResultsAroundLocation = 
				new MPWBounds (LocationHelper.calculateLatLonDeltaForDistance(25000.0, location.latitude, location.longitude));

		Log.e(LOG_TAG, "#### getResultsAroundLocation: swLat: "+boundsForResultsAroundLocation.swLat+", neLat: " + boundsForResultsAroundLocation.neLat +
				", swLon: "+boundsForResultsAroundLocation.swLon+", neLon: " + boundsForResultsAroundLocation.neLon);

		// When this runs on the UI thread, as from a click, runOnUiThread runs the action at once.
		runOnUiThread(new Runnable() {
			public void run() {
				AnwbList.inAroundLocation = true;
				AnwbList.inAroundLocationString = null; // full text (city, country)
				inAroundLocationLatLng = location; // not text

				// Reset the other location states
				resetBoundsRegion();
				resetBoundsCity();
				resetBoundsCamping();

				if ( inAroundLocation && boundsForResultsAroundLocation != null) {
					showResultsAroundLocation(boundsForResultsAroundLocation, true);
				}
			}
		});
	}


	/** 
	 * Resets all location states (around location, region, city, camping).
	 * */
	private void resetLocationStateLocks() {
		resetBoundsAroundLocation();
		resetBoundsRegion();
		resetBoundsCity();
		resetBoundsCamping();
	}
	private void resetBoundsAroundLocation() {
		AnwbList.inAroundLocation = false;
		AnwbList.inAroundLocationString = null; // text
		AnwbList.boundsForResultsAroundLocation = null; // bounds
	}
	private void resetBoundsRegion() {
		AnwbList.inRegion = false;
		AnwbList.inRegionString = null; // text
		AnwbList.inRegionCountryCode = null; // text
	}
	private void resetBoundsCity() {
		AnwbList.inCity = false;
		AnwbList.inCityString = null; // text
	}
	private void resetBoundsCamping() {
		AnwbList.inCamping = false;
		AnwbList.inCampingPoi = null;
		AnwbList.inCampingId = 0;
		AnwbList.inCampingLocation = null;
	}

	private void showResultsAroundLocation(MPWBounds boundsForResultsAroundLocation, boolean doZoom) {
		Log.e(LOG_TAG, "#### showResultsAroundLocation: boundsForResultsAroundLocation: "+boundsForResultsAroundLocation+", doZoom: " + doZoom);
		// Argument order here is swLat, neLat, swLon, neLon. getDataForProjection below takes
		// neLat, neLon, swLat, swLon.
		showMapItemsInBoundsInList(boundsForResultsAroundLocation.swLat, boundsForResultsAroundLocation.neLat, boundsForResultsAroundLocation.swLon, boundsForResultsAroundLocation.neLon, false);
		showPoisWithinBoundsOnMap( boundsForResultsAroundLocation, doZoom);
	}

	private void showResultsForRegion(boolean doZoom) {
		Log.e(LOG_TAG, "#### showResultsForRegion: doZoom: " + doZoom);

		// Escape quotes of values used inside SQL string literals
		String regionValue = String.valueOf(inRegionString).replace("'", "''");
		String regionCountryCodeValue = String.valueOf(inRegionCountryCode).replace("'", "''");

		StringBuilder region_queryString = new StringBuilder();
		region_queryString.append("SELECT * FROM POIs ");

		//*************    FILTER    *****************
		boolean existingWhereClause = false;
		MpwQuery queryFilter = 
				DBM.addFilterQuery(this, false, AnwbList.isPromotionsList);
		// The filter reports whether it already opened a WHERE. An empty filter text resets this
		// to false, so the region test below starts the WHERE itself.
		existingWhereClause = queryFilter.whereClauseUsed;
		if (queryFilter.query != null && queryFilter.query.length() != 0) {
			region_queryString.append(queryFilter.query.toString());
		} else {
			existingWhereClause = false;
		}
		//************ END FILTER ********************

		if (existingWhereClause == false) {
			region_queryString.append(" WHERE POIs.normalizedRegion LIKE ").append("'%").append(regionValue).append("%'");
			region_queryString.append(" AND POIs.countryCode LIKE ").append("'%").append(regionCountryCodeValue).append("%'");
			region_queryString.append(" ");
		} else {
			region_queryString.append(" AND POIs.normalizedRegion LIKE ").append("'%").append(regionValue).append("%'");
			region_queryString.append(" AND POIs.countryCode LIKE ").append("'%").append(regionCountryCodeValue).append("%'");
			region_queryString.append(" ");
		}

		// ADD TOTAL SORT
		DBM.addQueryListSort(this, region_queryString);


		// Region and camping results recreate the list. City results keep an existing list and
		// only clear it.
		recreateList(); // Cleanup List
		listView.clearList(AnwbList.getPoiDb(this));
		Log.e(LOG_TAG, "#### showResultsForRegion; CLEARED LISTVIEW");
		// The header item is created once, but its click listener is set again on each call.
		if ( aroundCityResultsListItem == null ) {
			aroundCityResultsListItem = getAroundCityResultsListItem();
		}

		aroundCityResultsListItem.setOnClickListener(inDeBuurtOfPoiClickedListener());

		listView.setListProperties(this, getPoiDb(this), region_queryString.toString(), 50, poiBuilder, queryResultListener(), aroundCityResultsListItem);
		listView.setOnItemClickListener(listViewItemListener);

		//######################### MAP ###################
		StringBuilder region_queryString_MAP = new StringBuilder();
		region_queryString_MAP.append("SELECT * FROM POIs ");

		// In the map and count queries the WHERE is written first and the filter is always
		// requested with true after it. The list query instead passes false and checks
		// whereClauseUsed.
		region_queryString_MAP.append(" WHERE POIs.normalizedRegion LIKE ").append("'%").append(regionValue).append("%'");
		region_queryString_MAP.append(" AND POIs.countryCode LIKE ").append("'%").append(regionCountryCodeValue).append("%'");
		region_queryString_MAP.append(" ");

		//*************    FILTER   ********************
		MpwQuery queryFilterMAP = 
				DBM.addFilterQuery(this, true, AnwbList.isPromotionsList);
		region_queryString_MAP.append(queryFilterMAP.query.toString());
		//************ END FILTER ********************

		region_queryString_MAP.append(" ").append("ORDER BY POIs.poispread");

		runQueryAndZoomToResultsOnMap(mapMpw, region_queryString_MAP.toString(), false, null, doZoom);
		//######################### END MAP ###################


		StringBuilder query_countCampings = getCountQueryWithProducts();
		query_countCampings.append(" WHERE POIs.normalizedRegion LIKE ").append("'%").append(regionValue).append("%'");
		query_countCampings.append(" AND POIs.countryCode LIKE ").append("'%").append(regionCountryCodeValue).append("%'");
		query_countCampings.append(" ");
		MpwQuery queryFilterMAPCount = 
				DBM.addFilterQuery(this, true, AnwbList.isPromotionsList);
		// The count uses the same WHERE and filter as the map query.
		query_countCampings.append(queryFilterMAPCount.query);
		Log.e(LOG_TAG, "#### COUNT showResultsForRegion: " + query_countCampings);

		getListCampingTotalCount(getPoiDb(this), query_countCampings.toString());
	}

	private void showResultsForCity(boolean doZoom) {
		Log.e(LOG_TAG, "#### showResultsForCity: doZoom: " + doZoom);

		createListIfNull();
		listView.clearList(AnwbList.getPoiDb(this));
		Log.e(LOG_TAG, "#### showResultsForCity; CLEARED LISTVIEW");
		if ( aroundCityResultsListItem == null ) {
			aroundCityResultsListItem = getAroundCityResultsListItem();
		}
		aroundCityResultsListItem.setOnClickListener(inDeBuurtOfPoiClickedListener());

		enableGetAroundCityResultsButton(AnwbList.inCityString, null);

		// Escape quotes of values used inside SQL string literals
		String cityValue = String.valueOf(AnwbList.inCityString).replace("'", "''");
		String cityCountryCodeValue = String.valueOf(AnwbList.inCityCountryCode).replace("'", "''");

		// QUERY CITY STATEMENT
		StringBuilder city_queryString = new StringBuilder();
		city_queryString.append("SELECT ID,prefix,name,description,photoUrl,maxPhotos,videoUrl,lat,lon,poispread,").append("address,city,region,normalizedRegion,normalizedSearchString,normalizedDestSearchString,country,countryCode,priceInEuro,valuta").append(" FROM POIs ");
		// WHERE CLAUSE
		city_queryString.append(" WHERE POIs.normalizedDestSearchString = ").append("'").append(cityValue).append("'");
		city_queryString.append(" AND POIs.countryCode = ").append("'").append(cityCountryCodeValue).append("'");
		// One filter result is reused for the list, map and count queries, so all three filter
		// alike.
		MpwQuery queryFilter = 
				DBM.addFilterQuery(this, true, AnwbList.isPromotionsList);
		city_queryString.append(queryFilter.query.toString());

		// SORT FILTER
		DBM.addQueryListSort(this, city_queryString);

		// CITY RESULTS LIST
		listView.setListProperties(this, getPoiDb(this), city_queryString.toString(), 50, poiBuilder, queryResultListener(), aroundCityResultsListItem);
		listView.setOnItemClickListener(listViewItemListener);

		// MAP QUERY CITY STATEMENT
		StringBuilder city_queryString_MAP = new StringBuilder();
		city_queryString_MAP.append("SELECT ID,prefix,name,description,photoUrl,maxPhotos,videoUrl,lat,lon,poispread,").append("address,city,region,normalizedRegion,normalizedSearchString,normalizedDestSearchString,country,countryCode,priceInEuro,valuta").append(" FROM POIs ");
		// WHERE CLAUSE
		city_queryString_MAP.append(" WHERE POIs.normalizedDestSearchString = ").append("'").append(cityValue).append("'");
		city_queryString_MAP.append(" AND POIs.countryCode = ").append("'").append(cityCountryCodeValue).append("'");
		city_queryString_MAP.append(queryFilter.query.toString());

		city_queryString_MAP.append(" ").append("ORDER BY POIs.poispread");

		runQueryAndZoomToResultsOnMap(mapMpw, city_queryString_MAP.toString(), false, null, doZoom);


		StringBuilder query_countCampings = getCountQueryWithProducts();

		query_countCampings.append(" WHERE POIs.normalizedDestSearchString = ").append("'").append(cityValue).append("'");
		query_countCampings.append(" AND POIs.countryCode = ").append("'").append(cityCountryCodeValue).append("'");
		query_countCampings.append(queryFilter.query.toString());

		Log.e(LOG_TAG, "#### COUNT showResultsForCity: " + query_countCampings);

		getListCampingTotalCount(getPoiDb(this), query_countCampings.toString()  );

	}

	public void showResultsForCamping(boolean doZoom) {
		Log.e(LOG_TAG, "#### showResultsForCamping: doZoom: " + doZoom);

		hideAutosuggestList();

		StringBuilder campingQuery = new StringBuilder();
		campingQuery.append("SELECT ID,prefix,name,description,photoUrl,maxPhotos,videoUrl,lat,lon,poispread,").append("address,city,region,normalizedRegion,normalizedSearchString,normalizedDestSearchString,country,countryCode,priceInEuro,valuta").append(" FROM POIs ");
		// WHERE CAMPING BASED QUERY
		campingQuery.append("WHERE POIs.ID=").append(AnwbList.inCampingId);
		MpwQuery queryFilter = 
				DBM.addFilterQuery(this, true, AnwbList.isPromotionsList);
		campingQuery.append(queryFilter.query.toString());

		// Total SORT
		DBM.addQueryListSort(this, campingQuery);

		recreateList(); // Cleanup List


		if ( aroundCityResultsListItem == null ) {
			aroundCityResultsListItem = getAroundCityResultsListItem();
		}
		aroundCityResultsListItem.setOnClickListener(inDeBuurtOfPoiClickedListener());
		listView.setListProperties(this,AnwbList.getPoiDb(this), campingQuery.toString(), 50, poiBuilder, queryResultListener(), aroundCityResultsListItem);
		listView.setOnItemClickListener(listViewItemListener);

		//######################### MAP ###################
		// Reuse query from camping List
		StringBuilder queryForCampingOnMap = campingQuery;
		runQueryAndZoomToResultsOnMap(mapMpw, queryForCampingOnMap.toString(), false, null, doZoom);
		//######################### END MAP ###################
	}


	//#######################################################################################################
	//############### LISTENER SECTION ##################################################################
	//#######################################################################################################

	private View.OnClickListener inDeBuurtOfPoiClickedListener(){
		return new View.OnClickListener() {
			public void onClick(View v) {
				onAroundCityClicked(v);
			}
		};
	}

	public void onAroundCityClicked(View v) {
		Log.e(LOG_TAG, "#### CLICKED: aroundCityResultsListItem; inCampingPoi: " + inCampingPoi);
		if (inCampingPoi != null) {
			// Only strictly positive lat and lon count as a position. Zero or negative values fall
			// back to the city text search, and with no city either nothing happens.
			if (inCampingPoi.lat > 0 && inCampingPoi.lon > 0) {
				Log.e(LOG_TAG, "#### CLICKED: aroundCityResultsListItem LOCATION: lat: " + inCampingPoi.lat +", lon: " + inCampingPoi.lon);
				getResultsAroundLocation(new SerializableLocation(inCampingPoi.lat, inCampingPoi.lon)); // Location for radius search
			} else if (inCampingPoi.city != null && inCampingPoi.city.length() > 0) {
				// Builds "city,country" with no space. A null country is concatenated as the text
				// "null".
				getResultsAroundLocation(new String(inCampingPoi.city + "," + inCampingPoi.country )); // Text for radius search
			}
		} else { 
			Log.e(LOG_TAG, "#### CLICKED: aroundCityResultsListItem EMPTY");
		}

	}

	private void showPoisWithinBoundsOnMap(final MPWBounds bounds, final boolean doZoom) {
		new AsyncTask<Void, Void, ArrayList<Poi>>() {
			@Override 
			protected ArrayList<Poi> doInBackground(Void... params) {

				// PoiMap_16 takes one extra argument, passed as null. Which of the two runs
				// depends on isQueryCancellationSupported().
				return ( isQueryCancellationSupported()) 
					? PoiMap_16.getDataForProjection(mapMpw,AnwbList.this, AnwbList.getPoiDb(AnwbList.this), bounds.neLat, bounds.neLon, bounds.swLat, bounds.swLon, null, null, isPromotionsList)
					: PoiMap.getDataForProjection(mapMpw,AnwbList.this, AnwbList.getPoiDb(AnwbList.this), bounds.neLat, bounds.neLon, bounds.swLat, bounds.swLon, null, isPromotionsList);
			}

			@Override 
			protected void onPostExecute(ArrayList<Poi> poiMarkers) {
				if (poiMarkers != null) {
					Log.e(LOG_TAG, "#### getResultsAroundLocation: poiMarkers: "+ poiMarkers.size());
				} else {
					Log.e(LOG_TAG, "#### getResultsAroundLocation: poiMarkers = NULL");
				}

				// Null and empty results both count as no results.
				if (poiMarkers != null && poiMarkers.size() > 0) {
					zoomToPois(mapMpw, poiMarkers, doZoom);
				} else { // No results for field, filter etc.
					Log.e(LOG_TAG, "#### getResultsAroundLocation: showNoResultsForFilter;");
					showNoResultsForFilter();
				}
				// The map progress is hidden in both branches.
				hideMapProgress(mapMpw);

				// Connection state 2: limit scrolling and zoom levels to the selected offline map
				if ( ( mapMpw != null )
						&& ( MpwMap.currentConnectionState == 2 )
						&& ( mapMpw.getSelectedOfflineMap() != null )) {
					mapMpw.mapOffline.setScrollableAreaLimitForMap(mapMpw.getSelectedOfflineMap());
					mapMpw.mapOffline.setMinMaxZoomLevelsFromOfflineMapInfo(mapMpw.getSelectedOfflineMap(),6,13);
				}

			}  

		}.execute();
	}


	/**
	 * Shows that no results were found for the current filter.
	 */
	private void showNoResultsForFilter() {
		Log.e(LOG_TAG, "###### showNoResultsForFilter; currentViewType: " + currentViewType);

		// The count is set to 0 in every view type. The dialog below only appears in map view (1).
		showNumberOfResults(0);

		if ( currentViewType != 1 ) return; // 1 is MAP 

		// After the first dialog, later calls return here until noResultsShow is set back to
		// false.
		if ( noResultsShow ) return;
		MpwDialogs.Message(this, R.string.search_warning_filter_no_result_message, R.string.search_warning_filter_no_result_title, null);

		noResultsShow = true;

		// Only clear if mapMpw is initialized
		if ( mapMpw != null ) {
			mapMpw.clear();
		}
	}

}
