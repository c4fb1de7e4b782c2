package com.talsarel.BedAndBreakfast.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.adapter.AutosuggestAdapter;
import com.talsarel.BedAndBreakfast.adapter.viewHolder.BBPoiListViewHolder;
import com.talsarel.BedAndBreakfast.db.DBM;
import com.talsarel.BedAndBreakfast.db.DBM_16;
import com.talsarel.BedAndBreakfast.list.PoiListUtils;
import com.talsarel.BedAndBreakfast.model.Poi;
import com.talsarel.BedAndBreakfast.model.SearchResultItem;
import com.talsarel.BedAndBreakfast.uiparts.CampingsMenuFragmentActivity;
import com.talsarel.BedAndBreakfast.uiparts.ClearableEditText;
import com.talsarel.BedAndBreakfast.uiparts.ClearableEditTextListener;
import com.talsarel.BedAndBreakfast.uiparts.SAutoBgButton;
import com.talsarel.BedAndBreakfast.utils.Utils;
import com.talsarel.framework.list.MPWListview;
import com.talsarel.framework.list.adapter.ItemBuilder;
import com.talsarel.framework.maps.LocationHelper;
import com.talsarel.framework.maps.model.MPWBounds;
import com.talsarel.framework.maps.model.SerializableLocation;
import com.talsarel.framework.mpwmaps.model.MapProjection;
import com.talsarel.framework.mpwmaps.ui.MpwMap;
import com.talsarel.framework.utils.MpwStringUtils;
import com.talsarel.framework.utils.MpwUtils;
import com.talsarel.pims.EventLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import org.osmdroid.util.ResourceProxyImpl;

/**
 * Search and list screen for campings. Search scope (region, city, camping or around a location)
 * is held in static fields shared with other screens.
 */
public final class AnwbList extends CampingsMenuFragmentActivity implements ClearableEditTextListener {
	public static final double DEFAULT_EUROPE_CENTER_LAT = 48.6908333333;
	public static final double DEFAULT_EUROPE_CENTER_LON = 9.14055555556;
	public static final int MAP_POIS_ALL = 2;
	private static final int MAP_POIS_PRODUCT = 3;
	private static final int MAP_POIS_PRODUCT_ZOOMED_TO = 4;
	public static final int MAP_POIS_SCREEN_SELECTION = 6;
	protected static final String LOG_TAG = AnwbList.class.toString();
	public static final String PERCENT_SINGLEQUOTE = "%' ";
	private static final String TOON_CAMPINGS_IN_EEN_STRAAL_VAN_50_KM_ROND_DE_OPGEGEVEN_LOCATIE = "Toon campings in een straal van 50 km rond de opgegeven locatie";
	private static final String TOON_CAMPINGS_ROND_OPGEGEVEN_LOCATIE ="Toon campings rond opgegeven locatie";
	public static final int MARKER_TYPE_BUBBLE = 1;
	public static final int MARKER_TYPE_POI = 2;
	private static final int LIST_NR_OF_ITEMS_FOR_PAGE = 50;
	protected static SerializableLocation currentLocation;
	/**
	 * Radius in metres: 25 * 1000 = 25000, i.e. 25 km.
	 */
	private static final double GEO_SEARCH_DISTANCE = 25 * 1000d;

	public static boolean NOTrefreshListMap;

	private String searchBarEditTextHint;
	private SearchResultItem searchItemAroundCity;
	protected boolean autosuggest;

	public static boolean resetData;

	private boolean onCreateCalled;

	private boolean recreateList;

	protected ArrayList<MarkerOptions> bubbleMarkers;
	private View middle_topbar_filter_layout;
	public static int currentMapDisplayStatus;

	private boolean mapTrafficAllowed;

	private SearchResultItem currentSearchObject;
	protected AutosuggestAdapter autosuggestAdapter;
	public static Poi currentPoi;
	protected Poi clickedPoi;
	public static boolean reloadData;
	public static boolean isPromotionsList;
	public static String textSearchTerm;
	public static Integer currentSearchType;
	public int currentViewType = 0;

