package com.talsarel.BedAndBreakfast.ui;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.model.LatLngBounds;
import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.db.ContentDatabaseHelper;
import com.talsarel.BedAndBreakfast.db.DBM;
import com.talsarel.BedAndBreakfast.db.model.MpwQuery;
import com.talsarel.BedAndBreakfast.list.PoiListUtils;
import com.talsarel.BedAndBreakfast.model.Poi;
import com.talsarel.BedAndBreakfast.model.PromotionsList;
import com.talsarel.BedAndBreakfast.service.FencingService;
import com.talsarel.BedAndBreakfast.uiparts.CampingsMenuFragmentActivity;
import com.talsarel.BedAndBreakfast.uiparts.ClearableEditText;
import com.talsarel.BedAndBreakfast.uiparts.ClearableEditTextListener;
import com.talsarel.BedAndBreakfast.utils.Utils;
import com.talsarel.framework.db.model.QueryResultListener;
import com.talsarel.framework.list.MPWListview;
import com.talsarel.framework.maps.LocationHelper;
import com.talsarel.framework.maps.model.MPWBounds;
import com.talsarel.framework.maps.model.SerializableLocation;
import com.talsarel.framework.mpwmaps.ui.MpwMap;
import com.talsarel.framework.utils.MpwDialogs;
import com.talsarel.framework.utils.MpwUtils;
import com.talsarel.pims.PIMS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.osmdroid.util.BoundingBoxE6;

/**
 * Search screen that shows POIs as a list or on a map. The search state is kept in static fields
 * so it outlives this activity instance; reset() clears it.
 */
public final class AnwbList extends CampingsMenuFragmentActivity implements ClearableEditTextListener{

	private ClearableEditText searchBar;

	protected static final String LOG_TAG = AnwbList.class.toString();
	private boolean keyboardShowing;
	private boolean zoomToPoiSelection;

	public MPWListview listView;
	// current view type: 0 = list view, 1 = map view
	public int currentViewType = 0;

	private Dialog dialog;

	protected View noResults;

	// current list position
	protected int zoekenCurrentListPosition;

	private StringBuilder sb = new StringBuilder();

	private Button switchViewButton;
	private TextView campingZoekenTitle;

	private TextView offlineAreaText;
	private LinearLayout layoutAutosuggestList;
	private ArrayList<Poi> currentlyViewedList;
	protected static SerializableLocation currentLocation;
	public static int currentMapDisplayStatus;

	/**
	 * booleans holding the current search state
	 */
	public static boolean inAroundLocation;
	public static MPWBounds boundsForResultsAroundLocation;
	public static boolean inRegion;
	public static String inRegionString;
	public static boolean inCity;
	public static String inCityString;
	public static boolean reloadData;
	public static boolean resetData;
	public static boolean resetGobal;
	public static String textSearchTerm;
	public static boolean isPromotionsList;
	public static boolean inCamping;
	public static int inCampingId;
	public static SerializableLocation inCampingLocation;
	public static Poi inCampingPoi;
	public static Poi currentPoi;
	/**
	 * the Integer representing the current searchType
	 */
	public static Integer currentSearchType;

	private MpwMap mapMpw;

	/**
	 * Toggles between list (0) and map (1). Map view needs either online map traffic or an offline
	 * map; without either it falls back to list view.
	 */
	public final void switchKaartOrLijst(View v) {
		if (currentViewType == 1) {			// we are switching to list view
			currentViewType = 0;
		}
		else {
			currentViewType = 1;				// we are switching to map view
		}

		if (currentViewType == 1) {		// we are switching to map view
			if (Utils.isMapInternetTrafficAllowed(this) || offlineMapAllowed()) {// we have online or offline view
				// zoomToPoiSelection is set only when the display status actually changes to 6, so
				// repeated toggles do not re-zoom.
				if (currentMapDisplayStatus != 6){
					zoomToPoiSelection = true;
				}
				currentMapDisplayStatus = 6;
			}
			else
				currentViewType = 0;			// put back to list view
		} else {
			if (currentMapDisplayStatus != 6){
				zoomToPoiSelection = true;
			}
			currentMapDisplayStatus = 6;
		}

		cancelLongTasks();

		MpwUtils.hideKeyboard(v);

		setViewType();
	}

