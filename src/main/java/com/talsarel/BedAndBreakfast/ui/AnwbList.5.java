package com.talsarel.BedAndBreakfast.ui;
import android.content.Context;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.db.ContentDatabaseHelper;
import com.talsarel.BedAndBreakfast.db.DBM;
import com.talsarel.BedAndBreakfast.db.model.MpwQuery;
import com.talsarel.BedAndBreakfast.uiparts.CampingsMenuFragmentActivity;
import com.talsarel.BedAndBreakfast.uiparts.ClearableEditText;
import com.talsarel.BedAndBreakfast.uiparts.ClearableEditTextListener;
import com.talsarel.BedAndBreakfast.utils.Utils;
import com.talsarel.framework.draw.MpwDrawingUtils;
import com.talsarel.framework.list.MPWListview;
import com.talsarel.framework.maps.model.MPWBounds;
import com.talsarel.framework.maps.model.SerializableLocation;
import com.talsarel.framework.mpwmaps.ui.MpwMap;

/**
 * Shows the POI results as a list or as a map with online or offline tiles, and switches the top
 * bar, buttons and queries to match.
 */
@SuppressWarnings("deprecation")
public final class AnwbList extends CampingsMenuFragmentActivity 
							implements ClearableEditTextListener {
	
	
	protected static final String LOG_TAG = AnwbList.class.toString();

	private Button sortButton;
	
	
	public MPWListview listView;
	private Button clearFiltersButton;
	public static int currentMapDisplayStatus;
	private ClearableEditText searchBar;
	
	protected LinearLayout listViewLayout;
	private LinearLayout main_topbar_button_layout;
	private RelativeLayout activityRootView;

	private LinearLayout progress;
	
	private View middle_topbar_filter_layout;
	private LinearLayout layoutAutosuggestList;
	private View listview_no_results_found;
	private Drawable geenFotoListDrawable;
	private boolean mapTrafficAllowed;
    
	private boolean refreshMap = false;

	public static boolean isPromotionsList;
	
	/**
	 * These static flag and value pairs choose the result mode in initList. Being static, they are
	 * shared by all instances of this activity.
	 */
	public static MPWBounds boundsForResultsAroundLocation;
	public static boolean doFilter;
	public static boolean inAroundLocation;
	public static boolean inCamping;
	public static SerializableLocation inCampingLocation;
	public static boolean inCity;
	public static String inCityString;
	public static boolean inRegion;
	public static String inRegionString;

	//handle map
	private MpwMap mapMpw;
	private boolean resetMap = false;
	private boolean zoomToPoiSelection = false;
	protected TextView meldingAfstandHemelsbreed;
	private Button button_map_sat;
	private Button currentLocationButton;
	private TextView campingZoekenTitle;
	private String searchBarEditTextHint;	
	private Button switchViewButton;
	private TextView offlineAreaText;
	private Integer currentMapOrSatView;
	
	/**
	 * This is a static flag, so its value carries over between instances.
	 */
	public static boolean resetData = false;
	private boolean recreateList = false;

	public int currentViewType = 0;

	
	private void showMapView() {
		Log.e(LOG_TAG, "###### showMapView resetMap: "+resetMap+", currentViewType: "+currentViewType+ ", zoomToPoiSelection: "+zoomToPoiSelection);
			initMap();
			Log.e(LOG_TAG, "##### Utils.isMapInternetTrafficAllowed(AnwbList.this): "+Utils.isMapInternetTrafficAllowed(AnwbList.this));
			if (!Utils.isMapInternetTrafficAllowed(AnwbList.this)) {
				mapMpw.setOffline();
				// State 2 pairs with setOffline and state 1 with setOnline throughout this class.
				// Other methods read the static state to choose buttons and top-bar content.
				MpwMap.currentConnectionState = 2;
			}
			else {
				// The map is switched back online only when it was offline before. A map already
				// in state 1 is left untouched.
				if (MpwMap.currentConnectionState == 2
						&& Utils.isMapInternetTrafficAllowed(AnwbList.this)) {
					mapMpw.setOnline();
					MpwMap.currentConnectionState = 1;
				}
			}
		mapMpw.setVisibility(View.VISIBLE);
		
		// When the display status is 6, POIs are not reloaded for the map.
		if (currentMapDisplayStatus != 6) {
			startShowMapPoisInList();
		}
		// The resetMap and zoomToPoiSelection flags are cleared before the map is repositioned, so
		// only the first showMapView after they are set re-zooms. In around-location mode this
		// block is skipped and both flags stay set.
		if (!AnwbList.inAroundLocation && (resetMap || zoomToPoiSelection)) {
			resetMap = false;
			zoomToPoiSelection = false;
			
			if (MpwMap.currentConnectionState == 2) {
				mapMpw.setOffline();
				// With an offline map selected, scrolling is limited to that map's area and zoom
				// to levels 6 through 13.
				if (mapMpw != null && MpwMap.currentConnectionState == 2 && mapMpw.getSelectedOfflineMap() != null) {
					mapMpw.mapOffline.setScrollableAreaLimitForMap(mapMpw.getSelectedOfflineMap());
					mapMpw.mapOffline.setMinMaxZoomLevelsFromOfflineMapInfo(mapMpw.getSelectedOfflineMap(), 6, 13);
				}
			}
			else  {
				if (FilterActivity.hasSelectedFilters()) {
					MpwQuery myQ = DBM.addFilterQuery(AnwbList.this, false, isPromotionsList);
					String query = myQ.query.toString();
					mapMpw.showProgress();
					// The filtered POIs are ordered by poispread, and the map zooms to fit the
					// results.
					runQueryAndZoomToResultsOnMap(mapMpw, new StringBuilder("SELECT ID,prefix,name,description,photoUrl,maxPhotos,videoUrl,lat,lon,poispread,address,city,region,normalizedRegion,normalizedSearchString,normalizedDestSearchString,country,countryCode,priceInEuro,valuta FROM POIs "+ query).append(" ORDER BY POIs.poispread").toString(), false, null, true);
				}
				else { 
					if (!FilterActivity.hasSelectedFilters()) {
						mapMpw.setDefaultPosition();
					}
				}
			}
		}
		
		findViewById(R.id.layoutContentList).setVisibility(View.GONE);
		findViewById(R.id.layoutAutosuggestList).setVisibility(View.GONE);
		findViewById(R.id.map_mpw).setVisibility(View.VISIBLE); 

		setBackgroundTransparent();
		
		// An offline map without a selected offline area shows the info text instead of search and
		// filter.
		if(mapMpw != null) {
			if(MpwMap.currentConnectionState == 2){
				if(mapMpw.getSelectedOfflineMap() != null) {
					showTopbarSearchAndFilter();
				}
				else {
					showTopInfoText();
				}
			}
			else {
				showTopbarSearchAndFilter();
			}
		}

		// Change listeners are disabled while the hint is replaced, then re-enabled.
		searchBar.changeListenersDisabled = true;
		if (searchBarEditTextHint == null) {
			searchBarEditTextHint = getString(R.string.home_map_search_field_placeholder);
		}
		if (searchBar != null && searchBar.edit_text != null ){
			searchBar.edit_text.setHint(searchBarEditTextHint);
		}
		searchBar.changeListenersDisabled = false;
	
		if (sortButton == null) {
			sortButton = (Button) findViewById(R.id.sortButton);
		}
		sortButton.setVisibility(View.INVISIBLE);
		switchViewButton.setBackgroundResource(R.drawable.home_button_listview);
		sortButton.setClickable(false);
		
		if (mapMpw != null) {
			if (currentLocationButton == null) {
				currentLocationButton = (Button) findViewById(R.id.currentLocationButton);
			}
			if (MpwMap.currentConnectionState == 1) {
				showCurrentLocationOnlineButton();
			}
			else {
				showMapOfflineSettingsButton();
			}
			currentLocationButton.setVisibility(View.VISIBLE);
			currentLocationButton.setEnabled(true);
			currentLocationButton.bringToFront();
		}

		if (listview_no_results_found == null) {
			listview_no_results_found = findViewById(R.id.listview_no_results_found);
		}
		listview_no_results_found.setVisibility(View.GONE);
		
		if (meldingAfstandHemelsbreed == null) {
			meldingAfstandHemelsbreed = (TextView) findViewById(R.id.meldingAfstandHemelsbreed);
		}
		meldingAfstandHemelsbreed.setVisibility(View.GONE);
		
		FlurryAgent.logEvent("campingszoeken_kaart");
		setListHidden();

		if (menu != null) {
			menu.setTouchModeAbove(2);
		}

		showFilterSelection();
		
		// refreshMap is a one-shot request and is always reset after this call.
		if (refreshMap == true) {
			refreshMapOverlays(mapMpw);
		}
		refreshMap = false;
	}
	
	
	private void checkClearFilterVisibility() {
		if (clearFiltersButton == null) {
			clearFiltersButton = (Button) findViewById(R.id.clearFiltersButton);
		}
		if (FilterActivity.hasSelectedFilters()) {
			clearFiltersButton.setVisibility(View.VISIBLE);
			clearFiltersButton.setClickable(true);
			clearFiltersButton.setEnabled(true);
			// A new click listener replaces the previous one each time the button is shown.
			clearFiltersButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					clearFilters(v);
					
				}
			});
		}
		else {
			clearFiltersButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Search listeners are disabled while the map and top bar switch to offline, then re-enabled.
	 */
	private void setOffline() {
		if (searchBar != null) {
			searchBar.changeListenersDisabled = true;
		}
		initMap();
		mapMpw.setOffline();
		showMapOfflineSettingsButton();
		showTopInfoText();
		if (searchBar != null) {
			searchBar.changeListenersDisabled = false;
		}
	}
	
	private void setOnline() {
		Log.e(LOG_TAG, "&&&&& setOnline: currentViewType: "+currentViewType);
		initMap();
		mapMpw.setOnline();
		showCurrentLocationOnlineButton();
		showTopInfoText();
		// Going online drops any selected offline countries.
		DBM.selectedOfflineCountries = "";
		// Only view type 1 is redrawn as a map. In any other view, only the buttons and top bar
		// change.
		if (currentViewType == 1) {
			showMapView();
		}
	}
	
	private void showTopInfoText() {
		// The offline info layout applies only to the offline map view. The notice is hidden when
		// autosuggest is showing or an offline map is already chosen.
		if(MpwMap.currentConnectionState == 2 && currentViewType == 1) {
			if (layoutAutosuggestList == null) {
				layoutAutosuggestList = (LinearLayout) findViewById(R.id.layoutAutosuggestList);
			}
			if (isAutoSuggestVisible()) {
				offlineAreaText.setVisibility(View.GONE);
			}
			else {
				if(mapMpw.getSelectedOfflineMap() != null) {
					offlineAreaText.setVisibility(View.GONE);
				}
				else {
					offlineAreaText.setVisibility(View.VISIBLE);
				}
			}
			// The search bar is hidden only when there is no selected offline map to search.
			if (mapMpw == null  || mapMpw.getSelectedOfflineMap() == null) {
				searchBar.setVisibility(View.GONE);
			}
			middle_topbar_filter_layout.setVisibility(View.GONE);
			campingZoekenTitle.setVisibility(View.GONE);
			showMapOfflineSettingsButton();
		}
		else {
			offlineAreaText.setVisibility(View.GONE);
			searchBar.setVisibility(View.VISIBLE);
			middle_topbar_filter_layout.setVisibility(View.VISIBLE);
			campingZoekenTitle.setVisibility(View.VISIBLE);
			//show current location button
			if (currentViewType == 1) {
				showCurrentLocationOnlineButton();
			}
		}
	}
	
	private void showCurrentLocationOnlineButton() {
		if (currentLocationButton == null) {
			currentLocationButton = (Button) findViewById(R.id.currentLocationButton);
		}
		MpwDrawingUtils.setBackground(currentLocationButton, getResources().getDrawable(R.drawable.button_currentlocation));
		currentLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toCurrentlocation(v);
				FlurryAgent.logEvent("current_location_button");
			}
		});
	}
	
	private void showMapOfflineSettingsButton() {
		if (currentLocationButton == null) {
			currentLocationButton = (Button) findViewById(R.id.currentLocationButton);
		}
		currentLocationButton.setBackgroundResource(R.drawable.home_button_settings2x);
		MpwDrawingUtils.setBackground(currentLocationButton,getResources().getDrawable(R.drawable.home_button_settings2x));
		currentLocationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toOfflineMapSettings(v);
			}
		});
	}
	

	
	private void setListHidden() {
		hideListView();
		if (main_topbar_button_layout == null) {
			main_topbar_button_layout = (LinearLayout) findViewById(R.id.main_topbar_button_layout);
		}
		main_topbar_button_layout.setBackgroundResource(android.R.color.transparent);
		
		main_topbar_button_layout.invalidate();

		if (activityRootView == null) {
			activityRootView = (RelativeLayout) findViewById(R.id.layoutMainZoeken);
		}
		activityRootView.setBackgroundResource(android.R.color.transparent);
		
		if (listViewLayout == null) {
			listViewLayout = (LinearLayout) findViewById(R.id.listView);
		}
		listViewLayout.setVisibility(View.GONE);
	}
	
	private void setBackgroundWhite() {
		if (main_topbar_button_layout == null) {
			main_topbar_button_layout = (LinearLayout) findViewById(R.id.main_topbar_button_layout);
		}
		main_topbar_button_layout.setBackgroundResource(R.color.color_white);
	}
	
	private void setBackgroundTransparent() {
		if (main_topbar_button_layout == null) {
			main_topbar_button_layout = (LinearLayout) findViewById(R.id.main_topbar_button_layout);
		}
		main_topbar_button_layout.setBackgroundResource(android.R.color.transparent);

		if (activityRootView == null) {
			activityRootView = (RelativeLayout) findViewById(R.id.layoutMainZoeken);
		}
		activityRootView.setBackgroundResource(android.R.color.transparent);
	}	
	
	
    public void toggleMapSat(View view) {
    	if(currentMapOrSatView == null) {
    		// A null view is treated as 1, so the first toggle goes null, then 1, then 2. The
    		// button then shows the label for the other tile type.
    		currentMapOrSatView = 1;
    	}
    	if(currentMapOrSatView == 1) {
    		currentMapOrSatView = 2;
    	}
    	else if (currentMapOrSatView == 2) {
    		currentMapOrSatView = 1;
    	}

    	if (button_map_sat == null) {
    		button_map_sat = (Button) findViewById(R.id.button_map_sat);
    	}
    	
		switch (currentMapOrSatView) {
		// The map type is changed only when an online map exists. The button label changes in both
		// cases.
		case 2:
			if (mapMpw.mapOnline != null) { mapMpw.mapOnline.setMapType(2); }
			button_map_sat.setText(R.string.map_button_change_tiles_terrain);
			break;

		default:
			button_map_sat.setText(R.string.map_button_change_tiles_satellite);
			if (mapMpw.mapOnline != null) {	mapMpw.mapOnline.setMapType(1); }
			break;
		}
    } 
	
	private final void initList() {
    	showListLoadingProgress();
    	createListIfNull();
    	
		if (geenFotoListDrawable == null) {
			geenFotoListDrawable = getResources().getDrawable(R.drawable.list_no_image_narrow);
		}
		
		Log.e(LOG_TAG, "#### doFilter: "+doFilter+", resetData: "+resetData+", recreateList: "+recreateList);
		// Setting either doFilter or recreateList rebuilds or clears the list. recreateList is
		// cleared after one use, but doFilter is not cleared here.
		if (!doFilter && !recreateList) {
			createListIfNull();
		}
		else {
			recreateList();
			recreateList = false;
		}
    	// Only one result mode applies, in this order: around location, region, city, camping,
    	// then the full default list. A mode is used only when its flag is set and its value is
    	// non-null; otherwise the next one is tried.
    	if (inAroundLocation && AnwbList.boundsForResultsAroundLocation != null) {
    		showResultsAroundLocation(boundsForResultsAroundLocation, false);
    	}
    	else if (inRegion && inRegionString != null) {
        	showResultsForRegion(false);

    	}
    	else if (inCity && inCityString != null) {
    		showResultsForCity(false);
    	}
    	else if (inCamping && inCampingLocation != null) {
    		showResultsForCamping(false);
    	}
    	else {
    		setFullDefaultListContent();
    	}
	}
	
	private void setFullDefaultListContent() {
		// The full list query is the filtered POIs in the sort order that DBM adds.
		StringBuilder queryS = new StringBuilder("SELECT ID,prefix,name,description,photoUrl,maxPhotos,videoUrl,lat,lon,poispread,address,city,region,normalizedRegion,normalizedSearchString,normalizedDestSearchString,country,countryCode,priceInEuro,valuta FROM POIs ");
    	MpwQuery myQ = DBM.addFilterQuery(AnwbList.this, false, isPromotionsList);
    	queryS.append(myQ.query.toString());
    	DBM.addQueryListSort(AnwbList.this, queryS);
    	SQLiteDatabase db = getPoiDb(AnwbList.this);
    	Log.e(LOG_TAG, "#### initList; query: " + queryS.toString());
    	// The default list has no location context, so the search-around item is hidden.
    	hideAroundSearchAroundCityItem();
		listView.setListProperties(AnwbList.this, db, queryS.toString(), 50, poiBuilder, queryResultListener(), null);
		listView.setOnItemClickListener(listViewItemListener);

		// The count query uses the same filter clause as the list query but no sort, so the total
		// matches the rows the list pages through.
		StringBuilder queryCount = new StringBuilder("SELECT COUNT(POIs.ID) FROM POIs ");
    	MpwQuery myQCount = DBM.addFilterQuery(AnwbList.this, false, isPromotionsList);
    	queryCount.append(myQCount.query.toString());
    	Log.e(LOG_TAG, "#### COUNT initList: "+ queryCount);
    	getListCampingTotalCount(db, queryCount.toString());

	}
	
	private void createListIfNull() {
		// The list view is built and attached only once. removeAllViews keeps the layout from
		// holding more than one list.
		if (listView == null) {
	    	listView = new MPWListview(AnwbList.this);

    		if (listViewLayout == null) {
    			listViewLayout = (LinearLayout) findViewById(R.id.listView);
    		}

    		listViewLayout.removeAllViews();
    		listViewLayout.addView(listView);

        	listView.setOnItemClickListener(listViewItemListener);

	        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {}
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// A garbage collection is requested each time scrolling stops.
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						System.gc();
					}
				}
			});
        	listView.setDivider(new ColorDrawable(getResources().getColor(R.color.color_light_grey)));
        	listView.setDividerHeight(1);
    		listViewLayout.invalidate();
		}

	}
	
	private void recreateList() {
		// A missing list, or one without an adapter, is rebuilt from scratch. Otherwise the
		// existing list is cleared in place against the shared database.
		if (listView == null || listView.getAdapter() == null) {
    		if (listViewLayout == null) {
    			listViewLayout = (LinearLayout) findViewById(R.id.listView);
    		}
    		listViewLayout.removeAllViews();
	    	listView = new MPWListview(AnwbList.this);
    		listViewLayout.addView(listView);

        	listView.setOnItemClickListener(listViewItemListener);

	        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {}
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						System.gc();
					}
				}
			});
        	listView.setDivider(new ColorDrawable(getResources().getColor(R.color.color_light_grey)));
        	listView.setDividerHeight(1);
		}
		else {
			listView.clearList(ContentDatabaseHelper.getInstance(AnwbList.this));
			Log.e(LOG_TAG, "#### recreateList; CLEARED LISTVIEW");
		}

	}

	private void registerReceiver() {
		// The current map-traffic setting is recorded when the connectivity receiver is
		// registered.
		mapTrafficAllowed = Utils.isMapInternetTrafficAllowed(AnwbList.this);
		registerReceiver(mConnReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	}   

	
	private static SQLiteDatabase getPoiDb(Context context) {
		return ContentDatabaseHelper.getInstance(context);
	}

    private void getListCampingTotalCount(final SQLiteDatabase db, final String queryString){
    	new AsyncTask<String, Void, Integer>(){
    		@Override
    		protected Integer doInBackground(String... params) {
    			Integer campsitesTotal =null;
    			try {
    				Log.e(LOG_TAG, "#### getListCampingTotalCount; queryString: "+queryString);
    				// If the query throws, the exception is swallowed, the count stays null, and
    				// null is passed to showNumberOfResults on the UI thread.
    				campsitesTotal = (int) DBM.getRowCountForQuery(db, queryString);

				} catch (Exception e) {
				}
    			return campsitesTotal;
    		}
    		
    		@Override
    		protected void onPostExecute(Integer result) {
    			Log.e(LOG_TAG, "#### getListCampingTotalCount; rowCountForQuery: "+result);
    			AnwbList.this.showNumberOfResults(result);
    		}
    		
    	}.execute(new String[]{queryString});
    }
	
	private void showListLoadingProgress() {
		Log.e(LOG_TAG,"Show progress");
		// The loading indicator is shown only in view type 0, but hideListLoadingProgress hides it
		// in every view.
		if(currentViewType==0){
		if (progress == null) {
			progress = (LinearLayout) findViewById(R.id.progress);
		}
		progress.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideListLoadingProgress() {
		Log.e(LOG_TAG,"Hide progress");
		if (progress == null) {
			progress = (LinearLayout) findViewById(R.id.progress);
		}
		progress.setVisibility(View.GONE);
	}
}