	protected String currentCountry = null;
	protected String currentCategory = null;
	private  HashMap<String, Poi> mapPois = new HashMap<String, Poi>();
	private StringBuilder sb = new StringBuilder();

	private View listview_no_results_found;
	protected LinearLayout map_products_no_position;
	protected ListView listview_autosuggest;
	protected View mapPanel;
	protected int zoekenCurrentListPosition;

	private RelativeLayout activityRootView;

	private AsyncTask<MapProjection, Void, ArrayList<Poi>> currentAsyncTaskAddVisiblePois;
	private AsyncTask<String, Void, LinkedList<SearchResultItem>> currentAsyncTaskGetAutosuggestData;

	private BBPoiListViewHolder viewHolder;

	private Button switchViewButton;
	private Button button_home;
	private Button button_map_sat;
	private  Button sortButton;
	private  Button clearFiltersButton;
	private  Button currentLocationButton;

	private ClearableEditText searchBar;

	private ArrayList<SearchResultItem> searchMatches;

	public MPWListview listView;

	public static boolean resetGobal;
	private LayoutInflater li;
	private BitmapDrawable selectedDrawable;
	private BitmapDrawable deselectedDrawable;

	private Object autoSuggestLock;
	private TextView campingZoekenTitle;
	private Integer currentMapOrSatView;
	private ArrayList<Poi> currentlyViewedList;
	private Dialog dialog;
	protected LinearLayout horizontalLine10;
	protected LinearLayout horizontalLine9;
	protected TextView meldingAfstandHemelsbreed;
	private TextView offlineAreaText;
	protected boolean restoreAutosuggestView;

