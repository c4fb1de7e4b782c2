package com.talsarel.BedAndBreakfast.ui;
import android.content.BroadcastReceiver;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.model.LatLngBounds;
import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.adapter.AutosuggestAdapter;
import com.talsarel.BedAndBreakfast.db.DBM;
import com.talsarel.BedAndBreakfast.db.model.MpwQuery;
import com.talsarel.BedAndBreakfast.model.Poi;
import com.talsarel.BedAndBreakfast.model.SearchResultItem;
import com.talsarel.BedAndBreakfast.uiparts.CampingsMenuFragmentActivity;
import com.talsarel.BedAndBreakfast.uiparts.ClearableEditText;
import com.talsarel.BedAndBreakfast.uiparts.ClearableEditTextListener;
import com.talsarel.BedAndBreakfast.utils.Utils;
import com.talsarel.framework.list.MPWListview;
import com.talsarel.framework.maps.LocationHelper;
import com.talsarel.framework.maps.model.MPWBounds;
import com.talsarel.framework.maps.model.SerializableLocation;
import com.talsarel.framework.mpwmaps.ui.MpwMap;

import java.util.ArrayList;
import java.util.HashMap;

import org.osmdroid.util.BoundingBoxE6;

/**
 * Shows POIs either as a list (currentViewType 0) or on a map (1). The search context lives in
 * static fields that all instances share.
 */
public final class AnwbList extends CampingsMenuFragmentActivity implements ClearableEditTextListener {

	public MPWListview listView;
	public static String textSearchTerm;
	public static StringBuilder topSelectedBuilder = null;
	protected LinearLayout listViewLayout;
	protected TextView meldingAfstandHemelsbreed;
	private FrameLayout layoutContentList;
	protected LinearLayout map_products_no_position;
	private TextView filterBar;
	private RelativeLayout activityRootView;
	//
	private boolean recreateList;
	//
	private View middle_topbar_filter_layout;
	private Button sortButton;
	private Button switchViewButton;
	private Button currentLocationButton;
	private Button button_map_sat;
	// 
	public static boolean initOfflineMap;
	public static boolean reloadData;
	public static boolean resetData;
	public static boolean doFilter;
	//
	public static boolean inRegion;
	public static String inRegionString;

	public static boolean inCity;
	public static String inCityString;

	public static boolean inCamping;
	public static SerializableLocation inCampingLocation;

	public static boolean inAroundLocation;
	public static MPWBounds boundsForResultsAroundLocation;