	private final void saveSearchTerm() {
		textSearchTerm = searchBar.edit_text.getText().toString();
	}

	public final void toFilter(View v) {
		Log.e(LOG_TAG, "#### toFilter; keyboardShowing: "+keyboardShowing);
		cancelLongTasks();
		saveSearchTerm();
		// While the keyboard is up, this button submits the text search; otherwise it opens the
		// filter screen. The search term is saved in both cases.
		if (keyboardShowing) {
			MpwUtils.hideKeyboard(v);
			if (searchBar == null)
				searchBar = (ClearableEditText) findViewById(R.id.searchBar);

			String query = searchBar.edit_text.getText().toString();
			textSearchInList(query);
		} else {
			FlurryAgent.logEvent("campingszoeken_stel_filters_in");
			startActivity(new Intent(this, FilterActivity.class));
		}
	}

	public final void toPrevious(View v) {
		goHome();
	}

	public void closeMenu(View v) {
		this.menu.toggle();
		MpwUtils.hideKeyboard(v);
	}

	private final void goHome() {
		this.closeOptionsMenu();
	}

	/**
	 * the method is called when the configuration of the UI changes.
	 * when the hardware keyboard is hidden, the list or map view is restored
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			restoreListOrMapView();
		}
	}

	@Override
	public void onBackPressed() {
		// The autosuggest list is shared through DBM, so it is cleared under its lock.
		synchronized (DBM.autosuggestListLock) {
			DBM.autosuggestList = null;
		}
		if (layoutAutosuggestList == null) {
			layoutAutosuggestList = (LinearLayout) findViewById(R.id.layoutAutosuggestList);
		}
		Log.e(LOG_TAG, "#### layoutAutosuggestList: " + layoutAutosuggestList.getVisibility());
		// Back first closes the menu, then dismisses the autosuggest list, and only after that
		// asks to quit.
		if (this.menu.isMenuShowing()) {
			this.menu.toggle();
		} else if (isAutoSuggestVisible()) {
			// Text listeners are disabled so clearing the text does not start a new search. The
			// flag must be set back to false at the end of this branch.
			searchBar.changeListenersDisabled = true;
			searchBar.edit_text.setText(""); // text listeners are disabled here
			if (searchBar.btn_clear == null) {
				searchBar.btn_clear = (ImageView) findViewById(R.id.clearable_button_clear);
			}
			searchBar.btn_clear.setVisibility(View.GONE);
			searchBar.edit_text.setFocusable(true);
			searchBar.edit_text.setFocusableInTouchMode(true);

			inAroundLocation = false;
			inRegion = false;
			inCity = false;
			inCamping = false;

			hideAutosuggestList();
			restoreListOrMapView();
			showListView();

			searchBar.changeListenersDisabled = false;
		} else {
			MpwDialogs
					.YesNo(this, R.string.warning_quit_message, R.string.warning_quit_title, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								// if background communication is not allowed
								if (!PIMS.getAllowBackgoundCommunication(AnwbList.this)) {
									PIMS.stopPims(AnwbList.this);
									stopService(new Intent(AnwbList.this, FencingService.class));
								}
								finish();
							}
						}
					});
		}
	}

	/**
	 * restoreListOrMapView
	 */
	private void restoreListOrMapView() {
		if (layoutAutosuggestList == null) {
			layoutAutosuggestList = (LinearLayout) findViewById(R.id.layoutAutosuggestList);
		}
		Log.e(LOG_TAG, "&&&&& restoreListOrMapView: layoutAutosuggestList.getVisibility(): "
				+ layoutAutosuggestList.getVisibility());
		if (currentViewType == 0) { // list view
			showListViewAndGetListContent();
		} else if (layoutAutosuggestList.getVisibility() != View.VISIBLE) {
			showMapView();
		}
	}

	protected void goBack() {
		zoekenCurrentListPosition = 0;
	}

	public void doSort(View view) {
		createSortDialog();
	}

	/**
	 * create Dialog for the sort popup
	 */
	protected void createSortDialog() {
		Log.e(LOG_TAG, "createSortDialog; START dialog: " + dialog);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getText(R.string.list_view_sort_view_title));
		builder.setCancelable(true);

		builder.setNeutralButton(R.string.list_view_sort_view_cancel, null);