	private final AdapterView.OnItemClickListener listViewItemListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long rowid) {
			// The search term is saved before leaving for the detail screen, so it can be restored
			// on return.
			saveSearchTerm();

			zoekenCurrentListPosition=position;

			currentPoi = (Poi)parent.getItemAtPosition(position);

			MpwUtils.hideKeyboard(v);
			Log.e(LOG_TAG, "CLICKED DBM.currentPoi: " + currentPoi);

			// The detail screen is told whether it was opened from the promotions list or from the
			// normal list.
			if (isPromotionsList) {
				AnwbDetail.setCaller("Action");
			} else {
				AnwbDetail.setCaller("List");
			}
			startActivity(new Intent(AnwbList.this, AnwbDetail.class));
		}
	};

	protected boolean dataSearch;
	protected Bitmap bm_greencircle_small;
	protected Bitmap bm_greencircle_large;
	protected Bitmap bm_greycircle_small;
	protected Bitmap bm_greycircle_large;

	private final AdapterView.OnItemClickListener onAutosuggestItemClickListener = new  AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long rowid) {
			Log.e(LOG_TAG, "#### onAutosuggestItemClickListener; onItemClick: position: " + position);

			SQLiteDatabase poiDb = getPoiDb(AnwbList.this);
			currentSearchObject = (SearchResultItem) parent.getItemAtPosition(position);
			// title rows and type 10 items are not selectable
			if (currentSearchObject.isTitle || currentSearchObject.searchResultType==10) {
				return;
			}
			hideMapPanel(null);
			noResultsShow = false;
			// The button may not be looked up yet when a suggestion is tapped, so it is found here
			// before it is hidden.
			if (clearFiltersButton == null) {
				clearFiltersButton = (SAutoBgButton)findViewById(R.id.clearFiltersButton);
		    }

			Log.e(LOG_TAG, "#### currentSearchObject: " + currentSearchObject);

			MpwUtils.hideKeyboard(v);
			if (currentSearchObject.isSearchAroundCity) {
				if (searchBar == null) {
					searchBar = (ClearableEditText)findViewById(R.id.searchBar);
				}
				// The listener flag is raised around setText so that the text watcher returns
				// early and a programmatic change does not start a new autosuggest lookup. Every
				// branch below follows the same pattern.
				searchBar.changeListenersDisabled = true;
				searchBar.edit_text.setText(currentSearchObject.searchAroundCityString);
				searchBar.changeListenersDisabled = false;

				String searchString = searchBar.edit_text.getText().toString();

				if (searchString.contains("'")) {
					searchString.replace("'", "''");
				}

				hideAutosuggestList();
				// Results around a city are only loaded for a non-empty city string. An empty one
				// just closes the suggestions.
				if (currentSearchObject.searchAroundCityString != null && currentSearchObject.searchAroundCityString.length() > 0) {
					getResultsAroundLocation(currentSearchObject.searchAroundCityString);
					clearFiltersButton.setVisibility(View.GONE);
				}
			} else {
				if (currentSearchObject.searchResultType == 1) {
					if (searchBar == null) {
						searchBar = (ClearableEditText)findViewById(R.id.searchBar);
				    }
					searchBar.changeListenersDisabled = true;
					searchBar.edit_text.setText(currentSearchObject.region);
					searchBar.changeListenersDisabled = false;
					hideAutosuggestList();

					String searchString = currentSearchObject.normalizedRegion;
					// Single quotes are doubled so the value can sit inside an SQL string literal,
					// e.g. a'b becomes a''b.
					if (searchString.contains("'")) {
						searchString = searchString.replace("'", "''");
					}

					// Choosing a region makes it the only active scope. The around-location, city
					// and camping bounds are reset before the region results are shown.
					inRegion = true;
					inRegionString = searchString;
					inRegionCountryCode = currentSearchObject.countryCode;
					resetBoundsAroundLocation();
					resetBoundsCity();
					resetBoundsCamping();

					showResultsForRegion(true);
					clearFiltersButton.setVisibility(View.GONE);
				} else if (currentSearchObject.searchResultType == 2) {
					if (searchBar == null) {
						searchBar = (ClearableEditText)findViewById(R.id.searchBar);
				    }
					searchBar.changeListenersDisabled = true;
					searchBar.edit_text.setText(currentSearchObject.city);
					searchBar.changeListenersDisabled = false;
					hideAutosuggestList();

					String searchString = currentSearchObject.normalizedDestSearchString;
					if (searchString.contains("'")) {
						searchString = searchString.replace("'", "''");
					}
					// Choosing a city clears the around-location, region and camping scopes, so
					// only the city filter applies.
					inCity = true;
					inCityString = searchString;
					inCityCountryCode = currentSearchObject.countryCode;

					resetBoundsAroundLocation();
					resetBoundsRegion();
					resetBoundsCamping();
					showResultsForCity(true);
					clearFiltersButton.setVisibility(View.GONE);
				} else if (currentSearchObject.searchResultType == 0) {
					// A camping suggestion with poi id 0 has nothing to open and is ignored.
					if (currentSearchObject.poiId==0 ) return;
					if (searchBar == null) {
						searchBar = (ClearableEditText)findViewById(R.id.searchBar);
					}
					searchBar.changeListenersDisabled = true;
					searchBar.edit_text.setText(currentSearchObject.name);
					searchBar.changeListenersDisabled = false;
					hideAutosuggestList();

					zoekenCurrentListPosition = position;
					currentPoi = Poi.fromDatabase(poiDb, currentSearchObject.poiId);

	    			// The selected camping, its id and its position are kept in static fields so
	    			// other screens can read the active scope.
	    			inCamping = true;
					inCampingId = currentPoi.id;
	    			inCampingPoi = currentPoi;
	    			inCampingLocation = new SerializableLocation(currentPoi.lat, currentPoi.lon);
					resetBoundsAroundLocation();
					resetBoundsRegion();
					resetBoundsCity();
					AnwbDetail.setCaller("Search");
					showResultsForCamping(true);
					clearFiltersButton.setVisibility(View.GONE);
				}
				// The search term is recorded for region, city and camping picks, and also for
				// other types that start no search.
				textSearchTerm = currentSearchObject.name;
			}
		}
	};

	public static String inCityString;
	public static String inCityCountryCode;
	public static String inRegionString;
	public static String inRegionCountryCode;
	public static String inAroundLocationString;

	public static SerializableLocation  inAroundLocationLatLng;
	public static SerializableLocation  inCampingLocation;
	public static Poi inCampingPoi;
	public static StringBuilder topSelectedBuilder;
	public static boolean inCity;
	public static boolean inRegion;
	public static boolean inAroundLocation;
	public static boolean inCamping;
	public static int inCampingId;
	protected String currentSearchString;
	protected Bitmap currentBitmap;

	private boolean initial = true;
	Typeface antsanor = null;

	protected SearchResultItem searchItemNoResults;

	private boolean zoomToPoiSelection;

	protected static ArrayList<Poi> currentPoiMarkers;

	private boolean emptyGeoSearch;
	private BroadcastReceiver mFencingReciever;

	private boolean refreshMap;
	public static boolean initOfflineMap;

	public static MPWBounds boundsForResultsAroundLocation;
	private boolean keyboardShowing;
	public static boolean doFilter;
	private LinearLayout main_topbar_button_layout;
	private TextView filterBar;
	protected LinearLayout listViewLayout;
	protected Bitmap poiBitmapCamping;
	protected Bitmap poiBitmapCampingSelected;
	protected BitmapDescriptor poiIconCamping;
	protected BitmapDescriptor poiIconCampingSelected;
	protected ResourceProxyImpl resourceProxy;
	private FrameLayout layoutContentList;
	long start;
	private LinearLayout progress;

	protected boolean noResultsShow;
	private LinearLayout layoutAutosuggestList;
	protected View noResults;
	private boolean resetMap;
	private Drawable geenFotoListDrawable;
	protected View aroundCityResultsListItem;
	private CancellationSignal cancellationSignal;
	private  MpwMap mapMpw;
	private Marker currentlySelectedMarker;
	private boolean listForDeltaDistance;
	protected int offlineMapZoomLevel;

	private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a real change in allowed map traffic triggers work. Repeated broadcasts with
			// the same state do nothing.
			if (intent.getExtras() != null) {
				if (mapTrafficAllowed != Utils.isMapInternetTrafficAllowed(AnwbList.this)) {
					mapTrafficAllowed = Utils.isMapInternetTrafficAllowed(AnwbList.this);
					// Text watcher events are muted while the screen switches online or offline,
					// so UI updates do not start a lookup.
					if (searchBar != null) {
						searchBar.changeListenersDisabled = true;
					}
					if (mapTrafficAllowed) {
						Log.e(LOG_TAG, "############### NETWORK WENT ONLINE");
						showFilterSelection();
						setOnline();
					} else {
						Log.e(LOG_TAG, "############### NETWORK WENT OFFLINE; There's no network connectivity");
						setOffline();
					}
					if (searchBar != null) {
						searchBar.changeListenersDisabled = false;
					}
				}
			}
		}
	};

	private ItemBuilder poiBuilder = new ItemBuilder() {
		@Override
		public int getItemResource(Object item) {
			return R.layout.listing_row;
		}

		@Override
		public Object cursorToItem(Context context, Cursor cursor) {
			return Poi.fromCursor(cursor);
		}

		@Override
		public void Build(int position, Object item, View view, Activity activity) {
			Poi poi = (Poi) item;
			// The holder is cached in the row's tag, so recycled rows skip the view lookup.
			viewHolder = (BBPoiListViewHolder) view.getTag();
			if (viewHolder == null) {
				viewHolder = PoiListUtils.creatViewHolder(view);
				view.setTag(viewHolder);
			}
			PoiListUtils.builtPoiListItem(AnwbList.this, poi, view, viewHolder, null);
		}
	};

	private final TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {

			// Text set by code, with changeListenersDisabled raised, is ignored here, so only user
			// typing queries the database.
			if (searchBar.changeListenersDisabled) {
				return;
			}

			// While the global reset flag is set, edits are ignored, so clearing the bar during a
			// reset does not reopen suggestions.
			if (resetGobal) {
				return;
			}
			String searchString = s.toString();
			Log.e(LOG_TAG, "#### textWatcher; searchString: " + searchString);

			// Non-empty input is trimmed and lower-cased with the default locale before the query.
			// An empty bar still queries, with forceShow set, so the list can be shown for blank
			// input.
			if (searchString.length() > 0) {
				searchString = searchString.trim().toLowerCase(Locale.getDefault());
				currentSearchString = searchString;
				getAutoSuggestData(searchString,  true, false);
				autosuggest  = true;
		} else {
			getAutoSuggestData("", true, true);
		}
	}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		};

		/**
		 * Runs an autosuggest lookup off the UI thread and fills the suggestion list with the
		 * result. forceShow also shows an empty result and drops the around-city button.
		 */
		private final void getAutoSuggestData(final String 	searchString,
				final boolean isAutoSuggest,
				final boolean forceShow) {
			Log.e(LOG_TAG, "#### getAutoSuggestData; searchString: " + searchString + ", isAutoSuggest: " + isAutoSuggest);
			if (autoSuggestLock == null) {
				autoSuggestLock = new Object();
			}
			synchronized (autoSuggestLock) {
			currentAsyncTaskGetAutosuggestData = new AsyncTask<String, Void, LinkedList<SearchResultItem>>() {
				@Override
				protected LinkedList<SearchResultItem> doInBackground(String... searchString) {
					dataSearch = true;
					LinkedList<SearchResultItem> list = null;
					// The list is reused and cleared on each lookup rather than reallocated.
					// searchByName may then replace it.
					if (searchMatches == null) {
						searchMatches = new ArrayList<SearchResultItem>();
					} else {
						searchMatches.clear();
					}
						// The cancellable query is used where the platform supports it. Otherwise
						// the locked searchByName path runs.
						if (isQueryCancellationSupported()) {
							list = DBM_16.searchByNameCancellable(AnwbList.this, forceShow, searchString);
						} else {
							// When forceShow is set, the around-city button is left out of the
							// results.
							list = searchByName(searchString[0], forceShow ? false : true);
						}
					return list;
				}
				@Override
				protected void onPostExecute(final LinkedList<SearchResultItem> searchResult) {
					// A null or empty result only replaces the list when forceShow is set.
					// Otherwise the previous suggestions stay on screen.
					if (searchResult != null && searchResult.size() > 0) {
						currentLocation  = LocationHelper.getCurrentLocation2(AnwbList.this);
						currentLocation = LocationHelper.getCurrentLocation(AnwbList.this);

						fillAutoSuggestionList(searchResult, false);

					}
					else if (forceShow) {
						fillAutoSuggestionList(searchResult, forceShow);
					}
					// The analytics event is logged for every finished lookup, including empty
					// ones, with the string passed in, not the raw text.
					Map<String, String> parms = new HashMap<String, String>();
				   parms.put("naam",searchString);
				   FlurryAgent.logEvent("zoekcampingsnaam", parms);
					}
			}.execute(searchString);
			}
		}

	// Looks up regions, cities and campings matching the search string and builds the autosuggest list.
	private final LinkedList<SearchResultItem> searchByName(String searchString, boolean showAroundCityButton) {
		LinkedList<SearchResultItem> searchResultsList = null;
			// A null string yields null, which the autosuggest task shows only when forceShow is
			// set.
			if (searchString==null) {
				return null;
			}

			// The lock keeps one autosuggest query at a time against the shared result list in
			// DBM.
			synchronized (DBM.autosuggestListLock) {
				// Matching uses the string with character variations removed and then lower-cased.
				// The result list is built from the string as it was passed in.
				String searchStringLower = MpwStringUtils.removeCharExtensionVariations(searchString).toLowerCase(Locale.getDefault());
				if (LocationHelper.locationHelper == null) {
					LocationHelper.locationHelper  = new LocationHelper(this);
				}
				searchMatches = DBM.getResultItemsOnSearchStringForRegionCityAndPoi(this,
						getPoiDb(this),
						searchStringLower);
				EventLogger.logEvent(this, "search.query");

				searchResultsList = createSearchResultsList(this, searchString, showAroundCityButton, searchMatches);
			}

			return searchResultsList;
	}
}