	public static boolean isPromotionsList = false;
	//
	protected static final String LOG_TAG = AnwbList.class.toString();
	private StringBuilder sb =  new StringBuilder();
	//
	protected static SerializableLocation currentLocation;
	private SearchResultItem currentSearchObject;
	protected AutosuggestAdapter autosuggestAdapter;
	private ArrayList<SearchResultItem> searchMatches;
	//
	public static int currentMapDisplayStatus;
	private HashMap<String, Poi> mapPois = new HashMap<String, Poi>();
	//
	public int currentViewType = 0; // 0 = list, 1 = map
	//
	protected Poi clickedPoi;
	// top
	private Button button_home;
	private ClearableEditText searchBar;
	private LinearLayout layoutAutosuggestList;
	//
	private LinearLayout progress;
	// 
	private MpwMap mapMpw;
	public static Integer currentSearchType;
	//
	private BroadcastReceiver mFencingReciever;
	long start;
	/////////////////////// methods  //////////////////////
	private ArrayList<Poi> currentlyViewedList;
	////////////////////////// DO FILTER  //////////////////////////////
	private void doFilterAction() {
		listView.clearList(getPoiDb(this));
		// Disable change listeners of the top search bar while clearing it
		searchBar.changeListenersDisabled = true;	
		searchBar.edit_text.setText("");
		searchBar.changeListenersDisabled = false;
		//
		registerReceiver();
		//
		Log.e(LOG_TAG, "#### doFilterAction; currentViewType: "+currentViewType+", inAroundLocation: "+inAroundLocation+", inRegion: "+inRegion+", inCity: "+inCity +", inCamping: "+inCamping +", isPromotionsList: "+isPromotionsList);
		// The first context whose flag is set and whose value is non-null wins, in this order:
		// around location, region, city, camping. A flag set with a null value falls through to
		// the plain filtered query.
		if (inAroundLocation && boundsForResultsAroundLocation != null) {
			showResultsAroundLocation(boundsForResultsAroundLocation, false);
		} else if (inRegion && inRegionString != null) {
			showResultsForRegion(false);
		} else if (inCity && inCityString != null) {
			showResultsForCity(false);
		} else if (inCamping && inCampingLocation != null) {
			showResultsForCamping(false);
		} else {
			//
			hideAutosuggestList();
			//
			StringBuilder queryBuilder = new StringBuilder("SELECT ID,prefix,name,description,photoUrl,maxPhotos,videoUrl,lat,lon,poispread,address,city,region,normalizedRegion,normalizedSearchString,normalizedDestSearchString,country,countryCode,priceInEuro,valuta FROM POIs ");
			MpwQuery addFilterQuery = DBM.addFilterQuery(this, false, isPromotionsList);
			queryBuilder.append(addFilterQuery.query.toString());
			//
			DBM.addQueryListSort(this, queryBuilder);
			//
			Log.e(LOG_TAG, "############# doFilterAction; currentViewType: "+this.currentViewType+" resetData: "+resetData+", reloadData: "+reloadData+", doFilter: "+doFilter+", initOfflineMap: "+initOfflineMap+", isPromotionsList: "+isPromotionsList);
			// LIST
			if (this.currentViewType == 0) {
				listView.clearList(getPoiDb(this));
				createListIfNull();
				SQLiteDatabase poiDb = getPoiDb(this);
				listView.clearList(poiDb);
				Log.e(LOG_TAG, "#### doFilterAction; CLEARED LISTVIEW");
				//
				hideAroundSearchAroundCityItem();
				//
				listView.setListProperties(this, poiDb, queryBuilder.toString(), 50, poiBuilder, queryResultListener(), null);
				listView.setOnItemClickListener(listViewItemListener);
				//
				// COUNT QUERY
				MpwQuery addFilterCountQuery = DBM.addFilterQuery(this, false, isPromotionsList);
				String filterCountQuery = addFilterCountQuery.query.toString();
				Log.e(LOG_TAG, "#### COUNT doFilterAction: " + addFilterCountQuery.query);
				//
				getListCampingTotalCount(getPoiDb(this), ("SELECT COUNT(POIs.ID) FROM POIs "+filterCountQuery));
				//
				///// START MAP
				StringBuilder queryBuilderMap = new StringBuilder("SELECT ID,prefix,name,description,photoUrl,maxPhotos,videoUrl,lat,lon,poispread,address,city,region,normalizedRegion,normalizedSearchString,normalizedDestSearchString,country,countryCode,priceInEuro,valuta FROM POIs ");
				MpwQuery addFilterQueryMap = DBM.addFilterQuery(this, false, isPromotionsList);
				queryBuilderMap.append(addFilterQueryMap.query.toString());
				showPoiList();
				if (mapMpw != null) {
					mapMpw.showProgress();
					// The map query is ordered by poispread, independently of the sort chosen for
					// the list.
					runQueryAndZoomToResultsOnMap(
							mapMpw, (queryBuilderMap.toString()+" ORDER BY POIs.poispread"), false, null, true);
				}
				if (layoutContentList == null) layoutContentList = (FrameLayout) findViewById(R.id.layoutContentList);
				layoutContentList.setVisibility(View.VISIBLE);
				// refreshList is posted so it runs on a later pass of the UI loop, after the
				// visibility change above has been processed.
				layoutContentList.post(new Runnable() {
					@Override
					public void run() {
						listView.refreshList();					
					}
				});
				layoutContentList.invalidate();
			} 
			// ONLY ZOOM IN ON MAP
			else {
				StringBuilder queryBuilderMap = new StringBuilder("SELECT ID,prefix,name,description,photoUrl,maxPhotos,videoUrl,lat,lon,poispread,address,city,region,normalizedRegion,normalizedSearchString,normalizedDestSearchString,country,countryCode,priceInEuro,valuta FROM POIs ");
				MpwQuery addFilterQueryMap = DBM.addFilterQuery(this, false, isPromotionsList);
				queryBuilderMap.append(addFilterQueryMap.query);
				mapMpw.showProgress();
				runQueryAndZoomToResultsOnMap(
						mapMpw, (queryBuilderMap.toString()+" ORDER BY POIs.poispread"), false, null, true);
			}
		}
		// Runs for every branch above, including the context-specific ones.
		checkClearFilterVisibility();
	}
	// 
	private void showFilterSelection(){
		if (filterBar == null) filterBar = (TextView) findViewById(R.id.filterBar);
		// A null builder is treated the same as an empty one: the placeholder text is shown and
		// the clear button is hidden.
		if (topSelectedBuilder != null && topSelectedBuilder.length() > 0) {
			filterBar.setText(topSelectedBuilder.toString());
			findViewById(R.id.clearFiltersButton).setVisibility(View.VISIBLE);
		} else {
			filterBar.setText(R.string.search_filter_no_settings);
			findViewById(R.id.clearFiltersButton).setVisibility(View.INVISIBLE);
		}
	}
	//
	private void clearData() {
		// Clears per-instance results and the shared current location only. The static context
		// flags such as inRegion, inCity and inCamping are left unchanged.
		listView.clearList(getPoiDb(this));
		currentlyViewedList = null;
		currentLocation = null;		
		searchMatches = null;
		autosuggestAdapter = null;
		currentSearchObject = null;
		// mapPois is never left null, so later lookups can use it directly.
		if (mapPois == null) mapPois = new HashMap<String, Poi>();
		else mapPois.clear();
		clickedPoi = null;
	}
	//
	@Override
	protected void onPause() {
		if (mapMpw != null) {
			// Dropping the offline tile cache on pause releases tile memory while the activity is
			// in the background.
			if (mapMpw.mapOffline != null && mapMpw.mapOffline.getTileProvider() != null) {
				mapMpw.mapOffline.getTileProvider().clearTileCache();
				System.gc();
			}
			mapMpw.hideProgress();
		}
		if (mConnReceiver != null) {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered, and that case is ignored here.
			try {unregisterReceiver(mConnReceiver);} 
			catch (IllegalArgumentException e) {}
		}
		//
		Utils.unregisterFencingReceiver(this, mFencingReciever);
		// Cleared so a later registration does not reuse a receiver that was already unregistered.
		mFencingReciever = null;
		//
		if (searchBar == null) searchBar = (ClearableEditText) findViewById(R.id.searchBar);
		// The search text is kept in a static field so it outlives this instance. It is read
		// before super.onPause.
		textSearchTerm = searchBar.edit_text.getText().toString();
		super.onPause();
	}
	///////////////////////////////////// METHODS FOR SHOWING LIST/MAP //////////////////////////////
	private final void setViewType() {
		// Defaults the search type to 0 so the comparison with 4 further down never unboxes a null
		// Integer.
		if (currentSearchType == null) currentSearchType = 0;
		//################// RESTORE LIST VIEW ################//
		if (currentViewType == 1) { // MAP VIEW
			Log.e(LOG_TAG, "#### CURRENT VIEWTYPE = MAP");
			showMapView();
		} else { // LIST VIEW
			Log.e(LOG_TAG, "#### CURRENT VIEWTYPE = LIST");
			showListViewAndGetListContent();
		}
	}
	private void showListViewAndGetListContent() {
		// Programmatic changes to the search bar during the restore must not fire its listeners.
		// showListView, called below, sets the flag back to false on its own exit, so from that
		// call onward the listeners are active again.
		if (searchBar != null) searchBar.changeListenersDisabled = true;
		createListIfNull();
		menu.setTouchModeAbove(1);
		if (meldingAfstandHemelsbreed == null) meldingAfstandHemelsbreed = (TextView) findViewById(R.id.meldingAfstandHemelsbreed);
		meldingAfstandHemelsbreed.setVisibility(View.VISIBLE);
		if (activityRootView == null) activityRootView = (RelativeLayout) findViewById(R.id.layoutMainZoeken);
		activityRootView.setBackgroundResource(R.color.color_white);
		if (sortButton == null) sortButton = (Button) findViewById(R.id.sortButton);
		sortButton.setVisibility(View.VISIBLE);
		if (button_map_sat == null) button_map_sat = (Button) findViewById(R.id.button_map_sat);
		button_map_sat.setVisibility(View.GONE);
		if (progress == null) progress = (LinearLayout) findViewById(R.id.progress);
		showListView();
		listView.setVisibility(View.VISIBLE);
		if (listViewLayout == null) listViewLayout = (LinearLayout) findViewById(R.id.listView);
		listViewLayout.setVisibility(View.VISIBLE);
		if (layoutContentList == null) layoutContentList = (FrameLayout) findViewById(R.id.layoutContentList);
		layoutContentList.setVisibility(View.VISIBLE);
		switchViewButton.setBackgroundResource(R.drawable.icon_offlinemaps);
		sortButton.setClickable(true);
		sortButton.getBackground().setAlpha(255);
		sortButton.setVisibility(View.VISIBLE);
		sortButton.bringToFront();
		
		currentLocationButton.setVisibility(View.INVISIBLE);
		if (button_home == null) button_home = (Button) findViewById(R.id.button_home);
		// SHOW PREVIOUS LIST CONTENT if there is any
		if (currentSearchType != 4) {
			searchBar.edit_text.setFocusable(true);
			searchBar.edit_text.setFocusableInTouchMode(true);
		}
		// Uses the same context order as doFilterAction, then falls back to the visible map area
		// (status 6), and only then to a fresh list.
		if (inAroundLocation && boundsForResultsAroundLocation != null) {
			showResultsAroundLocation(boundsForResultsAroundLocation, false);
		} else if (inRegion && inRegionString != null) {
			showResultsForRegion(false);
		} else if (inCity && inCityString != null) {
			showResultsForCity(false);
		} else if (inCamping && inCampingLocation != null) {
			showResultsForCamping(false);
		} else if (AnwbList.currentMapDisplayStatus == 6) { // visible map projection
			showCurrentVisibleMapPoisInList(mapMpw);
		} 
		else { // no previous list content
			initList();
		}
		FlurryAgent.logEvent("campingszoeken_lijst");
		setBackgroundWhite();
		if (searchBar != null) searchBar.changeListenersDisabled = false;
	}
	private void showCurrentVisibleMapPoisInList(MpwMap map) {
		showListLoadingProgress();
		// The location is fetched only when none is cached, and it is reused afterwards.
		if (currentLocation == null) currentLocation = LocationHelper.getCurrentLocation2(this);
		Log.e(LOG_TAG, "START add Pois for current Map projection");
		// The shared builder is reset rather than reallocated.
		if (sb == null) sb = new StringBuilder();
		else sb.setLength(0);
		//
		double swLat = 0.0;
		double neLat = 0.0;
		double swLon = 0.0;
		double neLon = 0.0;
		// For a connection state other than 1 or 2 the coordinates stay 0.0, and the call at the
		// end then runs without a bounds clause.
		if (MpwMap.currentConnectionState == 1) { // online (Google map)
			LatLngBounds bounds = mapMpw.mapOnline.getProjection().getVisibleRegion().latLngBounds;
			swLat = bounds.southwest.latitude;
			neLat = bounds.northeast.latitude;
			swLon = bounds.southwest.longitude;
			neLon = bounds.northeast.longitude;
			//
			showMapItemsInBoundsInList(swLat, neLat, swLon, neLon, false);
		}
		else if (MpwMap.currentConnectionState == 2) { // offline map
			// Without an offline map there are no bounds to read, so the progress indicator is
			// hidden and the list is left as it is.
			if (mapMpw == null || mapMpw.mapOffline == null) {
				if (mapMpw != null) mapMpw.hideProgress();
				return;
			}
			BoundingBoxE6 boundingBox = mapMpw.mapOffline.getProjection().getBoundingBox();
			// Offline bounding box values are microdegrees, so dividing by 1E6 gives degrees, e.g.
			// 52370216 becomes 52.370216.
			swLat = (boundingBox.getLatSouthE6()/1E6);
			neLat = (boundingBox.getLatNorthE6()/1E6);
			swLon = (boundingBox.getLonWestE6()/1E6); 
			neLon = (boundingBox.getLonEastE6()/1E6);
		}
		showMapItemsInBoundsInList(swLat, neLat, swLon, neLon, false);
	}
	/////////////////////////////
	private void showMapItemsInBoundsInList(double swLat, double neLat, double swLon, double neLon, final boolean showAroundCityButton) {
		final StringBuilder queryBuilder = new StringBuilder("SELECT ID,prefix,name,description,photoUrl,maxPhotos,videoUrl,lat,lon,poispread,address,city,region,normalizedRegion,normalizedSearchString,normalizedDestSearchString,country,countryCode,priceInEuro,valuta FROM POIs ");
		MpwQuery addFilterQuery;
		//
		if (neLat != 0.0 && neLon != 0.0 && swLat != 0.0 && swLon != 0.0) {
			DBM.addRegionToQueryBuilder(queryBuilder, neLat, neLon, swLat, swLon, false);
			addFilterQuery = DBM.addFilterQuery(this, true, isPromotionsList);
			queryBuilder.append(addFilterQuery.query.toString());
		} else {
			addFilterQuery = DBM.addFilterQuery(this, false, isPromotionsList);
			queryBuilder.append(addFilterQuery.query.toString());
		}
		DBM.addQueryListSort(this, queryBuilder);
		//		
		final SQLiteDatabase poiDb = getPoiDb(this);
		// LIST
		if (currentViewType == 0) {
			if (listView != null) {
				listView.clearList(poiDb);
				Log.e(LOG_TAG, "#### showMapItemsInBoundsInList; CLEARED LISTVIEW");
			}
			createListIfNull();
			recreateList();
			hideAroundSearchAroundCityItem();
			// The list query is applied 200 ms after recreateList. queryBuilder and poiDb are
			// final so the Runnable can capture them.
			listView.postDelayed(new Runnable() {					
				@Override
				public void run() {
					Log.e(LOG_TAG, "###### showMapItemsInBoundsInList: query: "+queryBuilder.toString());
					listView.setListProperties(AnwbList.this, poiDb, queryBuilder.toString(), 50, poiBuilder, queryResultListener(), null);
				}
			}, 200);
		}
		//
		StringBuilder countBuilder = new StringBuilder("SELECT COUNT(POIs.ID) FROM POIs ");
		// The count query is built separately from the list query and carries no sort clause.
		addFilterQuery = DBM.addFilterQuery(this, true, isPromotionsList);
		//
		if (neLat != 0.0 && neLon != 0.0 && swLat != 0.0 && swLon != 0.0) {
			DBM.addRegionToQueryBuilder(countBuilder, neLat, neLon, swLat, swLon, false);
			countBuilder.append(addFilterQuery.query.toString());
		} else {
			countBuilder.append(addFilterQuery.query.toString());
		}
		showListView();
		hideListLoadingProgress();
		Log.e(LOG_TAG, "#### COUNT showMapItemsInBoundsInList: "+countBuilder);
		getListCampingTotalCount(poiDb, countBuilder.toString());
	}
	///////////////////////////////////////////
	private void showListView() {
		Log.e(LOG_TAG, "###### START showListView; currentViewType: "+currentViewType);
		// Does nothing unless currentViewType is 0, so callers must switch the view type before
		// calling this.
		if (currentViewType != 0) {
			Log.e(LOG_TAG, "###### ERROR showListView; TYPE IS NOT LIST");
			return;
		}
		if (searchBar != null) searchBar.changeListenersDisabled = true;
		if (layoutAutosuggestList == null) layoutAutosuggestList = (LinearLayout) findViewById(R.id.layoutAutosuggestList);
		layoutAutosuggestList.setVisibility(LinearLayout.GONE);
		//
		if (filterBar == null) filterBar = (TextView) findViewById(R.id.filterBar);
		filterBar.setVisibility(View.VISIBLE);
		if (middle_topbar_filter_layout == null) middle_topbar_filter_layout = (TextView) findViewById(R.id.middle_topbar_filter_layout);
		middle_topbar_filter_layout.setVisibility(View.VISIBLE);
		switchViewButton.setBackgroundResource(R.drawable.icon_offlinemaps);
		if (sortButton == null) sortButton = (Button) findViewById(R.id.sortButton);
		sortButton.setBackgroundResource(R.drawable.list_button_sort);
		sortButton.setEnabled(true);
		//
		if (currentLocationButton == null) currentLocationButton = (Button) findViewById(R.id.currentLocationButton);
		currentLocationButton.setEnabled(true);
		currentLocationButton.setVisibility(View.INVISIBLE);
		//	
		if (sortButton == null) sortButton = (Button) findViewById(R.id.sortButton);
		sortButton.setBackgroundResource(R.drawable.list_button_sort);
		sortButton.setEnabled(true);
		sortButton.setVisibility(View.VISIBLE);
		// 
		if (currentViewType == 0) {
			if (listViewLayout == null) listViewLayout = (LinearLayout) findViewById(R.id.listView);
			listViewLayout.setVisibility(View.VISIBLE);
			if (layoutContentList == null) layoutContentList = (FrameLayout) findViewById(R.id.layoutContentList);
			layoutContentList.setVisibility(LinearLayout.VISIBLE);
			layoutContentList.bringToFront();
			createListIfNull();
			listView.setVisibility(View.VISIBLE);
			listView.bringToFront();
			//
			if (meldingAfstandHemelsbreed == null) meldingAfstandHemelsbreed = (TextView) findViewById(R.id.meldingAfstandHemelsbreed);
			meldingAfstandHemelsbreed.setVisibility(View.VISIBLE);
			if (mapMpw != null) mapMpw.setVisibility(View.GONE);
			findViewById(R.id.map_products_no_position).setVisibility(View.GONE);
			//		            
			if (sortButton == null) sortButton = (Button) findViewById(R.id.sortButton);
			sortButton.setBackgroundResource(R.drawable.list_button_sort);
			sortButton.setEnabled(true);
			sortButton.setVisibility(View.VISIBLE);
			//
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					AnwbList.this.runOnUiThread(new Runnable() {			
						public void run() {
							hideListLoadingProgress();
							layoutContentList.setVisibility(View.VISIBLE);
							layoutContentList.bringToFront();
							listView.setVisibility(View.VISIBLE);
							listView.bringToFront();
							showTopbarSearchAndFilter();
							showTopInfoText();
						}
					});
				}
			}).start();
		}
		if (searchBar != null) searchBar.changeListenersDisabled = false;
	}
	/////////////////////////////////// 
	private void hideListView(){
		Log.e(LOG_TAG, "###### START hideListView; currentViewType: "+currentViewType);
		if (listViewLayout == null) listViewLayout = (LinearLayout) findViewById(R.id.listView);
		listViewLayout.setVisibility(View.GONE);
		if (listView != null) listView.setVisibility(View.GONE);
		if (layoutContentList == null) layoutContentList = (FrameLayout) findViewById(R.id.layoutContentList);
		layoutContentList.setVisibility(LinearLayout.GONE);
	}
}