		// Maps the stored sort code to the dialog row: 1 (distance) is row 0 and 3 (price) is row
		// 1. Any other code preselects row 0.
		int selectedItem = 0;
		switch (PoiListUtils.sort) {
		case 1:
			selectedItem = 0;
			break;
		case 3:
			selectedItem = 1;
			break;
		}

		builder.setSingleChoiceItems( new CharSequence[] {	getText(R.string.list_view_sort_view_distance),
															getText(R.string.list_view_sort_view_price)},  
									  selectedItem,
									  new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											if (which == 0) {
												animateButtonPush(null, 1);
											}
											if (which == 1) {
												animateButtonPush(null, 3);
											}
											dialog.dismiss();
										}
									});
		builder.show();
	}

	/**
	 * AnimateButtonPush
	 * 
	 * @param sortMethod
	 */
	protected void animateButtonPush(View v, int sortMethod) {
		// The scroll position is reset only when the sort method changes, so choosing the same
		// sort keeps the user's place.
		if (sortMethod != PoiListUtils.sort) {
			zoekenCurrentListPosition = 0;
		}
		PoiListUtils.sort = sortMethod;
		actionSort();
	}

	/**
	 * method to correctly set the query considering sorting and filter settings
	 */
	private void setQuerySort() {
		showListLoadingProgress();
		StringBuilder poiSqlQuery = null;
		// The query is limited to the visible map area only when the online map object exists and
		// the display status is 3 or 4. Otherwise the list uses the filters alone.
		if (mapMpw != null && mapMpw.mapOnline != null && (currentMapDisplayStatus == 3 || currentMapDisplayStatus == 4)) {
			double neLat = 0.0;
			double neLng = 0.0;
			double swLat = 0.0;
			double swLng = 0.0;
			// State 1 reads the visible region of the online map. State 2 reads the offline map's
			// box, which is in microdegrees, so it is divided by 1E6; for example 52370000 becomes
			// 52.37.
			if (MpwMap.currentConnectionState == 1) { //if online
				LatLngBounds bounds = mapMpw.mapOnline.getProjection().getVisibleRegion().latLngBounds;
				swLat = bounds.southwest.latitude;
				neLat = bounds.northeast.latitude;
				swLng = bounds.southwest.longitude;
				neLng = bounds.northeast.longitude;
			} else if (MpwMap.currentConnectionState == 2) { //if offline
				// With no offline map there is no area to read, so the method returns without
				// starting a query.
				if (mapMpw == null || mapMpw.mapOffline == null) {
					return;
				}
				BoundingBoxE6 box = mapMpw.mapOffline.getProjection().getBoundingBox();
				swLat = box.getLatSouthE6()/1E6;
				neLat = box.getLatNorthE6()/1E6;
				swLng = box.getLonWestE6()/1E6;
				neLng = box.getLonEastE6()/1E6;
			}

			poiSqlQuery = new StringBuilder("SELECT ID,prefix,name,description,photoUrl,maxPhotos,videoUrl,lat,lon,poispread,address,city,region,normalizedRegion,normalizedSearchString,normalizedDestSearchString,country,countryCode,priceInEuro,valuta FROM POIs ");
			StringBuilder countQuery = new StringBuilder("SELECT COUNT(POIs.ID) FROM POIs ");

			// The same area bounds and filters go into both queries so the total count matches the
			// list. Only the list query gets a sort order.
			DBM.addRegionToQueryBuilder(poiSqlQuery, neLat, neLng, swLat, swLng, false);
			DBM.addRegionToQueryBuilder(countQuery, neLat, neLng, swLat, swLng, false);

			MpwQuery bd = DBM.addFilterQuery(this, true, isPromotionsList);
			StringBuilder poiSqlQueryFilters = bd.query;
			poiSqlQuery.append(poiSqlQueryFilters.toString());
			countQuery.append(poiSqlQueryFilters.toString());

			DBM.addQueryListSort(this, poiSqlQuery);

			Log.e(LOG_TAG, "#### COUNT setQuerySort; loc: " + countQuery);
			getListCampingTotalCount(ContentDatabaseHelper.getInstance(this), countQuery.toString());
		} else {
			poiSqlQuery = new StringBuilder("SELECT ID,prefix,name,description,photoUrl,maxPhotos,videoUrl,lat,lon,poispread,address,city,region,normalizedRegion,normalizedSearchString,normalizedDestSearchString,country,countryCode,priceInEuro,valuta FROM POIs ");
			StringBuilder countQuery = new StringBuilder("SELECT COUNT(POIs.ID) FROM POIs ");
			MpwQuery bd = DBM.addFilterQuery(this, false, isPromotionsList);
			StringBuilder poiSqlQueryFilters = bd.query;
			String s = poiSqlQueryFilters.toString();
			// The filter clause is appended only when it is non-empty, so the bare SELECT stays
			// valid.
			if (s != null && s.length() > 0) {
				poiSqlQuery.append(s);
				countQuery.append(s);
			}
			DBM.addQueryListSort(this, poiSqlQuery);

			if (campingZoekenTitle == null) {
				campingZoekenTitle = (TextView) findViewById(R.id.campingZoekenTitle);
			}
			campingZoekenTitle.setVisibility(View.GONE);
			Log.e(LOG_TAG, "#### setQuerySort; noloc: " + countQuery);
			getListCampingTotalCount(ContentDatabaseHelper.getInstance(this), countQuery.toString());
		}

		SQLiteDatabase pois_db = getPoiDb(this);
		listView.clearList(pois_db);
		Log.e(LOG_TAG, "#### setQuerySort; CLEARED LISTVIEW: poiSqlQuery: " + poiSqlQuery.toString());
		hideAroundSearchAroundCityItem();
		// Results are loaded in pages of 50 rows.
		listView.setListProperties(this, pois_db, poiSqlQuery.toString(), 50, poiBuilder, queryResultListener(), null);
	}

	/**
	 * the QueryResultListener to handle the outcome of the query
	 */
	private QueryResultListener queryResultListener() {
		return new QueryResultListener() {
			
			@Override
			public void onResult(final ArrayList<Object> results) {
				// Distances and promotion flags are computed off the UI thread. Any exception ends
				// the task with false, and nothing acts on that result.
				AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {

					@Override
					protected Boolean doInBackground(String... params) {
						try {
							// The location is fetched once and then reused from the static field.
							// If it stays null, distances are not set.
							if (currentLocation == null) {
								currentLocation = LocationHelper.getCurrentLocation2(AnwbList.this);
							}
							if (results != null && results.size() > 0) {
								if (currentLocation != null) {
									Utils.setPoiDistancesFromListItem(currentLocation.latitude,
											currentLocation.longitude,
											results);
                                }
                                if (AnwbList.inCamping) {
                                    enableGetAroundCityResultsButton(null, inCampingLocation);
                                }
								setPoiPromotionProperty(results);
								return true;
							}
						} catch (Exception e) {
						}
						return false;
					}

					@Override
					protected void onPostExecute(Boolean result) {
					}
				};
				task.execute("");
			}

			@Override
			public void onAfterQuery(int count) {
				hideListLoadingProgress();
                hideAutosuggestList();
				// The list widgets are updated only in list view. A count of 0 shows the
				// no-results view, any other count hides it.
				if (count == 0) {
					if (currentViewType == 0) {
						showListView();
						showListViewNoResults();
						listView.refreshList();
					}
				} else {
					if (currentViewType == 0) {
						hideListViewNoResults();
						showListView();
						listView.refreshList();
					}
				}
			}
		};
	}

	private void setPoiPromotionProperty(ArrayList<Object> results) {
		for (Object poiObject : results) {
			// Every result must be a Poi. Any other type throws, and the exception is swallowed by
			// the background task.
			Poi poi = (Poi) poiObject;
			poi.isPromotion = PromotionsList.isPromotion(this, poi.id);
		}
	}

	private void hideListViewNoResults() {
		if (noResults == null) {
			noResults = findViewById(R.id.listview_no_results_found);
		}
		if (noResults != null) {
			noResults.setVisibility(View.GONE);
		}
	}

	private void showListViewNoResults() {
		if (noResults == null) {
			noResults = findViewById(R.id.listview_no_results_found);
		}
		if (noResults != null) {
			noResults.setVisibility(View.VISIBLE);
		}
		// The warning dialog appears only when filters are selected, because they may be the
		// reason for the empty result.
		if (FilterActivity.hasSelectedFilters()) {
			MpwDialogs.Message(this, R.string.search_warning_filter_no_result_message, R.string.search_warning_filter_no_result_title, null);
		}
		hideAroundSearchAroundCityItem();
	}

	/**
	 * reloads the results for the current search state with the selected sort order
	 */
	private final void actionSort() {
		// Only the first active search mode whose value is set is reloaded, in this order:
		// location, region, city, camping. With none active, the general query runs.
		if (AnwbList.inAroundLocation && AnwbList.boundsForResultsAroundLocation != null) {
			showResultsAroundLocation(boundsForResultsAroundLocation, false);
		} else if (AnwbList.inRegion && AnwbList.inRegionString != null) {
			showResultsForRegion(false);
		} else if (AnwbList.inCity && AnwbList.inCityString != null) {
			showResultsForCity(false);
		} else if (AnwbList.inCamping && AnwbList.inCampingLocation != null) {
			showResultsForCamping(false);
		} else {
			setQuerySort();
		}
		if (dialog != null && dialog.isShowing())			
			dialog.dismiss();
	}

	private void showNumberOfResults(int nr) {
		Log.e(LOG_TAG, "#### showNumberOfResults: " + nr);
		if (campingZoekenTitle == null) {
			campingZoekenTitle = (TextView) findViewById(R.id.campingZoekenTitle);
		}
		// The count is hidden when it is zero or when the offline area text is shown.
		if (nr == 0 || offlineAreaText.getVisibility() == View.VISIBLE) {
			campingZoekenTitle.setVisibility(View.GONE);
		} else {
			// The builder is reused. For 12 results the title reads "(12 ", then the
			// search_section_campings string, then ")".
			if (sb == null) {
				sb = new StringBuilder();
			} else {
				sb.setLength(0);
			}
			sb.append("(").append(nr).append(" ").append(getString(R.string.search_section_campings)).append(")");
			campingZoekenTitle.setText(sb.toString());
			campingZoekenTitle.setVisibility(View.VISIBLE);
			switchViewButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Clears filters and every static search field and raises the reload flags, so the next screen
	 * build starts a fresh search with display status 2.
	 */
	public static void reset(Context context, boolean isPromotion) {
		FilterActivity.resetFilters();
		DBM.resetFilters(context);
		resetData = true;
		resetGobal = true;
		reloadData = true;

		isPromotionsList = isPromotion;
		
		currentMapDisplayStatus = 2;
		inAroundLocation = false;
		boundsForResultsAroundLocation = null;
		inRegion = false;
		inRegionString = null;
		inCity = false;
		inCityString = null;
		inCamping = false;
		inCampingLocation = null;
		
		currentPoi = null;

		boundsForResultsAroundLocation = null;
		inCampingId = 0;
		inCampingPoi = null;
	}

	public void toCurrentlocation(View v) {
		if (mapMpw != null) {
			cancelLongTasks();
			if (mapMpw != null) {
				mapMpw.zoomToCurrentLocation(AnwbList.this, true, true, 12f);
			}
		}
	}

	/**
	 * method to handle the textual search in the lower part of the screen
	 * 
	 * @param textToFilterFor
	 */
	private final void textSearchInList(String textToFilterFor) {
		if (currentViewType == 0) {
			showPoiList();
		}
		
		// These DBM flags are set before the list is built because buildList and the map read
		// them.
		DBM.zoomToBoundsOnMap 			= true;
		DBM.zoekenKaartFromDetailed 	= false;
		DBM.doCurrentLocationZoom 		= false;

		// if no string is passed, show all campings
		if (textToFilterFor == null || textToFilterFor.equals("")) {
			textSearchTerm = null;
			
			showListAllCampings();
		} else {
			textSearchTerm = textToFilterFor;
			
			Map<String, String> parms = new HashMap<String, String>();
			parms.put("bestemming", textToFilterFor);
			FlurryAgent.logEvent("campingszoeken_lijst_bestemming", parms);

			currentlyViewedList = DBM.getPoisNameCityOnStringMatch(this , textToFilterFor , currentSearchType);
			// filteredResultNameOrCity is true only when the name or city match returned at least
			// one POI.
			if (currentlyViewedList != null && currentlyViewedList.size()>0) {
				DBM.filteredResultNameOrCity = true;
				DBM.zoomToBoundsOnMap = true;
			}
			else 
				DBM.filteredResultNameOrCity 	= false;
			
			buildList();
		}
	}
}
