/*
 * Searches campsite rows in a local SQLite database and shows them as a paged list or on a map
 * that switches between an online Google map and an offline osmdroid map. Typing runs a background
 * autosuggest query that gives sectioned regions, cities and campsites. A tapped item sets one of
 * four static scope flags, and later list, map and count queries are built as SQL text from that
 * scope plus the DBM filter clause, checked in the order around-location, region, city, camping.
 * Search state is static, saved in the instance bundle and cleared by reset(). onResume consumes
 * the resetData, reloadData, initOfflineMap and doFilter flags in that order.
 */
package com.talsarel.BedAndBreakfast.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talsarel.BedAndBreakfast.BuildConfig;
import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.adapter.AutosuggestAdapter;
import com.talsarel.BedAndBreakfast.adapter.viewHolder.BBPoiListViewHolder;
import com.talsarel.BedAndBreakfast.db.ContentDatabaseHelper;
import com.talsarel.BedAndBreakfast.db.DBM;
import com.talsarel.BedAndBreakfast.db.DBM_16;
import com.talsarel.BedAndBreakfast.db.model.MpwQuery;
import com.talsarel.BedAndBreakfast.list.PoiListUtils;
import com.talsarel.BedAndBreakfast.maps.PoiMap;
import com.talsarel.BedAndBreakfast.maps.PoiMap_16;
import com.talsarel.BedAndBreakfast.model.CountryList;
import com.talsarel.BedAndBreakfast.model.Poi;
import com.talsarel.BedAndBreakfast.model.PromotionsList;
import com.talsarel.BedAndBreakfast.model.SearchResultItem;
import com.talsarel.BedAndBreakfast.model.Settings;
import com.talsarel.BedAndBreakfast.service.FencingService;
import com.talsarel.BedAndBreakfast.uiparts.CampingsMenuFragmentActivity;
import com.talsarel.BedAndBreakfast.uiparts.ClearableEditText;
import com.talsarel.BedAndBreakfast.uiparts.ClearableEditTextListener;
import com.talsarel.BedAndBreakfast.uiparts.SAutoBgButton;
import com.talsarel.BedAndBreakfast.utils.Utils;
import com.talsarel.framework.db.model.QueryResultListener;
import com.talsarel.framework.draw.MpwDrawingUtils;
import com.talsarel.framework.iap.Product;
import com.talsarel.framework.list.MPWListview;
import com.talsarel.framework.list.adapter.ItemBuilder;
import com.talsarel.framework.list.adapter.MPWPagedAdapter;
import com.talsarel.framework.maps.LocationHelper;
import com.talsarel.framework.maps.OfflineMap;
import com.talsarel.framework.maps.listener.model.MpwMapStatus;
import com.talsarel.framework.maps.model.MPWBounds;
import com.talsarel.framework.maps.model.OnClickEvent;
import com.talsarel.framework.maps.model.SerializableLocation;
import com.talsarel.framework.maps.ui.MpwMapGv2Osm;
import com.talsarel.framework.misc.MpwEventListener;
import com.talsarel.framework.mpwmaps.listener.MpwMapListener;
import com.talsarel.framework.mpwmaps.model.MapProjection;
import com.talsarel.framework.mpwmaps.ui.MpwMap;
import com.talsarel.framework.utils.MpwDialogs;
import com.talsarel.framework.utils.MpwServerUtils;
import com.talsarel.framework.utils.MpwStringUtils;
import com.talsarel.framework.utils.MpwUtils;
import com.talsarel.pims.EventLogger;
import com.talsarel.pims.PIMS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.ResourceProxyImpl;

/**
 * Deprecation warnings are silenced for the whole class, which calls Resources.getColor(int) and
 * getDrawable(int), GoogleMap.setOnCameraChangeListener and the map fragment's getMap; newer
 * platform and Maps releases mark these deprecated. As a ClearableEditTextListener the activity
 * receives onClearEditText and onTextChanged from the search bar once initSearchBar has registered
 * it.
 */
@SuppressWarnings("deprecation")
public final class AnwbList extends CampingsMenuFragmentActivity implements ClearableEditTextListener {
	/**
	 * Decimal-degree point; initOnlineMap moves the camera to these same values, written there as
	 * literals, at zoom 4 when no search scope is set.
	 */
	public static final double DEFAULT_EUROPE_CENTER_LAT = 48.6908333333;
	public static final double DEFAULT_EUROPE_CENTER_LON = 9.14055555556;
	/**
	 * Codes for currentMapDisplayStatus, which the code writes as bare numbers. Every reset path
	 * sets 2 and each list/map switch sets 6. onCameraChange turns 3 into 4 and 4 into 2,
	 * swallowing one camera event each time. setQuerySort limits the list to the visible map only
	 * while the status is 3 or 4.
	 */
	public static final int MAP_POIS_ALL = 2;
	private static final int MAP_POIS_PRODUCT = 3;
	private static final int MAP_POIS_PRODUCT_ZOOMED_TO = 4;
	public static final int MAP_POIS_SCREEN_SELECTION = 6;
	/**
	 * Class.toString() prefixes "class ", so every log line is tagged "class
	 * com.talsarel.BedAndBreakfast.ui.AnwbList" rather than the simple class name.
	 */
	protected static final String LOG_TAG = AnwbList.class.toString();
	public static final String PERCENT_SINGLEQUOTE = "%' ";
	private static final String TOON_CAMPINGS_IN_EEN_STRAAL_VAN_50_KM_ROND_DE_OPGEGEVEN_LOCATIE = "Toon campings in een straal van 50 km rond de opgegeven locatie";
	private static final String TOON_CAMPINGS_ROND_OPGEGEVEN_LOCATIE ="Toon campings rond opgegeven locatie";
	/**
	 * Marker type codes. Offline markers are always added with the literal 2, and the marker-click
	 * listener set in initMap reacts only to type 2, casting the pointer it receives to Poi.
	 */
	public static final int MARKER_TYPE_BUBBLE = 1;
	public static final int MARKER_TYPE_POI = 2;
	/**
	 * Page size for the paged list; the setListProperties calls pass the literal 50.
	 */
	private static final int LIST_NR_OF_ITEMS_FOR_PAGE = 50;
	/**
	 * Static last-known position. Autosuggest results, the offline map set-up and
	 * queryResultListener refresh it. clearData nulls it, so the next list result fetches a new
	 * fix before it computes distances.
	 */
	protected static SerializableLocation currentLocation;
	/**
	 * 25 km expressed in metres; both getResultsAroundLocation overloads pass the same 25000.0
	 * literal to DBM.calculateLatLonDeltaForDistance.
	 */
	private static final double GEO_SEARCH_DISTANCE = 25 * 1000d;

	/**
	 * Static; onRestart sets it to false the first time it runs after onCreate.
	 */
	public static boolean NOTrefreshListMap;

	private String searchBarEditTextHint;
	/**
	 * A single instance reused for every search. getAroundCityResultsSearchItem overwrites its
	 * label and search string each time, so an older list that still holds it shows the latest
	 * text.
	 */
	private SearchResultItem searchItemAroundCity;
	protected boolean autosuggest;

	/**
	 * Static request raised by reset(). The next onResume forces list view, calls resetData() and
	 * then clears the flag; onReturnFromBackground only disables the text listeners while it is
	 * set.
	 */
	public static boolean resetData;

	/**
	 * True from onCreate until the first onRestart, which consumes it.
	 */
	private boolean onCreateCalled;

	/**
	 * Set by resetData() so that initList rebuilds the list view instead of reusing it; initList
	 * clears it again afterwards.
	 */
	private boolean recreateList;

	protected ArrayList<MarkerOptions> bubbleMarkers;
	private View middle_topbar_filter_layout;
	/**
	 * Static, so the value survives activity recreation within the process; the MAP_POIS_
	 * constants give the codes.
	 */
	public static int currentMapDisplayStatus;

	/**
	 * Last value seen from Utils.isMapInternetTrafficAllowed. registerReceiver takes a snapshot
	 * and mConnReceiver acts only when the value changes, so repeated connectivity broadcasts with
	 * the same outcome do nothing.
	 */
	private boolean mapTrafficAllowed;

	/**
	 * The autosuggest item tapped last; clearData drops it.
	 */
	private SearchResultItem currentSearchObject;
	protected AutosuggestAdapter autosuggestAdapter;
	/**
	 * Static; set just before AnwbDetail is started from a list row, a camping suggestion or the
	 * map panel. clearFilters, resetData and reset set it to null.
	 */
	public static Poi currentPoi;
	/**
	 * The POI whose marker is drawn as selected. The marker loops compare each POI id with it, so
	 * the selection survives a redraw of the map; clearData clears it.
	 */
	protected Poi clickedPoi;
	/**
	 * Static request that onResume consumes through reloadData(), which clears it on both of its
	 * paths.
	 */
	public static boolean reloadData;
	/** Specifies that this page shows the promotions list. */
	public static boolean isPromotionsList;
	/**
	 * Static search text, kept across instances and in the saved bundle. onPause copies the bar's
	 * current text into it. onResume and onReturnFromBackground write it back with the listeners
	 * disabled, so restoring it starts no query.
	 */
	public static String textSearchTerm;
	/**
	 * Boxed; setViewType replaces null with 0. Type 3 adds an extra title row to the suggestions,
	 * type 4 leaves the focusability of the search field as it is, and textSearchInList sets it to
	 * DBM.SEARCH_BY_NAME.
	 */
	public static Integer currentSearchType;
	// current view type: 0 = list view, 1 = map view
	public int currentViewType = 0;

	protected String currentCountry = null;
	protected String currentCategory = null;
	/**
	 * Maps a Google Maps marker id to its POI, so a tapped marker leads back to its campsite.
	 * Selecting or deselecting replaces the marker, so the entry moves to the new id each time;
	 * clearMap and clearData empty the map.
	 */
	private  HashMap<String, Poi> mapPois = new HashMap<String, Poi>();
	/**
	 * Reused builder for the result-count title; showNumberOfResults resets its length before each
	 * use.
	 */
	private StringBuilder sb = new StringBuilder();

	private View listview_no_results_found;
	protected LinearLayout map_products_no_position;
	protected ListView listview_autosuggest;
	protected View mapPanel;
	/**
	 * Position of the last tapped list or suggestion row; goBack and any change of sort order
	 * reset it to 0.
	 */
	protected int zoekenCurrentListPosition;

	private RelativeLayout activityRootView;

	/**
	 * Kept so that cancelLongTasks can cancel the visible-POI query; only the API 16+ branch of
	 * showPoisForVisibleMapBounds stores it.
	 */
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

	/**
	 * Matches from the last autosuggest search. The background task clears it first, searchByName
	 * then replaces it with the list DBM returns, and clearData nulls it.
	 */
	private ArrayList<SearchResultItem> searchMatches;

	public MPWListview listView;

	/**
	 * Static guard raised by reset(); while it is true the TextWatcher ignores every text change.
	 * onResume lowers it near its end, after the search text has been restored.
	 */
	public static boolean resetGobal;
	private LayoutInflater li;
	/**
	 * Drawables for offline markers, built lazily from the decoded icon bitmaps by
	 * initCampingPoiMarker and initPoiCampingSelectedMarker.
	 */
	private BitmapDrawable selectedDrawable;
	private BitmapDrawable deselectedDrawable;

	/**
	 * Created on first use. It serialises only the creation and launch of autosuggest tasks on the
	 * calling thread, not the background queries themselves.
	 */
	private Object autoSuggestLock;
	private TextView campingZoekenTitle;
	/**
	 * Current online tile choice, 1 or 2. onResume resets it to null, and toggleMapSat turns null
	 * into 1 before flipping it, so the first toggle after a resume always selects 2.
	 */
	private Integer currentMapOrSatView;
	/**
	 * Results of the last name-or-city text match from textSearchInList; buildList shows them in a
	 * fresh paged adapter.
	 */
	private ArrayList<Poi> currentlyViewedList;
	private Dialog dialog;
	protected LinearLayout horizontalLine10;
	protected LinearLayout horizontalLine9;
	protected TextView meldingAfstandHemelsbreed;
	private TextView offlineAreaText;
	/**
	 * Saved and restored with the instance; when it is set, onResume shows the suggestions once
	 * and clears it.
	 */
	protected boolean restoreAutosuggestView;

	/**
	 * Handles taps on campsite rows. The bar's text is saved first so it can be restored on
	 * return. The row's POI then becomes currentPoi, and the detail screen opens with caller
	 * "Action" for the promotions list and "List" otherwise.
	 */
	private final AdapterView.OnItemClickListener listViewItemListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long rowid) {
			saveSearchTerm();

			zoekenCurrentListPosition=position;

			currentPoi = (Poi)parent.getItemAtPosition(position);

			MpwUtils.hideKeyboard(v);
			Log.e(LOG_TAG, "CLICKED DBM.currentPoi: " + currentPoi);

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

	/**
	 * Dispatches on the tapped suggestion. The around-city row geocodes the text; type 1 sets the
	 * region scope, type 2 the city scope and type 0 the single-camping scope. Each of these
	 * resets the other scopes and runs its query with zoom. Title rows and type 10 placeholders
	 * return before anything changes, and every handled case hides the clear-filters button.
	 */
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
			// hideMapPanel also gives a selected online marker its normal icon back.
			hideMapPanel(null);
			noResultsShow = false;
			if (clearFiltersButton == null) {
				clearFiltersButton = (SAutoBgButton)findViewById(R.id.clearFiltersButton);
		    }

			Log.e(LOG_TAG, "#### currentSearchObject: " + currentSearchObject);

			MpwUtils.hideKeyboard(v);
			// The around-city row: getResultsAroundLocation geocodes the text and sets the around
			// scope only once a location comes back. textSearchTerm is not updated on this path,
			// because that assignment sits in the other branch.
			if (currentSearchObject.isSearchAroundCity) {
				if (searchBar == null) {
					searchBar = (ClearableEditText)findViewById(R.id.searchBar);
				}
				// Raised so that writing the label does not fire the TextWatcher and start a new
				// autosuggest query for it; the same guard wraps each programmatic setText in this
				// class.
				searchBar.changeListenersDisabled = true;
				searchBar.edit_text.setText(currentSearchObject.searchAroundCityString);
				searchBar.changeListenersDisabled = false;

				String searchString = searchBar.edit_text.getText().toString();

				if (searchString.contains("'")) {
					searchString.replace("'", "''");
				}

				hideAutosuggestList();
				// An empty around string is never geocoded, and the list stays as it was.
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

					// Stored as shown; the queries that use it double its single quotes.
					String searchString = currentSearchObject.normalizedRegion;

					// The scope fields are static, so they outlive this instance and are saved in
					// onSaveInstanceState. The other three scopes are cleared, so every precedence
					// check elsewhere lands on the region.
					inRegion = true;
					inRegionString = searchString;
					inRegionCountryCode = currentSearchObject.countryCode;
					resetBoundsAroundLocation();
					resetBoundsCity();
					resetBoundsCamping();

					// true zooms the map to the region's results; the re-displays elsewhere pass
					// false and keep the camera where it is.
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

					// The normalized destination string serves as the city key. showResultsForCity
					// compares it with = rather than LIKE, together with the country code.
					String searchString = currentSearchObject.normalizedDestSearchString;
					inCity = true;
					inCityString = searchString;
					inCityCountryCode = currentSearchObject.countryCode;

					resetBoundsAroundLocation();
					resetBoundsRegion();
					resetBoundsCamping();
					showResultsForCity(true);
					clearFiltersButton.setVisibility(View.GONE);
				} else if (currentSearchObject.searchResultType == 0) {
					// A zero poiId returns before anything changes, so the bar keeps the typed
					// text and no camping scope is set.
					if (currentSearchObject.poiId==0 ) return;
					if (searchBar == null) {
						searchBar = (ClearableEditText)findViewById(R.id.searchBar);
					}
					searchBar.changeListenersDisabled = true;
					searchBar.edit_text.setText(currentSearchObject.name);
					searchBar.changeListenersDisabled = false;
					hideAutosuggestList();

					zoekenCurrentListPosition = position;
					// The full row is loaded so that the scope keeps its coordinates; the
					// precedence checks elsewhere choose showResultsForCamping only while
					// inCampingLocation is non-null.
					currentPoi = Poi.fromDatabase(poiDb, currentSearchObject.poiId);

	    			inCamping = true;
					inCampingId = currentPoi.id;
	    			inCampingPoi = currentPoi;
	    			inCampingLocation = new SerializableLocation(currentPoi.lat, currentPoi.lon);
					resetBoundsAroundLocation();
					resetBoundsRegion();
					resetBoundsCity();
					// Caller tag passed to AnwbDetail; the other paths pass "List", "Action" or
					// "Map".
					AnwbDetail.setCaller("Search");
					showResultsForCamping(true);
					clearFiltersButton.setVisibility(View.GONE);
				}
				// Kept so that the saved state and the next onResume restore the label; onPause
				// later overwrites it with whatever the bar holds at that time.
				textSearchTerm = currentSearchObject.name;
			}
		}
	};

	public static String inCityString;
	public static String inCityCountryCode;
	public static String inRegionString;
	public static String inRegionCountryCode;
	// Either text (String) OR lat, lng (SerializableLocation) will have a value!!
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

	// Bounds of 25 km around the (input) location, used for the results around that location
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

	/**
	 * registerReceiver registers it for CONNECTIVITY_CHANGE and onPause removes it. Only a change
	 * in whether map traffic is allowed matters: going online re-shows the filter summary and
	 * switches the map online, going offline switches it offline. Broadcasts without extras are
	 * ignored.
	 */
	private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getExtras() != null) {
				if (mapTrafficAllowed != Utils.isMapInternetTrafficAllowed(AnwbList.this)) {
					mapTrafficAllowed = Utils.isMapInternetTrafficAllowed(AnwbList.this);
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

	/**
	 * Binds rows for MPWListview. Every item uses listing_row and cursor rows become Poi objects.
	 * Build reuses the view holder stored in the row's tag, or creates one and stores it, then
	 * fills the row through PoiListUtils.
	 */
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
			// Recycled rows already carry a holder in their tag; only rows seen for the first time
			// get a new one.
			viewHolder = (BBPoiListViewHolder) view.getTag();
			if (viewHolder == null) {
				viewHolder = PoiListUtils.creatViewHolder(view);
				view.setTag(viewHolder);
			}
			PoiListUtils.builtPoiListItem(AnwbList.this, poi, view, viewHolder, null);
		}
	};

	/**
	 * Turns each user edit into an autosuggest query. Non-empty text is trimmed and lower-cased
	 * with the default locale, so "  Ams " becomes "ams", which is stored as currentSearchString.
	 * An empty field requests the forced empty-string list instead.
	 */
	private final TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {

			// Both guards skip programmatic changes: changeListenersDisabled covers setText calls,
			// and resetGobal covers the time between reset() and the end of the next onResume.
			if (searchBar.changeListenersDisabled) {
				return;
			}

			if (resetGobal) {
				return;
			}
			String searchString = s.toString();
			Log.e(LOG_TAG, "#### textWatcher; searchString: " + searchString);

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
		 * Each call launches a fresh AsyncTask, and earlier tasks keep running. On API 16+ the
		 * query goes through DBM_16.searchByNameCancellable with forceShow. Otherwise it goes
		 * through searchByName, which adds the around-city row only when forceShow is false.
		 * dataSearch is set when the background work starts.
		 */
		private final void getAutoSuggestData(final String 	searchString,
				final boolean isAutoSuggest,
				final boolean forceShow) {
			Log.e(LOG_TAG, "#### getAutoSuggestData; searchString: " + searchString + ", isAutoSuggest: " + isAutoSuggest);
			if (autoSuggestLock == null) {
				autoSuggestLock = new Object();
			}
			// The lock covers only building and starting the task; searchByName takes
			// DBM.autosuggestListLock for its own database work.
			synchronized (autoSuggestLock) {
			currentAsyncTaskGetAutosuggestData = new AsyncTask<String, Void, LinkedList<SearchResultItem>>() {
				@Override
				protected LinkedList<SearchResultItem> doInBackground(String... searchString) {
					dataSearch = true;
					LinkedList<SearchResultItem> list = null;
					if (searchMatches == null) {
						searchMatches = new ArrayList<SearchResultItem>();
					} else {
						searchMatches.clear();
					}
						if (isQueryCancellationSupported()) {
							list = DBM_16.searchByNameCancellable(AnwbList.this, forceShow, searchString);
						} else {
							// Example: typing "ams" gives forceShow false, so the list gets the
							// around-city row when online. Tapping an empty field gives forceShow
							// true and no such row.
							list = searchByName(searchString[0], forceShow ? false : true);
						}
					return list;
				}
				@Override
				protected void onPostExecute(final LinkedList<SearchResultItem> searchResult) {
					if (searchResult != null && searchResult.size() > 0) {
						currentLocation  = LocationHelper.getCurrentLocation2(AnwbList.this);
						currentLocation = LocationHelper.getCurrentLocation(AnwbList.this);

						// A non-empty result always renders. forceShow only affects the empty case
						// below, and fillAutoSuggestionList draws nothing for an empty or null
						// list.
						fillAutoSuggestionList(searchResult, false);

					}
					else if (forceShow) {
						fillAutoSuggestionList(searchResult, forceShow);
					}
					// Logged for every finished search, empty or not, with the raw string under
					// "naam".
					Map<String, String> parms = new HashMap<String, String>();
				   parms.put("naam",searchString);
				   FlurryAgent.logEvent("zoekcampingsnaam", parms);
					}
			}.execute(searchString);
			}
		}

	// Looks up regions, cities and campings matching the search string and builds the autosuggest list.
	private final LinkedList<SearchResultItem> searchByName(String searchString, boolean showAroundCityButton) {
		// A null string yields null, which onPostExecute treats like an empty result.
		LinkedList<SearchResultItem> searchResultsList = null;
			if (searchString==null) {
				return null;
			}

			// Serialises with onBackPressed, which nulls DBM.autosuggestList under the same lock.
			synchronized (DBM.autosuggestListLock) {
				// Character variants are folded and the result is lower-cased for matching; the
				// original text is still used for the label of the around-city row.
				String searchStringLower = MpwStringUtils.removeCharExtensionVariations(searchString).toLowerCase(Locale.getDefault());
				// The shared static helper is created on demand before DBM is queried.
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

	/**
	 * Builds the suggestion list in a fixed order: region title and regions, city title and
	 * cities, the optional around-city row, then the campsite title and campsites. Each section
	 * copies the matches of its kind, skipping a value already present anywhere in the list, and
	 * adds a type-10 placeholder when it gets none. Example: matches in region Zeeland with cities
	 * Vlissingen and Middelburg give one region row and two city rows.
	 */
	private LinkedList<SearchResultItem> createSearchResultsList(Activity context, String searchString, boolean showAroundCityButton, ArrayList<SearchResultItem> searchMatches){
		int regionItemsAdded = 0;
		SearchResultItem i = null;
		LinkedList<SearchResultItem> viewedListStructure = new LinkedList<SearchResultItem>();

		//region
		viewedListStructure.add(new SearchResultItem(true, context.getString(R.string.search_section_region)));
		if(searchMatches!=null && searchMatches.size()>0){
			for(Iterator<SearchResultItem> iterator = searchMatches.iterator(); iterator.hasNext();){
				i = iterator.next();
				if(i.inRegion && i.region!=null && !containsRegionEntry(viewedListStructure, i.region)){
					// Copies are added so the items in searchMatches keep their own flags; the
					// copy's type and searchTerm decide how a tap on it is handled.
					final SearchResultItem searchResultItem = new SearchResultItem(i);
					searchResultItem.inRegion = true;
					searchResultItem.searchResultType = 1;
					searchResultItem.searchTerm = searchResultItem.normalizedRegion;
					viewedListStructure.add(searchResultItem);
					regionItemsAdded++;
				}
			}
		}
		
		// The click listener ignores type 10 placeholders, so the section shows a message that
		// cannot be picked.
		if (regionItemsAdded == 0) {
			viewedListStructure.add(getNoResultsSearchItem());
		}
		
		int cityItemsAdded = 0;
		viewedListStructure.add(new SearchResultItem(true, getString(R.string.search_section_city)));
		if(searchMatches!=null && searchMatches.size()>0){
			for(Iterator<SearchResultItem> iterator = searchMatches.iterator(); iterator.hasNext();){
				i = iterator.next();
				if(i.inCity && i.city!=null && !containsCityEntry(viewedListStructure, i.city)){
					final SearchResultItem searchResultItem = new SearchResultItem(i);
					searchResultItem.inCity = true;
					searchResultItem.searchResultType = 2;
					searchResultItem.searchTerm = searchResultItem.normalizedDestSearchString;
					viewedListStructure.add(searchResultItem);
					cityItemsAdded++;
				}
			}
		}
		
		if (cityItemsAdded == 0) {
			viewedListStructure.add(getNoResultsSearchItem());
		}
		
		// Added only on request and with an internet connection, since getResultsAroundLocation
		// does nothing without one.
		if(showAroundCityButton){
			if (MpwServerUtils.isInternetConnected(this)) {
				viewedListStructure.add(getAroundCityResultsSearchItem(searchString));
			}
		}
		

		int poiItemsAdded = 0;
		// The same pattern for campsites, deduplicated by name, so two campsites that share a name
		// show only once.
		viewedListStructure.add(new SearchResultItem(true, getString(R.string.search_section_campings)));
		if(searchMatches!=null && searchMatches.size()>0){
			for(Iterator<SearchResultItem> iterator = searchMatches.iterator(); iterator.hasNext();){
				i = iterator.next();
				if(i.inName && i.name!=null && !containsNameEntry(viewedListStructure, i.name)){
					final SearchResultItem searchResultItem = new SearchResultItem(i);
					searchResultItem.inName = true;
					searchResultItem.searchResultType = 0;
					searchResultItem.searchTerm = searchResultItem.normalizedSearchString;
					viewedListStructure.add(searchResultItem);
					poiItemsAdded++;
				}
			}
		}
		
		if (poiItemsAdded == 0) {
			viewedListStructure.add(getNoResultsSearchItem());
		}
		return viewedListStructure;		
	}
	
	/**
	 * A new placeholder on each call, typed 10 so that taps on it are ignored.
	 */
	private SearchResultItem getNoResultsSearchItem() {
		SearchResultItem searchItemNoResults = new SearchResultItem();
		searchItemNoResults.name = getString(R.string.search_cell_no_result_title);
		searchItemNoResults.searchResultType = 10;
		return searchItemNoResults;
	}

	/**
	 * The label is the resource text, a space and the raw search string; searchAroundCityString
	 * carries the text that a tap will geocode.
	 */
	private SearchResultItem getAroundCityResultsSearchItem(String searchString) {
		
		if (searchItemAroundCity == null) {
			searchItemAroundCity = new SearchResultItem();
			searchItemAroundCity.isSearchAroundCity = true;
		}
		searchItemAroundCity.name = new StringBuilder(getString(R.string.search_cell_city_no_result_line1)).append(" ").append(searchString).toString();
		searchItemAroundCity.searchAroundCityString = searchString;
		return searchItemAroundCity;
	}

	/**
	 * Inflated without a parent, so the layout parameters of the XML root are not applied until
	 * the view is attached somewhere.
	 */
	private final View getAroundCityResultsListItem(){
		
		if(li==null){
			li = LayoutInflater.from(this);
		}
		return li.inflate(R.layout.listing_row_with_button, null);	
	}
	
	/**
	 * Linear scan over every row added so far, in any section; the first row with an equal region
	 * string counts as present.
	 */
	protected boolean containsRegionEntry(LinkedList<SearchResultItem> viewedListStructure, String region){
		if(viewedListStructure!=null && viewedListStructure.size()>0){
			for (Iterator<SearchResultItem> iterator = viewedListStructure.iterator(); iterator.hasNext();) {
				SearchResultItem i = iterator.next();
				if(i.region!=null && i.region.equals(region)){
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * The same scan, keyed on the city string.
	 */
	protected boolean containsCityEntry(LinkedList<SearchResultItem> viewedListStructure, String city){
		if(viewedListStructure!=null && viewedListStructure.size()>0){
			for (Iterator<SearchResultItem> iterator = viewedListStructure.iterator(); iterator.hasNext();) {
				SearchResultItem i = iterator.next();
				if(i.city!=null && i.city.equals(city)){
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * The same scan, keyed on the name.
	 */
	protected boolean containsNameEntry(LinkedList<SearchResultItem> viewedListStructure, String name){
		if(viewedListStructure!=null && viewedListStructure.size()>0){
			for (Iterator<SearchResultItem> iterator = viewedListStructure.iterator(); iterator.hasNext();) {
				SearchResultItem i = iterator.next();
				if(i.name!=null && i.name.equals(name)){
					return true;
				}
			}
		}
		
		return false;
	}
	/**
	 * Renders on the UI thread; runOnUiThread runs at once when already on that thread, as it is
	 * from onPostExecute. The adapter, click listener, selector and keyboard-hiding scroll
	 * listener are set up once. Each call clears the adapter and refills it, with title rows added
	 * as separators, then switches the screen into suggestion mode.
	 */
	protected void fillAutoSuggestionList(LinkedList<SearchResultItem> searchResultsList, boolean showAround){
		Log.e(LOG_TAG, "#### fillAutoSuggestionList");

		runOnUiThread(new Runnable() {
			public void run(){
				
				if(searchBar==null){
					searchBar = (ClearableEditText)findViewById(R.id.searchBar);
				}
				searchBar.edit_text.setCursorVisible(true);
				searchBar.requestFocus();
				searchBar.invalidate();

				if (searchResultsList != null && searchResultsList.size()>0) {

					if(listview_autosuggest==null){
						listview_autosuggest = (ListView)findViewById(R.id.listview_autosuggest);
					}

					// clearData nulls the adapter, so the next fill builds a new one and wires the
					// listeners again.
					if(autosuggestAdapter == null) {
						autosuggestAdapter = new AutosuggestAdapter(AnwbList.this, R.layout.listing_row_search_result, new LinkedList<SearchResultItem>());
						listview_autosuggest.setAdapter(autosuggestAdapter);
						listview_autosuggest.setOnItemClickListener(onAutosuggestItemClickListener);
						listview_autosuggest.setSelector(R.drawable.list_item_selector);
						listview_autosuggest.setOnScrollListener(new AbsListView.OnScrollListener() {
							public void onScrollStateChanged(AbsListView view, int scrollState){
								// Any scroll movement hides the keyboard; the idle state leaves it
								// as it is.
								if(scrollState!=SCROLL_STATE_IDLE){
									MpwUtils.hideKeyboard(view);
								}
							}
							public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount){
							}
						});
					}
					listview_autosuggest.requestFocus();
					listview_autosuggest.setDivider(new ColorDrawable(getResources().getColor(R.color.color_light_grey)));
					listview_autosuggest.setDividerHeight(1);
					autosuggestAdapter.clear();

					// Only type 3 adds a leading title row.
					switch(currentSearchType){
					case 3:
						SearchResultItem titleRow = new SearchResultItem();
						titleRow.isTitle = true;
						titleRow.name = "Bestemming";
						autosuggestAdapter.addSeparatorItem(titleRow);
					break;

					default:break;
					}
					SearchResultItem d;
					for(Iterator<SearchResultItem> iterator = searchResultsList.iterator(); iterator.hasNext();){
						d = iterator.next();
						if(d.isTitle){
							autosuggestAdapter.addSeparatorItem(d);
						}else{
							autosuggestAdapter.addItem(d);
						}
					}
					autosuggestAdapter.notifyDataSetChanged();

					showAutoSuggestList();

					searchBar.edit_text.setCursorVisible(true);
					searchBar.requestFocus();
					searchBar.invalidate();
					setBackgroundWhite();
				}
			}
		});

	}




	/**
	 * Hides the suggestions and brings back the filter bar, then restores the list or the map
	 * according to currentViewType. Callers pick a result first, so the chosen view appears
	 * beneath.
	 */
	private void hideAutosuggestList(){
		Log.e(LOG_TAG, "#### hideAutosuggestList: " );
		if(layoutAutosuggestList==null){
			layoutAutosuggestList = (LinearLayout)findViewById(R.id.layoutAutosuggestList);
		}
		layoutAutosuggestList.setVisibility(View.GONE);
		
		if(filterBar==null){
			filterBar = (TextView)findViewById(R.id.filterBar);
		}
		filterBar.setVisibility(View.VISIBLE);
		
		if (middle_topbar_filter_layout == null) {
			middle_topbar_filter_layout = (TextView) findViewById(R.id.middle_topbar_filter_layout);
		}
		middle_topbar_filter_layout.setVisibility(View.VISIBLE);
		if (currentViewType == 0) {
			showPoiList();

		} else if (currentViewType == 1) {
			showMapView();
		}
	}
	
	/**
	 * Looks the container up lazily, so it can be called before any other lookup.
	 */
	private boolean isAutoSuggestVisible(){
		if(layoutAutosuggestList==null){
			layoutAutosuggestList = (LinearLayout)findViewById(R.id.layoutAutosuggestList);
		}
		return layoutAutosuggestList.getVisibility()==View.VISIBLE; 
	}
	

	
	/**
	 * Callers append their own WHERE clause; DISTINCT makes each ID count once.
	 */
	private StringBuilder getCountQueryWithProducts(){
		final StringBuilder sb = new StringBuilder("SELECT COUNT(DISTINCT ID) FROM POIs ");
		return sb;
	}
	
	
	/**
	 * Shows the around-button row only when map traffic is allowed. A tap searches by the location
	 * when one was given, otherwise by the city text. Without map traffic the row is hidden.
	 */
	private void enableGetAroundCityResultsButton(final String searchCity, final SerializableLocation location){
		if(Utils.isMapInternetTrafficAllowed(this)){
			aroundCityResultsListItem.setVisibility(View.VISIBLE);
			final View row_layout_in_de_buurt = aroundCityResultsListItem.findViewById(R.id.row_layout_in_de_buurt);
	
			if(row_layout_in_de_buurt!=null){
				row_layout_in_de_buurt.setVisibility(View.VISIBLE);

				final Button button = (Button)aroundCityResultsListItem.findViewById(R.id.text);
				button.setTypeface(antsanor);
				
				aroundCityResultsListItem.findViewById(R.id.text).setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						if(location!=null){
							getResultsAroundLocation(location);
						}else if(searchCity!=null){
							getResultsAroundLocation(searchCity);
						}
					}
				});
			}
		}else{
			aroundCityResultsListItem.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Also creates the row on first use, so the showResultsFor methods can pass it to the list;
	 * the click listener is attached again on each call.
	 */
	private void hideAroundSearchAroundCityItem(){
		if(aroundCityResultsListItem==null){
			aroundCityResultsListItem = getAroundCityResultsListItem();
		}
		
		aroundCityResultsListItem.setOnClickListener(inDeBuurtOfPoiClickedListener());
		
		aroundCityResultsListItem.setVisibility(View.GONE);
		
		final View row_layout_in_de_buurt = aroundCityResultsListItem.findViewById(R.id.row_layout_in_de_buurt);
		if(row_layout_in_de_buurt!=null){
			row_layout_in_de_buurt.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Puts the screen into suggestion mode. The map panel, offline hint, distance notice, filter
	 * layout, list and count title are hidden, and the sort and current-location buttons stay
	 * disabled until showListView enables them again.
	 */
	private final void showAutoSuggestList(){
		Log.e(LOG_TAG, "#### showAutoSuggestList");
		hideMapPanel(null);
		
		if(currentViewType == 1 && !Utils.isMapInternetTrafficAllowed(this)){
			if(offlineAreaText==null){
				offlineAreaText = (TextView)findViewById(R.id.offline_area_text);
			}
			offlineAreaText.setVisibility(View.GONE);
		}
		
		if (listview_autosuggest == null) {
			listview_autosuggest = (ListView) findViewById(R.id.listview_autosuggest);
		}
		listview_autosuggest.setVisibility(View.VISIBLE);

		if (meldingAfstandHemelsbreed == null) {
			meldingAfstandHemelsbreed = (TextView) findViewById(R.id.meldingAfstandHemelsbreed);
		}
		meldingAfstandHemelsbreed.setVisibility(View.GONE);
		
		if (middle_topbar_filter_layout == null) {
			middle_topbar_filter_layout = (TextView) findViewById(R.id.middle_topbar_filter_layout);
		}
		middle_topbar_filter_layout.setVisibility(View.GONE);

		if(layoutAutosuggestList==null){
			layoutAutosuggestList = (LinearLayout)findViewById(R.id.layoutAutosuggestList);
		}
		layoutAutosuggestList.setVisibility(View.VISIBLE);
		
		if(layoutContentList==null){
			layoutContentList = (FrameLayout)findViewById(R.id.layoutContentList);
		}
		layoutContentList.setVisibility(View.GONE);

		searchBar.setVisibility(View.VISIBLE);

		if(campingZoekenTitle==null){
			campingZoekenTitle = (TextView)findViewById(R.id.campingZoekenTitle);
		}
		campingZoekenTitle.setVisibility(View.GONE);

		if(switchViewButton==null){
			switchViewButton = (Button)findViewById(R.id.switchViewButton);
		}
		switchViewButton.setVisibility(View.GONE);
		
		if(sortButton==null){
			sortButton = (Button)findViewById(R.id.sortButton);
		}
		sortButton.setBackgroundResource(R.drawable.list_button_sort_disabled);
		sortButton.setEnabled(false);
		
		if(currentLocationButton==null){
			currentLocationButton = (Button)findViewById(R.id.currentLocationButton);
		}
		currentLocationButton.setBackgroundResource(R.drawable.button_currentlocation_disabled);
		currentLocationButton.setEnabled(false);
		
		if(searchBar==null){
			searchBar = (ClearableEditText)findViewById(R.id.searchBar);
		}
		searchBar.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Runs on the UI thread and does nothing unless the list view is active. It reveals the list
	 * container and list, hides the map panel and suggestions, then calls showListView to set the
	 * buttons.
	 */
	private final void showPoiList(){
		runOnUiThread(new Runnable() {
			public void run(){
				Log.e(LOG_TAG, "showPoiList; currentViewType: " +  currentViewType);
				
				// Also relies on listViewLayout, offlineAreaText and middle_topbar_filter_layout
				// having been looked up earlier, as onCreate and showListViewAndGetListContent do.
				if (currentViewType == 0) {

					if (layoutContentList == null) {
						layoutContentList = (FrameLayout) findViewById(R.id.layoutContentList);
					}
					layoutContentList.setVisibility(View.VISIBLE);
					
					if (listView == null) {
						listView = new MPWListview(AnwbList.this);
					}
					listView.setVisibility(View.VISIBLE);
					
					listView.setDivider(new ColorDrawable(getResources().getColor(R.color.color_light_grey)));
					listView.setDividerHeight(1);
					listView.setOnItemClickListener(listViewItemListener);
					listViewLayout.setVisibility(View.VISIBLE);

					if (meldingAfstandHemelsbreed == null) {
						meldingAfstandHemelsbreed = (TextView) findViewById(R.id.meldingAfstandHemelsbreed);
					}
					meldingAfstandHemelsbreed.setVisibility(View.VISIBLE);

					if (activityRootView == null) {
						activityRootView = (RelativeLayout) findViewById(R.id.layoutMainZoeken);
					}
					activityRootView.setBackgroundResource(R.color.color_white);
				    
					searchBar.setVisibility(View.VISIBLE);

					middle_topbar_filter_layout.setVisibility(View.VISIBLE);
					offlineAreaText.setVisibility(View.GONE);
					showFilterSelection();
					hideMapPanel(null);
					if(layoutAutosuggestList==null){
						layoutAutosuggestList = (LinearLayout)findViewById(R.id.layoutAutosuggestList);
					}
					layoutAutosuggestList.setVisibility(View.GONE);
					
					if(filterBar==null){
						filterBar = (TextView)findViewById(R.id.filterBar);
					}
					filterBar.setVisibility(View.VISIBLE);
					
					if (middle_topbar_filter_layout == null) {
						middle_topbar_filter_layout = (TextView) findViewById(R.id.middle_topbar_filter_layout);
					}
					middle_topbar_filter_layout.setVisibility(View.VISIBLE);
					showListView();
				} 
			}
		});
	}

	/**
	 * Creates the screen: window and layout first, then the saved static state, analytics
	 * sessions, cached views and Maps initialisation. onResume builds the list and map later.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Remove the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// requestWindowFeature above has to come before setContentView; the platform enforces that
		// order.
		setContentView(R.layout.campings_zoeken);
		initMenu(R.layout.campings_leftside_menu);
		
		restoreAutosuggestView = false;		
		antsanor = Typeface.createFromAsset(getAssets(), "fonts/antsanor.ttf"); 

		// Runs before anything reads the static scope fields, so a recreated activity resumes the
		// saved search.
		restoreState(savedInstanceState);

		// Consumed by onRestart, which then clears NOTrefreshListMap.
		onCreateCalled = true;

		stopShowMapPoisInList();


		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		PIMS.onStartSession(this, "YOUR_PIMS_APP_ID", true);
		
		searchBar = (ClearableEditText) findViewById(R.id.searchBar);
		
		middle_topbar_filter_layout = findViewById(R.id.middle_topbar_filter_layout);
		
		offlineAreaText = (TextView)findViewById(R.id.offline_area_text);
		
		try
		{
			// Initialising here lets BitmapDescriptorFactory build marker icons before a map
			// instance exists; the catch lets the screen open even when Maps cannot start.
			MapsInitializer.initialize(this.getApplicationContext());
		}
		catch (Exception e) 
		{
			// Maps could not be initialized; continue without them.
		}

		setView();
		// A one-second delay lets the screen appear before the dialog does.
		showLocationWarningFirstStartup(this, Settings.getLocationMessageShown(this), 1000);

	}

	/**
	 * Waits on a background thread, then shows the first-start location dialog and records that it
	 * was shown. The flag is stored after the dialog call, so if that call throws, the warning
	 * returns on the next start. Exceptions are logged in debug builds only.
	 */
	public final static void showLocationWarningFirstStartup(final Activity activity, final Boolean locationMessageShown, final int delayMillis) {

		if (!locationMessageShown) {
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(delayMillis);

						MpwUtils.showMultiMessageOkDialog(
								activity,
								R.string.pois_location_warning_first_startup_title,
								activity.getString(R.string.pois_location_warning_first_startup_line1)
										+ "\n\n"
										+ activity.getString(R.string.pois_location_warning_first_startup_line2),
								R.string.pois_location_warning_first_startup_ok,
								null, false);

						Settings.setShownLocationMessage(activity, true);

					} catch (Exception e) {
						if(BuildConfig.DEBUG) Log.e(LOG_TAG, "Exception: ", e);

					}
				}
			}).start();

		}

	}

	/**
	 * Both helpers set status 2, the value the reset paths also use.
	 */
	private void stopShowMapPoisInList() {
		AnwbList.currentMapDisplayStatus = 2;
	}

	private void startShowMapPoisInList() {
		AnwbList.currentMapDisplayStatus = 2;
	}

	/**
	 * Sets the filter label's typeface and wires the clear-filters button and the title; tapping
	 * the title focuses the search bar and opens the keyboard.
	 */
	private void setView(){
		
		((TextView)findViewById(R.id.filter_label)).setTypeface(antsanor);
		((TextView)findViewById(R.id.clearFiltersButton)).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				clearFilters(v);
			}
			});
		
		if(campingZoekenTitle==null){
			campingZoekenTitle = (TextView)findViewById(R.id.campingZoekenTitle);
		}
		campingZoekenTitle.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				searchBar.requestFocus();
				MpwUtils.showKeyboardForView(searchBar);
			}
		});
	}

	/*************** INITIALIZATION ****************/

	/**
	 * Initializes the search bar, the view buttons and the current view type
	 */
	private void initCampingsListAndMap() {
		// Runs before the listeners below; it makes this activity the bar's clear listener and
		// installs the key, touch and text handlers.
		initSearchBar();
		switchViewButton = (Button) findViewById(R.id.switchViewButton);
		sortButton = (Button) findViewById(R.id.sortButton);
		currentLocationButton = (Button) findViewById(R.id.currentLocationButton);

		// createView then restores the list or the map through setViewType.
		addGlobalLayoutListener();
		createView();

		((Button) findViewById(R.id.button_home)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnwbList.this.closeMenu(v);
			}
		});

		((Button) findViewById(R.id.switchViewButton)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnwbList.this.switchKaartOrLijst(v);
			}
		});

		// Shows the clear-filters button only while FilterActivity reports selected filters.
		checkClearFilterVisibility();
	}

	/*************** SAVED INSTANCE STATE ****************/

	private void restoreState(Bundle savedInstanceState) {
		// A fresh start has no bundle and keeps the static values, which may come from an earlier
		// instance or from reset(). The keys must match onSaveInstanceState character for
		// character, including the spelling "INAROUNDLOACTIONSTRING". inCampingPoi is not in the
		// bundle, so after a restore it stays null until a camping is chosen again.
		if (savedInstanceState != null) {
			restoreAutosuggestView = savedInstanceState.getBoolean("CAMPINGS_LIST_RESTORE_AUTOSUGGEST", false);

			inRegion = savedInstanceState.getBoolean("CAMPINGS_LIST_INREGION");
			inRegionString = savedInstanceState.getString("CAMPINGS_LIST_INREGIONSTRING");
			inRegionCountryCode = savedInstanceState.getString("CAMPINGS_LIST_INREGIONCOUNTRYCODE");

			inCity = savedInstanceState.getBoolean("CAMPINGS_LIST_INCITY");
			inCityString = savedInstanceState.getString("CAMPINGS_LIST_INCITYSTRING");
			inCityCountryCode = savedInstanceState.getString("CAMPINGS_LIST_INCITYCOUNTRYCODE");

			inCamping = savedInstanceState.getBoolean("CAMPINGS_LIST_INCAMPING");
			inCampingId = savedInstanceState.getInt("CAMPINGS_LIST_INCAMPINGID");
			inCampingLocation = (SerializableLocation) savedInstanceState.getSerializable("CAMPINGS_LIST_INCAMPINGLOCATION");

			inAroundLocation = savedInstanceState.getBoolean("CAMPINGS_LIST_INAROUNDLOCATION");
			inAroundLocationString = savedInstanceState.getString("CAMPINGS_LIST_INAROUNDLOACTIONSTRING");
			inAroundLocationLatLng = (SerializableLocation) savedInstanceState.getSerializable("CAMPINGS_LIST_INAROUNDLOCATIONLATLNG");
			boundsForResultsAroundLocation = (MPWBounds) savedInstanceState.getSerializable("CAMPINGS_LIST_INAROUNDLOCATIONBOUNDS");
			textSearchTerm = savedInstanceState.getString("CAMPINGS_SEARCH_TERM");
			Log.e(LOG_TAG, "##### restoreState; DBM.textListSearchTerm: " + textSearchTerm);
			
			isPromotionsList = savedInstanceState.getBoolean("CAMPINGS_LIST_IS_PROMOTION_LIST");

		}

	}

	/**
	 * Writes the static search scope and text so a recreated activity can restore them; each key
	 * pairs with one read in restoreState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("CAMPINGS_LIST_RESTORE_AUTOSUGGEST", restoreAutosuggestView);
		outState.putBoolean("CAMPINGS_LIST_INREGION", inRegion);
		outState.putString("CAMPINGS_LIST_INREGIONSTRING", inRegionString);
		outState.putString("CAMPINGS_LIST_INREGIONCOUNTRYCODE", inRegionCountryCode);
		outState.putBoolean("CAMPINGS_LIST_INCITY", inCity);
		outState.putString("CAMPINGS_LIST_INCITYSTRING", inCityString);
		outState.putString("CAMPINGS_LIST_INCITYCOUNTRYCODE", inCityCountryCode);
		outState.putBoolean("CAMPINGS_LIST_INCAMPING", inCamping);
		outState.putInt("CAMPINGS_LIST_INCAMPINGID", inCampingId);
		outState.putSerializable("CAMPINGS_LIST_INCAMPINGLOCATION",inCampingLocation );
		outState.putBoolean("CAMPINGS_LIST_INAROUNDLOCATION", inAroundLocation);
		outState.putString("CAMPINGS_LIST_INAROUNDLOACTIONSTRING", inAroundLocationString);
		outState.putSerializable("CAMPINGS_LIST_INAROUNDLOCATIONLATLNG", inAroundLocationLatLng);
		outState.putSerializable("CAMPINGS_LIST_INAROUNDLOCATIONBOUNDS", boundsForResultsAroundLocation);
		Log.e(LOG_TAG, "##### onSaveInstanceState; textListSearchTerm: " + textSearchTerm);
		outState.putString("CAMPINGS_SEARCH_TERM", textSearchTerm);
		outState.putBoolean("CAMPINGS_LIST_IS_PROMOTION_LIST", isPromotionsList);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		PIMS.onStartSession(this, "YOUR_PIMS_APP_ID", true);
	}

	@Override
	protected void onStop() {
		PIMS.onEndSession(this);
		super.onStop();
	}

	/*************** UI viewTypes ****************/

	private void initSearchBar() {

		// The listener is this activity, so a tap on the clear button ends up in onClearEditText.
		searchBar.clearableEditTextListener = this;
		searchBar.setSelected(false);
		searchBar.edit_text.setTextColor(getResources().getColor(R.color.color_dark_grey_text));
		searchBar.edit_text.setTextSize(17);
		searchBar.edit_text.setHint(R.string.home_map_search_field_placeholder);
		searchBar.edit_text.setTypeface(antsanor);
		searchBar.edit_text.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Log.e(LOG_TAG, "#### onKey");
				// Enter on key-down hides the keyboard and runs the same autosuggest as typing; an
				// empty field forces the full empty-string list. Returning false lets the field
				// still handle the key.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					MpwUtils.hideKeyboard(v);
					
					
					String searchString = ((TextView) v).getText().toString();
					searchString = searchString.trim().toLowerCase(Locale.getDefault());
					// Save current search
					currentSearchString = searchString;
					if (searchString.length() == 0) {
						getAutoSuggestData(searchString, true, true);
					} else {
						getAutoSuggestData(searchString, true, false);
					}
					autosuggest = true;
				}
				return false;
			}
		});
		searchBar.edit_text.addTextChangedListener(textWatcher);


	searchBar.edit_text.setOnTouchListener(new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Lifting the finger on the field shows suggestions for whatever it holds, forced so
			// that even an empty field opens the list; returning false keeps the normal cursor and
			// focus handling.
			if(event.getAction() == MotionEvent.ACTION_UP){
		Log.e(LOG_TAG, "#### onClick(); searchBar.edit_text; currentViewType: "+currentViewType);
		searchBar.edit_text.requestFocus();
		
		String searchString = searchBar.edit_text.getText().toString();
		Log.e(LOG_TAG, "#### setOnClickListener; searchString: "+searchString);
		getAutoSuggestData(searchString, true, true);
			}
			return false;
		}
	});

	}

	/**
	 * On return from the background the bar is wired again and its stored text written back with
	 * the listeners disabled. The button fields are then refreshed and the view rebuilt through
	 * createView.
	 */
	@Override
	public void onReturnFromBackground() {
		super.onReturnFromBackground();
		Log.e(LOG_TAG, "RETURNING FROM BACKGROUND");
		initSearchBar();
		if(searchBar!=null) {
			// While a reset is pending, the listeners stay disabled here; the next onResume lowers
			// them again.
			if (resetData) {
				// Disable the search bar edit_text listener while changing the initial state;
				// so the TextWatcher won't get fired
				searchBar.changeListenersDisabled = true;
			}
		}
		if (searchBar == null) {
			searchBar = (ClearableEditText) findViewById(R.id.searchBar);
		}
		if(textSearchTerm!=null && textSearchTerm.length()>0) {
			// Disable the search bar edit_text listener while changing the initial state; so the TextWatcher won't get fired
			searchBar.changeListenersDisabled = true;
			searchBar.edit_text.setText(textSearchTerm);
			searchBar.changeListenersDisabled = false;
		}
		if (switchViewButton == null) {
			switchViewButton = (Button) findViewById(R.id.switchViewButton);
		}
		if (sortButton == null) {
			sortButton = (Button) findViewById(R.id.sortButton);
		}
		if (currentLocationButton == null) {
			currentLocationButton = (Button) findViewById(R.id.currentLocationButton);
		}

		addGlobalLayoutListener();
		createView();
	}

	/**
	 * Clearing the bar drops every scope and marker, then opens the suggestions with the forced
	 * empty query.
	 */
	@Override
	public void onClearEditText(View v) {
		Log.e(LOG_TAG, "#### onClearEditText");
		noResultsShow = false;
		resetLocationStateLocks();
		// Clear current seleted campings on the map.
		if (mapMpw != null) {
			mapMpw.resetMap();
		}
		showAutoSuggestList();
		getAutoSuggestData("", true, true);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {

	}

	/**
	 * Detects the soft keyboard by comparing the root view's height with the height of the
	 * activity layout. It keeps keyboardShowing up to date for toFilter and removes any margins on
	 * the content list while the keyboard shows.
	 */
	private final void addGlobalLayoutListener() {
		final View activityRootView = findViewById(R.id.layoutMainZoeken);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// A large height difference means the soft keyboard is showing
				int heightDiff = activityRootView.getRootView().getHeight()
						- activityRootView.getHeight();
				// The threshold is in raw pixels. Example: a root of 1920 px and a layout of 1100
				// px give 820, so the keyboard counts as showing.
				if (heightDiff > 100) {
					keyboardShowing = true;
					if (layoutContentList == null) {
						layoutContentList = (FrameLayout) findViewById(R.id.layoutContentList);
					}
					ViewGroup.LayoutParams layoutParams = layoutContentList.getLayoutParams();
					// This cast only works while layoutContentList sits in a parent that supplies
					// margin layout params. They are set only when a margin is left, so the new
					// layout this asks for does not come back here on every pass.
					ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) layoutParams;
					if (m.leftMargin != 0 || m.topMargin != 0 || m.rightMargin != 0 || m.bottomMargin != 0) {
						m.setMargins(0, 0, 0, 0);
						layoutContentList.setLayoutParams(layoutParams);
					}
				} else {
					keyboardShowing = false;
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		FlurryAgent.onEndSession(this);
		super.onDestroy();
	}

	/**
	 * Entry point that onResume and onReturnFromBackground use to show the current view type.
	 */
	protected final void createView() {
			setViewType();
		}

	/**
	 * Clears the guard on the no-results dialog so it can appear again after the return.
	 */
	@Override
	protected void onRestart() {
		Log.e(LOG_TAG, "############# ONRESTART CALLED !!!!!!!!!!!!!!!!!!!!!; resetData: "+resetData+", reloadData: "+reloadData+", doFilter: "+doFilter);

		noResultsShow = false;

		if (onCreateCalled) {
			NOTrefreshListMap = false;
			onCreateCalled = false;
		}
		super.onRestart();
	} 
	
	/**
	 * Initializes the list
	 */
	private void reloadData() {
		// Sets status 2 and runs initMap, then a full filtered list. With the static flag set, the
		// list view is forced and its default content rerun unless suggestions are showing;
		// otherwise the stored view type is restored. The flag is cleared on both paths.
		currentMapDisplayStatus = 2;
			initMap();
			showListAllCampings();
			if (reloadData) {
				currentViewType = 0;
				if(!isAutoSuggestVisible()) {
					showListView();
					setFullDefaultListContent();
				}
				reloadData = false;
			} else {
				setViewType();
				reloadData = false;
			}

		
	}

	/*************** LISTENERS ****************/

	/**
	 * Set on click receivers in view
	 */
	private void setOnClicksInView() {
				
		// The filter label, the filter bar and the middle layout all lead to toFilter; the clear
		// and sort buttons get their handlers here on each resume.
		View filter_label = findViewById(R.id.filter_label);
		filter_label.setClickable(true);
		filter_label.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					AnwbList.this.toFilter(v);
			}
		});
		
		View filterBar = findViewById(R.id.filterBar);
		filterBar.setClickable(true);
		filterBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnwbList.this.toFilter(v);
			}
		});
		
		if (clearFiltersButton == null) {
			clearFiltersButton = (Button) findViewById(R.id.clearFiltersButton);
		}
		clearFiltersButton.setClickable(true);
		clearFiltersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					AnwbList.this.clearFilters(v);
			}
		});
		
		Button sortButton = (Button) findViewById(R.id.sortButton);
		sortButton.setClickable(true);
		sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					AnwbList.this.doSort(v);
			}
		});
		
	}

	@Override
	protected final void onResume() {
		
		super.onResume();

		// Disable the search bar edit_text listener while changing the initial state; so the TextWatcher won't get fired
		if(searchBar!=null)
			searchBar.changeListenersDisabled = true;

		// Resets the map/satellite toggle state that toggleMapSat flips.
		currentMapOrSatView = null;


		// With a filter pending, doFilterAction rebuilds the list, so the normal initialisation is
		// skipped.
		if(!AnwbList.doFilter) {
			initCampingsListAndMap();
		}		
		
		Log.e(LOG_TAG, "############# ONRESUME CALLED !!!!!!!!!!!!!!!!!!!!!!; resetData: "+resetData+", reloadData: "+reloadData+", doFilter: "+doFilter+", initOfflineMap: "+initOfflineMap+", isPromotionsList: "+isPromotionsList);

		if (resetData) {
			Log.e(LOG_TAG, "############# ONRESUME START resetData: ");
			currentViewType = 0;
			// Runs before reloadData, so the reload sees the cleared scope and filters.
			resetData();
			resetData = false;
		} 

		if (reloadData) {
			Log.e(LOG_TAG, "############# ONRESUME START reloadData: ");
			reloadData();
		}


		if (initOfflineMap) {
			Log.e(LOG_TAG, "############# ONRESUME START initOfflineMap: ");
			initOfflineMap();
			initOfflineMap = false;
		}

		if (doFilter) {
			Log.e(LOG_TAG, "############# ONRESUME START doFilter: ");
			doFilterAction();
			doFilter = false;
		} else {
			registerReceiver();
		}
		
		showFilterSelection();

		if (searchBar == null) {
			searchBar = (ClearableEditText) findViewById(R.id.searchBar);
		}
		searchBar.clearFocus();
		// An empty field hides the clear button.
		if(searchBar.edit_text.getText() != null ) {
			if (searchBar.edit_text.getText().length() == 0) {
				searchBar.btn_clear.setVisibility(View.GONE);
			}
		}

		if(searchBar!=null)
			searchBar.changeListenersDisabled = false;

		Log.e(LOG_TAG, "#### restoreAutosuggestView: "+restoreAutosuggestView);
		
		if (restoreAutosuggestView) {
			Log.e(LOG_TAG, "############# ONRESUME START restoreAutosuggestView: ");
			restoreAutosuggestView = false;
			showAutoSuggestList();
		}

		// Paired with the unregister call in onPause.
		mFencingReciever =  Utils.registerFencingReceiver(this);

		if (searchBar == null) {
			searchBar = (ClearableEditText) findViewById(R.id.searchBar);
		}
		
		setOnClicksInView();
		
		if(textSearchTerm!=null && textSearchTerm.length()>0) {
			// Disable the search bar edit_text listener while changing the initial state; so the TextWatcher won't get fired
			searchBar.changeListenersDisabled = true;
			searchBar.edit_text.setText(textSearchTerm);
			searchBar.changeListenersDisabled = false;
		}
		checkClearFilterVisibility();
		// Lowered only after the text is restored, so the TextWatcher ignores the setText above.
		resetGobal = false;
		
		if(searchBar!=null)
			searchBar.changeListenersDisabled = false;
		
		findViewById(R.id.middle_topbar_filter_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnwbList.this.toFilter(v);
			}
		});
		
	}

	public void onClearText(View v) {
		if (searchBar == null) {
			searchBar = (ClearableEditText) findViewById(R.id.searchBar);
		}
		searchBar.clearText();
	}

	/**
	 * Sets the initial state; the map won't be refreshed, but initialized.
	 */
	private void resetData() {
		// Returns the screen to its first state. Scopes, filters and the offline country list are
		// cleared and there is no current POI. Map markers and the picked offline map are dropped
		// and the search text is emptied. Flags are raised so initList rebuilds the list and
		// showMapView resets and refreshes the map.
		currentMapDisplayStatus = 2;
		resetLocationStateLocks();
		// setOnOfflineMapPicked appends quoted country codes to this string, so it starts empty
		// again here.
		DBM.selectedOfflineCountries="";
		FilterActivity.resetFilters();
		DBM.resetFilters(this);
		// Not on a campingpage.
		currentPoi = null;

		initMap();
		
		if (mapMpw.mapOffline != null) {
			mapMpw.mapOffline.zoomingInternally = false;
		}


		// Applies the online UI settings and marker listeners to the map when its online part
		// exists.
		setInitialMapStateOnline(mapMpw);
		hideMapPanel(null);

		clearMap(mapMpw);
		if (mapMpw != null) {
			mapMpw.resetMap();
			
			mapMpw.resetPickedOfflineMap();
		}

		noResultsShow = false;

		resetLocationStateLocks();

		if(searchBar==null)
			searchBar = (ClearableEditText) findViewById(R.id.search_bar);

		if (searchBar != null) {
			searchBar.edit_text.setText("");
			if(searchBar.btn_clear==null)
				searchBar.btn_clear = (ImageView) findViewById(R.id.clearable_button_clear);
			searchBar.btn_clear.setVisibility(View.GONE);
			searchBar.edit_text.setFocusable(true);
			searchBar.edit_text.setFocusableInTouchMode(true);
		}

		// Hide the clear filter button
		if(clearFiltersButton==null)
			clearFiltersButton = (Button) findViewById(R.id.clearFiltersButton);
		clearFiltersButton.setVisibility(View.GONE);
		
		textSearchTerm = null;
		if(searchBar==null)
			searchBar = (ClearableEditText) findViewById(R.id.searchBar);
		// Disable the search bar edit_text listener while changing the initial state; so the TextWatcher won't get fired
		searchBar.changeListenersDisabled = true;
		searchBar.edit_text.setText("");
		searchBar.btn_clear.setVisibility(View.GONE);
		searchBar.changeListenersDisabled = false;

		// Force list and map recreation
		recreateList = true;
		// showMapView consumes it the next time the map is shown.
		refreshMap = true;
		resetMap = true;

		restoreAutosuggestView = false;
		
		checkClearFilterVisibility();
	}

	////////////////////////// DO FILTER  //////////////////////////////
	private void doFilterAction() {
		// Clears the list first and empties the bar with the listeners disabled, so the old text
		// does not trigger a suggestion query.
		listView.clearList(getPoiDb(this));
		// Disable change listeners of the top search bar while clearing it
		searchBar.changeListenersDisabled = true;	
		searchBar.edit_text.setText("");
		searchBar.changeListenersDisabled = false;
		//
		registerReceiver();
		//
		Log.e(LOG_TAG, "#### doFilterAction; currentViewType: "+currentViewType+", inAroundLocation: "+inAroundLocation+", inRegion: "+inRegion+", inCity: "+inCity +", inCamping: "+inCamping +", isPromotionsList: "+isPromotionsList);
		// With a scope set, the filter applies through that scope's own queries; without one, the
		// full filtered set is shown.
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
			// The filter clause is built separately for the list, count and map queries. The list
			// gets the user's sort order and the map orders by poispread.
			MpwQuery addFilterQuery = DBM.addFilterQuery(this, false, isPromotionsList);
			queryBuilder.append(addFilterQuery.query.toString());
			//
			DBM.addQueryListSort(this, queryBuilder);
			//
			Log.e(LOG_TAG, "############# doFilterAction; currentViewType: "+this.currentViewType+" resetData: "+resetData+", reloadData: "+reloadData+", doFilter: "+doFilter+", initOfflineMap: "+initOfflineMap+", isPromotionsList: "+isPromotionsList);
			// LIST
			if (this.currentViewType == 0) {
				// The list is cleared both before and after createListIfNull, so a list created
				// here also starts empty.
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
				// The count query puts the same filter clause after "SELECT COUNT(POIs.ID) FROM
				// POIs ".
				String filterCountQuery = addFilterCountQuery.query.toString();
				Log.e(LOG_TAG, "#### COUNT doFilterAction: " + addFilterCountQuery.query);
				//
				getListCampingTotalCount(getPoiDb(this), ("SELECT COUNT(POIs.ID) FROM POIs "+filterCountQuery));
				//
				///// START MAP
				StringBuilder queryBuilderMap = new StringBuilder("SELECT ID,prefix,name,description,photoUrl,maxPhotos,videoUrl,lat,lon,poispread,address,city,region,normalizedRegion,normalizedSearchString,normalizedDestSearchString,country,countryCode,priceInEuro,valuta FROM POIs ");
				MpwQuery addFilterQueryMap = DBM.addFilterQuery(this, false, isPromotionsList);
				queryBuilderMap.append(addFilterQueryMap.query.toString());
				// showPoiList shows the list container before the map query runs in the
				// background.
				showPoiList();
				if (mapMpw != null) {
					mapMpw.showProgress();
					runQueryAndZoomToResultsOnMap(
							mapMpw, (queryBuilderMap.toString()+" ORDER BY POIs.poispread"), false, null, true);
				}
				if (layoutContentList == null) layoutContentList = (FrameLayout) findViewById(R.id.layoutContentList);
				layoutContentList.setVisibility(View.VISIBLE);
				// Posted so the refresh runs after the container's layout pass.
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
		checkClearFilterVisibility();
	}
	// 
	private void showFilterSelection(){
		// Shows the selected-filter summary from topSelectedBuilder, or the no-filter text. The
		// clear button becomes INVISIBLE, not GONE, so the bar keeps its layout.
		if (filterBar == null) filterBar = (TextView) findViewById(R.id.filterBar);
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
		// Drops cached search results, the adapter and the marker map. currentLocation is nulled
		// so the next result fetches a new fix.
		listView.clearList(getPoiDb(this));
		currentlyViewedList = null;
		currentLocation = null;		
		searchMatches = null;
		// A null adapter makes fillAutoSuggestionList build and wire a new one.
		autosuggestAdapter = null;
		currentSearchObject = null;
		if (mapPois == null) mapPois = new HashMap<String, Poi>();
		else mapPois.clear();
		clickedPoi = null;
	}
	//
	@Override
	protected void onPause() {
		// The offline tile cache is cleared while the activity is paused to free memory, then a
		// garbage collection is requested.
		if (mapMpw != null) {
			if (mapMpw.mapOffline != null && mapMpw.mapOffline.getTileProvider() != null) {
				mapMpw.mapOffline.getTileProvider().clearTileCache();
				System.gc();
			}
			mapMpw.hideProgress();
		}
		if (mConnReceiver != null) {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; that case is ignored.
			try {unregisterReceiver(mConnReceiver);} 
			catch (IllegalArgumentException e) {}
		}
		//
		Utils.unregisterFencingReceiver(this, mFencingReciever);
		mFencingReciever = null;
		//
		if (searchBar == null) searchBar = (ClearableEditText) findViewById(R.id.searchBar);
		// Saved here so onResume can restore what the bar held.
		textSearchTerm = searchBar.edit_text.getText().toString();
		super.onPause();
	}
	///////////////////////////////////// METHODS FOR SHOWING LIST/MAP //////////////////////////////
	private final void setViewType() {
		// null becomes 0 before the branches below compare it.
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
	/**
	 * The listeners are disabled while the list is rebuilt. After the buttons are set for list
	 * mode, content follows the usual scope order. With no scope and status 6 the list shows what
	 * the map covered; otherwise initList runs.
	 */
	private void showListViewAndGetListContent() {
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
			// Type 4 leaves the focusability of the search field as it was.
			searchBar.edit_text.setFocusable(true);
			searchBar.edit_text.setFocusableInTouchMode(true);
		}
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
	/**
	 * Reads the visible bounds of whichever map is active and lists the filtered campsites inside
	 * them.
	 */
	private void showCurrentVisibleMapPoisInList(MpwMap map) {
		showListLoadingProgress();
		if (currentLocation == null) currentLocation = LocationHelper.getCurrentLocation2(this);
		Log.e(LOG_TAG, "START add Pois for current Map projection");
		if (sb == null) sb = new StringBuilder();
		else sb.setLength(0);
		//
		double swLat = 0.0;
		double neLat = 0.0;
		double swLon = 0.0;
		double neLon = 0.0;
		// Connection state 1 reads the visible region of the Google map.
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
			// Without an offline map there are no bounds, so the progress indicator is hidden and
			// nothing is listed.
			if (mapMpw == null || mapMpw.mapOffline == null) {
				if (mapMpw != null) mapMpw.hideProgress();
				return;
			}
			BoundingBoxE6 boundingBox = mapMpw.mapOffline.getProjection().getBoundingBox();
			// osmdroid boxes are in micro-degrees, so dividing by 1E6 gives degrees: 52370000
			// becomes 52.37.
			swLat = (boundingBox.getLatSouthE6()/1E6);
			neLat = (boundingBox.getLatNorthE6()/1E6);
			swLon = (boundingBox.getLonWestE6()/1E6); 
			neLon = (boundingBox.getLonEastE6()/1E6);
		}
		showMapItemsInBoundsInList(swLat, neLat, swLon, neLon, false);
	}
	/////////////////////////////
	private void showMapItemsInBoundsInList(double swLat, double neLat, double swLon, double neLon, final boolean showAroundCityButton) {
		// Builds the list and count queries for a box. The box clause is added only when all four
		// coordinates are non-zero. If any is exactly 0.0, as when no bounds were read, the whole
		// filtered set is listed. Example: south 52.0, north 53.0, west 4.0, east 5.0 adds the
		// box.
		final StringBuilder queryBuilder = new StringBuilder("SELECT ID,prefix,name,description,photoUrl,maxPhotos,videoUrl,lat,lon,poispread,address,city,region,normalizedRegion,normalizedSearchString,normalizedDestSearchString,country,countryCode,priceInEuro,valuta FROM POIs ");
		MpwQuery addFilterQuery;
		//
		if (neLat != 0.0 && neLon != 0.0 && swLat != 0.0 && swLon != 0.0) {
			// With the box clause already in the builder, the filter is requested with true;
			// without it, with false.
			DBM.addRegionToQueryBuilder(queryBuilder, neLat, neLon, swLat, swLon, false);
			addFilterQuery = DBM.addFilterQuery(this, true, isPromotionsList);
			queryBuilder.append(addFilterQuery.query.toString());
		} else {
			addFilterQuery = DBM.addFilterQuery(this, false, isPromotionsList);
			queryBuilder.append(addFilterQuery.query.toString());
		}
		// Only the list query gets a sort; the count needs none.
		DBM.addQueryListSort(this, queryBuilder);
		//		
		final SQLiteDatabase poiDb = getPoiDb(this);
		// LIST
		if (currentViewType == 0) {
			// The list is rebuilt only in list view; the count below runs in either view.
			if (listView != null) {
				listView.clearList(poiDb);
				Log.e(LOG_TAG, "#### showMapItemsInBoundsInList; CLEARED LISTVIEW");
			}
			createListIfNull();
			recreateList();
			hideAroundSearchAroundCityItem();
			// Applied 200 ms later on the UI thread; the runnable captures the final query and
			// database.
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
		// The count always requests the filter with true, and gets the box clause under the same
		// all-non-zero rule.
		addFilterQuery = DBM.addFilterQuery(this, true, isPromotionsList);
		//
		if (neLat != 0.0 && neLon != 0.0 && swLat != 0.0 && swLon != 0.0) {
			DBM.addRegionToQueryBuilder(countBuilder, neLat, neLon, swLat, swLon, false);
			countBuilder.append(addFilterQuery.query.toString());
		} else {
			countBuilder.append(addFilterQuery.query.toString());
		}
		// showListView returns at once in map view.
		showListView();
		hideListLoadingProgress();
		Log.e(LOG_TAG, "#### COUNT showMapItemsInBoundsInList: "+countBuilder);
		getListCampingTotalCount(poiDb, countBuilder.toString());
	}
	///////////////////////////////////////////
	private void showListView() {
		// Sets the list-mode controls: suggestions hidden, filter bar shown, sort enabled, and the
		// current-location button enabled but hidden. In list view the list is brought to the
		// front, and 500 ms later, on the UI thread, it is shown again together with the top bar
		// and info text.
		Log.e(LOG_TAG, "###### START showListView; currentViewType: "+currentViewType);
		// Returns in map view, so callers can invoke it without checking the view type themselves.
		if (currentViewType != 0) {
			Log.e(LOG_TAG, "###### ERROR showListView; TYPE IS NOT LIST");
			return;
		}
		// Disabled while the buttons change and lowered again at the end.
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
						// Waits half a second off the UI thread; an interruption only prints the
						// trace and continues.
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
		// Hides the list container, the list and the content frame; the list itself is kept for
		// reuse.
		Log.e(LOG_TAG, "###### START hideListView; currentViewType: "+currentViewType);
		if (listViewLayout == null) listViewLayout = (LinearLayout) findViewById(R.id.listView);
		listViewLayout.setVisibility(View.GONE);
		if (listView != null) listView.setVisibility(View.GONE);
		if (layoutContentList == null) layoutContentList = (FrameLayout) findViewById(R.id.layoutContentList);
		layoutContentList.setVisibility(LinearLayout.GONE);
	}

	/**
	 * Shows the map. initMap runs first, then the connection state follows whether map traffic is
	 * allowed. One pending reset or zoom request is consumed unless an around scope is active:
	 * offline limits scrolling and zoom to the picked map, online zooms to filtered results or
	 * goes to the default position. The list is then hidden, map buttons replace the list
	 * controls, and overlays are refreshed when requested.
	 */
	private void showMapView() {
		Log.e(LOG_TAG, "###### showMapView resetMap: "+resetMap+", currentViewType: "+currentViewType+ ", zoomToPoiSelection: "+zoomToPoiSelection);
			initMap();
			Log.e(LOG_TAG, "##### Utils.isMapInternetTrafficAllowed(AnwbList.this): "+Utils.isMapInternetTrafficAllowed(AnwbList.this));
			// Traffic not allowed means offline (state 2); traffic allowed while offline switches
			// back online (state 1).
			if (!Utils.isMapInternetTrafficAllowed(AnwbList.this)) {
				mapMpw.setOffline();
				MpwMap.currentConnectionState = 2;
			}
			else {
				if (MpwMap.currentConnectionState == 2
						&& Utils.isMapInternetTrafficAllowed(AnwbList.this)) {
					mapMpw.setOnline();
					MpwMap.currentConnectionState = 1;
				}
			}
		mapMpw.setVisibility(View.VISIBLE);
		
		// Any status other than 6 becomes 2.
		if (currentMapDisplayStatus != 6) {
			startShowMapPoisInList();
		}
		// An active around scope leaves both flags set, so the map is not reset over an around
		// result.
		if (!AnwbList.inAroundLocation && (resetMap || zoomToPoiSelection)) {
			resetMap = false;
			zoomToPoiSelection = false;
			
			if (MpwMap.currentConnectionState == 2) {
				mapMpw.setOffline();
				if (mapMpw != null && MpwMap.currentConnectionState == 2 && mapMpw.getSelectedOfflineMap() != null) {
					// The zoom range 6 to 13 applies to the picked offline map, as in the other
					// offline paths.
					mapMpw.mapOffline.setScrollableAreaLimitForMap(mapMpw.getSelectedOfflineMap());
					mapMpw.mapOffline.setMinMaxZoomLevelsFromOfflineMapInfo(mapMpw.getSelectedOfflineMap(), 6, 13);
				}
			}
			else  {
				if (FilterActivity.hasSelectedFilters()) {
					MpwQuery myQ = DBM.addFilterQuery(AnwbList.this, false, isPromotionsList);
					String query = myQ.query.toString();
					mapMpw.showProgress();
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
		
		if(mapMpw != null) {
			// Offline without a picked map shows the info text instead of the search bar.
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

		// The listeners are disabled while the hint changes.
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
			// The same button acts as the current-location button online and as the settings
			// button offline.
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
		
		// Consumed here, so only the first map display after a request refreshes the overlays.
		if (refreshMap == true) {
			refreshMapOverlays(mapMpw);
		}
		refreshMap = false;
	}
	
	
	private void checkClearFilterVisibility() {
		if (clearFiltersButton == null) {
			clearFiltersButton = (Button) findViewById(R.id.clearFiltersButton);
		}
		// The listener is attached again on every call; hiding uses INVISIBLE to keep the layout.
		if (FilterActivity.hasSelectedFilters()) {
			clearFiltersButton.setVisibility(View.VISIBLE);
			clearFiltersButton.setClickable(true);
			clearFiltersButton.setEnabled(true);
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
	 * The listeners are disabled while the map switches, because the switch rewrites views in the
	 * top bar.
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
	
	/**
	 * Empties the offline country list built by setOnOfflineMapPicked and rebuilds the map view
	 * when it is showing.
	 */
	private void setOnline() {
		Log.e(LOG_TAG, "&&&&& setOnline: currentViewType: "+currentViewType);
		initMap();
		mapMpw.setOnline();
		showCurrentLocationOnlineButton();
		showTopInfoText();
		DBM.selectedOfflineCountries = "";
		if (currentViewType == 1) {
			showMapView();
		}
	}
	
	/**
	 * In offline map view, the offline hint shows only while the suggestions are closed and no
	 * offline map is picked, and the search bar stays hidden until a map is picked. Otherwise the
	 * hint hides, search and filter show, and the map view gets the current-location button.
	 */
	private void showTopInfoText() {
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
	
	/**
	 * Sets the icon and click handler for online use: a tap zooms to the user's position and logs
	 * an event.
	 */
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
	
	/**
	 * The offline role of the same button: a tap opens the settings screen.
	 */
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
	

	
	/**
	 * Map mode: the list is hidden and the top bar and root are made transparent so the map shows
	 * through.
	 */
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
	
	/**
	 * List and suggestion mode use a white top bar.
	 */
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
	
	
    /**
     * Flips between types 1 and 2, GoogleMap's normal and satellite constants. After a resume the
     * state is null, becomes 1 and then flips, so the first tap selects satellite and shows the
     * terrain label; the next tap returns to normal with the satellite label.
     */
    public void toggleMapSat(View view) {
    	if(currentMapOrSatView == null) {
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
    	
		// Without an online map only the label changes.
		switch (currentMapOrSatView) {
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
	
	/**
	 * Shows progress, makes sure the list exists and rebuilds it after a filter or a reset.
	 * Content then follows the scope order and defaults to the full filtered list.
	 */
	private final void initList() {
    	showListLoadingProgress();
    	createListIfNull();
    	
		if (geenFotoListDrawable == null) {
			geenFotoListDrawable = getResources().getDrawable(R.drawable.list_no_image_narrow);
		}
		
		Log.e(LOG_TAG, "#### doFilter: "+doFilter+", resetData: "+resetData+", recreateList: "+recreateList);
		// recreateList is consumed here.
		if (!doFilter && !recreateList) {
			createListIfNull();
		}
		else {
			recreateList();
			recreateList = false;
		}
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
	
	/**
	 * The full filtered list with the user's sort and a separate count; the around row is hidden
	 * because no scope is active.
	 */
	private void setFullDefaultListContent() {
		StringBuilder queryS = new StringBuilder("SELECT ID,prefix,name,description,photoUrl,maxPhotos,videoUrl,lat,lon,poispread,address,city,region,normalizedRegion,normalizedSearchString,normalizedDestSearchString,country,countryCode,priceInEuro,valuta FROM POIs ");
    	MpwQuery myQ = DBM.addFilterQuery(AnwbList.this, false, isPromotionsList);
    	queryS.append(myQ.query.toString());
    	DBM.addQueryListSort(AnwbList.this, queryS);
    	SQLiteDatabase db = getPoiDb(AnwbList.this);
    	Log.e(LOG_TAG, "#### initList; query: " + queryS.toString());
    	hideAroundSearchAroundCityItem();
		// Page size 50, and no around row is passed.
		listView.setListProperties(AnwbList.this, db, queryS.toString(), 50, poiBuilder, queryResultListener(), null);
		listView.setOnItemClickListener(listViewItemListener);

		StringBuilder queryCount = new StringBuilder("SELECT COUNT(POIs.ID) FROM POIs ");
    	MpwQuery myQCount = DBM.addFilterQuery(AnwbList.this, false, isPromotionsList);
    	queryCount.append(myQCount.query.toString());
    	Log.e(LOG_TAG, "#### COUNT initList: "+ queryCount);
    	getListCampingTotalCount(db, queryCount.toString());

	}
	
	/**
	 * Creates the list once, replacing whatever listViewLayout held, and wires row taps, a
	 * garbage-collection request when scrolling stops, and the divider. Later calls reuse it.
	 */
	private void createListIfNull() {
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
	
	/**
	 * Builds a new list when there is none or it has no adapter yet; otherwise it only clears the
	 * existing list, which keeps its listeners.
	 */
	private void recreateList() {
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
		// The snapshot is taken before registering. CONNECTIVITY_CHANGE is a sticky broadcast, so
		// the receiver may fire at once; with the current value already stored, it finds no change
		// and does nothing.
		mapTrafficAllowed = Utils.isMapInternetTrafficAllowed(AnwbList.this);
		registerReceiver(mConnReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	}   

	
	/**
	 * All database access in this class goes through ContentDatabaseHelper.getInstance.
	 */
	private static SQLiteDatabase getPoiDb(Context context) {
		return ContentDatabaseHelper.getInstance(context);
	}

    private void getListCampingTotalCount(final SQLiteDatabase db, final String queryString){
    	// Counts on a background thread and passes the number to showNumberOfResults on the UI
    	// thread. The query comes from the captured parameter, not from the execute argument.
    	new AsyncTask<String, Void, Integer>(){
    		@Override
    		protected Integer doInBackground(String... params) {
    			Integer campsitesTotal = 0;
    			try {
    				Log.e(LOG_TAG, "#### getListCampingTotalCount; queryString: "+queryString);
    				// If the query throws, the exception is swallowed and the count stays 0, which
    				// hides it.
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
		// Only the list view shows this progress bar; hiding it works in both views.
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

	//#######################################################################################################
	//############### LIST SHOW SECTION #####################################################################
	//#######################################################################################################

	// XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX
	//									 BUILD LIST
	// XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX


	private final void buildList() {
		// Shows currentlyViewedList, the result of a text match, in a new paged adapter. It runs a
		// sort-dependent first-run step, sets the clear-filters button from DBM.filteredResult,
		// hides the progress indicator, then sets the adapter, the count and the no-results view.
		SQLiteDatabase poiDb = AnwbList.getPoiDb(this);

		// On first run, make sure a location helper exists when sorting needs it.
		if (initial) {
			initial = false;
			// Sort 1 needs the shared LocationHelper; sort 2 sets initial back to true, so the
			// check runs again on the next call.
			switch(PoiListUtils.sort){
			case 1:
				if(LocationHelper.locationHelper == null)
					LocationHelper.locationHelper = new LocationHelper(this);
				break;
			case 2:
				initial = true;
				break;
			}
		}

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

		if ( layoutContentList == null ) {
			layoutContentList = (FrameLayout)findViewById(R.id.layout_content_top);
		}
		layoutContentList.setVisibility(View.VISIBLE);

		// Show and initialize clear filters button
		if ( clearFiltersButton == null ) {
			clearFiltersButton = (Button)findViewById(R.id.clearFiltersButton);
		}
		// Here DBM.filteredResult decides visibility, whereas checkClearFilterVisibility asks
		// FilterActivity.hasSelectedFilters.
		if ( DBM.filteredResult ) {
			clearFiltersButton.setVisibility(View.VISIBLE);
			// Enable clear filters button
			clearFiltersButton.setClickable(true);
			clearFiltersButton.setEnabled(true);
			clearFiltersButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clearFilters(v);
				}
			});
		} else {
			clearFiltersButton.setVisibility(View.GONE);
		}

		// Reset after each build.
		listForDeltaDistance = false;

		// Hide loading message and controls
		if ( progress == null ) {
			progress = (LinearLayout)findViewById(R.id.progress);
		}
		progress.setVisibility(View.GONE);

		// Setup Listview
		if (currentViewType == 0) { // LIST
			// The list shows the matches found for the search text.
			MPWPagedAdapter matchesAdapter = new MPWPagedAdapter(this, poiBuilder);
			// The match gives null for text of spaces alone, shown as no results.
			if (currentlyViewedList != null) matchesAdapter.addAll(currentlyViewedList);
			listView.setAdapter(matchesAdapter);
			// The count of text matches, or 0 when there are none, which hides the title.
			showNumberOfResults(currentlyViewedList != null ? currentlyViewedList.size() : 0);
			if (currentlyViewedList == null || currentlyViewedList.isEmpty()) {
				// No stale count either when showTopInfoText shows the title again.
				campingZoekenTitle.setText(null);
				showListViewNoResults();
			} else {
				hideListViewNoResults();
			}
			listView.setVisibility(View.VISIBLE);

			// Add listener to list items
			listView.setOnItemClickListener(listViewItemListener);

		}
	}


	//#######################################################################################################
	//############### SEARCH SECTION ########################################################################
	//#######################################################################################################

	private final void getResultsAroundLocation(final String textListSearchTerm) {
		// Geocodes the text and, once a location comes back, sets a 25 km around scope and shows
		// it with zoom. Without internet nothing happens, and a null location leaves the scope
		// unchanged. Scope and UI changes go through runOnUiThread, so they happen on the UI
		// thread whichever thread delivers the callback.
		Log.e(LOG_TAG, "textListSearchTerm: " + textListSearchTerm);
		if (Utils.isInternetConnected(this)) {
			LocationHelper.getLocationForCity(textListSearchTerm, this, new MpwEventListener() {
				@Override
				public void onEvent(Object LocationWrapper) {
					final Location locationFromText = (Location) LocationWrapper;
					Log.e(LOG_TAG,"locationFromText: " + locationFromText);
					if ( locationFromText != null) {
						double lat = locationFromText.getLatitude();
						double lon = locationFromText.getLongitude();

						// Radius = 25 km
						boundsForResultsAroundLocation = 
								new MPWBounds (DBM.calculateLatLonDeltaForDistance(25000.0,lat,lon));

						Log.e(LOG_TAG, "#### getResultsAroundLocation: swLat: "+boundsForResultsAroundLocation.swLat+", neLat: " + boundsForResultsAroundLocation.neLat +
								", swLon: "+boundsForResultsAroundLocation.swLon+", neLon: " + boundsForResultsAroundLocation.neLon);

						runOnUiThread(new Runnable() {
							public void run() {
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
	 * The coordinate version: no network check and no geocoding. The around text is cleared and
	 * the location kept, since only one of the two is set at a time.
	 */
	private final void getResultsAroundLocation(final SerializableLocation location) {
		Log.e(LOG_TAG, "getResultsAroundLocation: " + location);
		// Radius = 25 km
		boundsForResultsAroundLocation = 
				new MPWBounds (DBM.calculateLatLonDeltaForDistance(25000.0, location.latitude, location.longitude));

		Log.e(LOG_TAG, "#### getResultsAroundLocation: swLat: "+boundsForResultsAroundLocation.swLat+", neLat: " + boundsForResultsAroundLocation.neLat +
				", swLon: "+boundsForResultsAroundLocation.swLon+", neLon: " + boundsForResultsAroundLocation.neLon);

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
		// Each of the four resets clears its scope's flag and search values.
		resetBoundsAroundLocation();
		resetBoundsRegion();
		resetBoundsCity();
		resetBoundsCamping();
	}
	/**
	 * Leaves inAroundLocationLatLng unchanged; the around setters overwrite it.
	 */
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
	/**
	 * Leaves inCityCountryCode unchanged; the city suggestion handler overwrites it.
	 */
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

	/**
	 * Lists the campsites in the box without the around row, and puts the same box's results on
	 * the map, zoomed when doZoom is true.
	 */
	private void showResultsAroundLocation(MPWBounds boundsForResultsAroundLocation, boolean doZoom) {
		Log.e(LOG_TAG, "#### showResultsAroundLocation: boundsForResultsAroundLocation: "+boundsForResultsAroundLocation+", doZoom: " + doZoom);
		showMapItemsInBoundsInList(boundsForResultsAroundLocation.swLat, boundsForResultsAroundLocation.neLat, boundsForResultsAroundLocation.swLon, boundsForResultsAroundLocation.neLon, false);
		showPoisWithinBoundsOnMap( boundsForResultsAroundLocation, doZoom);
	}

	/**
	 * Region results use substring LIKE on both the normalized region and the country code, so
	 * "noord" matches every region whose normalized name contains it. The list, map and count each
	 * get their own query: the list sorted by the user's choice, the map by poispread, and the
	 * count over distinct IDs.
	 */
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
		// The filter reports whether it opened a WHERE, and the region clause then starts with
		// WHERE or with AND. Example: a filter ending " WHERE POIs.x=1 " is followed by " AND
		// POIs.normalizedRegion LIKE '%zeeland%'".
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


		// recreateList either creates a fresh list or clears the existing one; the clear that
		// follows covers both cases.
		recreateList(); // Cleanup List
		listView.clearList(AnwbList.getPoiDb(this));
		Log.e(LOG_TAG, "#### showResultsForRegion; CLEARED LISTVIEW");
		if ( aroundCityResultsListItem == null ) {
			aroundCityResultsListItem = getAroundCityResultsListItem();
		}

		aroundCityResultsListItem.setOnClickListener(inDeBuurtOfPoiClickedListener());

		// The around row is passed as the list's extra view; the list builders without a scope
		// pass null.
		listView.setListProperties(this, getPoiDb(this), region_queryString.toString(), 50, poiBuilder, queryResultListener(), aroundCityResultsListItem);
		listView.setOnItemClickListener(listViewItemListener);

		//######################### MAP ###################
		StringBuilder region_queryString_MAP = new StringBuilder();
		region_queryString_MAP.append("SELECT * FROM POIs ");

		// The map query puts the region clause first, so its filter is requested with true.
		region_queryString_MAP.append(" WHERE POIs.normalizedRegion LIKE ").append("'%").append(regionValue).append("%'");
		region_queryString_MAP.append(" AND POIs.countryCode LIKE ").append("'%").append(regionCountryCodeValue).append("%'");
		region_queryString_MAP.append(" ");

		//*************    FILTER   ********************
		MpwQuery queryFilterMAP = 
				DBM.addFilterQuery(this, true, AnwbList.isPromotionsList);
		region_queryString_MAP.append(queryFilterMAP.query.toString());
		//************ END FILTER ********************

		region_queryString_MAP.append(" ").append("ORDER BY POIs.poispread");

		// A null map skips the map query.
		runQueryAndZoomToResultsOnMap(mapMpw, region_queryString_MAP.toString(), false, null, doZoom);
		//######################### END MAP ###################


		StringBuilder query_countCampings = getCountQueryWithProducts();
		// The same region clause for the count of distinct IDs.
		query_countCampings.append(" WHERE POIs.normalizedRegion LIKE ").append("'%").append(regionValue).append("%'");
		query_countCampings.append(" AND POIs.countryCode LIKE ").append("'%").append(regionCountryCodeValue).append("%'");
		query_countCampings.append(" ");
		MpwQuery queryFilterMAPCount = 
				DBM.addFilterQuery(this, true, AnwbList.isPromotionsList);
		query_countCampings.append(queryFilterMAPCount.query);
		Log.e(LOG_TAG, "#### COUNT showResultsForRegion: " + query_countCampings);

		getListCampingTotalCount(getPoiDb(this), query_countCampings.toString());
	}

	/**
	 * City results match the normalized destination string and the country code exactly, and show
	 * the around button with the city text when map traffic is allowed.
	 */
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
		// Example: "'s-hertogenbosch" becomes "''s-hertogenbosch", keeping the quote inside the
		// SQL literal.
		String cityCountryCodeValue = String.valueOf(AnwbList.inCityCountryCode).replace("'", "''");

		// QUERY CITY STATEMENT
		StringBuilder city_queryString = new StringBuilder();
		city_queryString.append("SELECT ID,prefix,name,description,photoUrl,maxPhotos,videoUrl,lat,lon,poispread,").append("address,city,region,normalizedRegion,normalizedSearchString,normalizedDestSearchString,country,countryCode,priceInEuro,valuta").append(" FROM POIs ");
		// WHERE CLAUSE
		city_queryString.append(" WHERE POIs.normalizedDestSearchString = ").append("'").append(cityValue).append("'");
		city_queryString.append(" AND POIs.countryCode = ").append("'").append(cityCountryCodeValue).append("'");
		MpwQuery queryFilter = 
				DBM.addFilterQuery(this, true, AnwbList.isPromotionsList);
		// The filter is requested with true because the WHERE clause already exists; the same
		// clause is reused for the map and count queries.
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

	/**
	 * A single campsite by ID. The list, map and count all use WHERE POIs.ID plus the filter, and
	 * the map reuses the list query with its sort. The around row is attached so that
	 * queryResultListener can enable it.
	 */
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

		// Rebuilds or clears the list before the new properties are set.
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

		StringBuilder query_countCampings = getCountQueryWithProducts();
		// inCampingId is an int, so it needs no quoting.
		query_countCampings.append("WHERE POIs.ID=").append(AnwbList.inCampingId).append(queryFilter.query.toString());
		getListCampingTotalCount(getPoiDb(this), query_countCampings.toString());
	}


	//#######################################################################################################
	//############### LISTENER SECTION ##################################################################
	//#######################################################################################################

	private View.OnClickListener inDeBuurtOfPoiClickedListener(){
		// A new listener on each call; each one leads to onAroundCityClicked.
		return new View.OnClickListener() {
			public void onClick(View v) {
				onAroundCityClicked(v);
			}
		};
	}

	/**
	 * Starts an around search from the current camping: by coordinates when lat and lon are both
	 * positive, otherwise by "city,country" text when a city is known. Example: lat 52.3 and lon
	 * -4.5 fail the test and use the text. Nothing happens without a camping.
	 */
	public void onAroundCityClicked(View v) {
		Log.e(LOG_TAG, "#### CLICKED: aroundCityResultsListItem; inCampingPoi: " + inCampingPoi);
		if (inCampingPoi != null) {
			if (inCampingPoi.lat > 0 && inCampingPoi.lon > 0) {
				Log.e(LOG_TAG, "#### CLICKED: aroundCityResultsListItem LOCATION: lat: " + inCampingPoi.lat +", lon: " + inCampingPoi.lon);
				getResultsAroundLocation(new SerializableLocation(inCampingPoi.lat, inCampingPoi.lon)); // Location for radius search
			} else if (inCampingPoi.city != null && inCampingPoi.city.length() > 0) {
				getResultsAroundLocation(new String(inCampingPoi.city + "," + inCampingPoi.country )); // Text for radius search
			}
		} else { 
			Log.e(LOG_TAG, "#### CLICKED: aroundCityResultsListItem EMPTY");
		}

	}

	/**
	 * The box query runs in the background, through the cancellable variant on API 16+ but without
	 * a signal. The results are zoomed to and drawn, or the no-results path runs.
	 */
	private void showPoisWithinBoundsOnMap(final MPWBounds bounds, final boolean doZoom) {
		new AsyncTask<Void, Void, ArrayList<Poi>>() {
			@Override 
			protected ArrayList<Poi> doInBackground(Void... params) {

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

				if (poiMarkers != null && poiMarkers.size() > 0) {
					zoomToPois(mapMpw, poiMarkers, doZoom);
				} else { // No results for field, filter etc.
					Log.e(LOG_TAG, "#### getResultsAroundLocation: showNoResultsForFilter;");
					showNoResultsForFilter();
				}
				// Progress is hidden in both outcomes.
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
		// Always sets the count to 0. In map view the dialog appears once, until onRestart,
		// onClearEditText, resetData or a suggestion tap clears noResultsShow, and the map is
		// cleared.
		Log.e(LOG_TAG, "###### showNoResultsForFilter; currentViewType: " + currentViewType);

		showNumberOfResults(0);

		if ( currentViewType != 1 ) return; // 1 is MAP 

		if ( noResultsShow ) return;
		MpwDialogs.Message(this, R.string.search_warning_filter_no_result_message, R.string.search_warning_filter_no_result_title, null);

		noResultsShow = true;

		// Only clear if mapMpw is initialized
		if ( mapMpw != null ) {
			mapMpw.clear();
		}
	}

	public void clearFilters(View view) {
		// Stops the visible-POI task first, so a running query cannot draw old results onto the
		// cleared map.
		cancelLongTasks();
		
		FlurryAgent.logEvent("campingszoeken_verwijder_filters");

		// Changes to the DBM filter state happen under DBM.filterLijstLock.
		synchronized (DBM.filterLijstLock) {
			if(DBM.selectedRegions != null) {
				ArrayList<String> regions;
				Iterator<String> iterator = DBM.selectedRegions.keySet().iterator();
				String countryName;
				while(iterator.hasNext()) {
					countryName = iterator.next();
					regions = DBM.selectedRegions.get(countryName);
					// The region lists are emptied but the country keys stay.
					if(regions != null) {regions.clear();}
				}
			}
			// The filtered list is pointed back at the full list, and the flags record that the
			// filter was cleared from here.
			DBM.filteredResultListMainFilter = DBM.poiListAll;
			DBM.filteredResult = false;
			DBM.filterClearedInList = true;
			DBM.zoomToBoundsOnMap = false;
			currentPoi = null;

			FilterActivity.resetFilters();
			DBM.resetFilters(this);

			clearData();
			listView.clearList(ContentDatabaseHelper.getInstance(this));
			Log.e(LOG_TAG, "#### clearFilters; CLEARED LISTVIEW");

			// Map view refreshes the overlays; list view reruns the list with its scope and count.
			if(currentViewType == 1) {
				refreshMapOverlays(mapMpw);
			} else {
				showListViewAndGetListContent();
			}

			showFilterSelection();
		}
	}
	
	/**
	 * Shows the whole list of campsites (or filtered list) as result from DB query
	 */
	public void showListAllCampings() {

		// Unlike createListIfNull, a newly created list is added without removing the layout's
		// other children; an existing list is only cleared.
		showListLoadingProgress();
		
		SQLiteDatabase db = AnwbList.getPoiDb(this);
		
		if(listView == null) {
			listView = new MPWListview(this);
			
			if(listViewLayout == null) {
				listViewLayout = (LinearLayout)findViewById(R.id.listView);
			}
			listViewLayout.addView(listView);
			
			listView.setOnItemClickListener(listViewItemListener);
			
			listView.setDivider(new ColorDrawable(getResources().getColor(R.color.color_light_grey)));
			listView.setDividerHeight(1);

		} else {
			listView.clearList(db);
			Log.e(LOG_TAG, "#### showListAllCampings; CLEARED LISTVIEW");
		}
		
		if(geenFotoListDrawable == null) {
			geenFotoListDrawable = getResources().getDrawable(R.drawable.list_no_image);
		}
		
		StringBuilder query = new StringBuilder();
		query.append("SELECT ID,prefix,name,description,photoUrl,maxPhotos,videoUrl,lat,lon,poispread,");
		query.append("address,city,region,normalizedRegion,normalizedSearchString,normalizedDestSearchString,country,countryCode");
		query.append(",priceInEuro,valuta ");
		query.append("FROM POIs ");
		
		// One filter clause serves both the list, which also gets the sort, and the count.
		MpwQuery queryProps = DBM.addFilterQuery(this, false, isPromotionsList);
		query.append(queryProps.query.toString());

		DBM.addQueryListSort(this, query);
		
		hideAroundSearchAroundCityItem();

		listView.setListProperties(this, db, query.toString(),
				50, poiBuilder, queryResultListener(), null);
		listView.setOnItemClickListener(listViewItemListener);

		query = new StringBuilder();
		query.append("SELECT COUNT(POIs.ID) FROM POIs ");
		query.append(queryProps.query.toString());
		Log.e(LOG_TAG, "#### COUNT showListAllCampings: " + query);
		
		getListCampingTotalCount(db, query.toString());
		
		if(layoutContentList == null) {
			layoutContentList = (FrameLayout)findViewById(R.id.layoutContentList);
		}
		layoutContentList.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Initializes the map and its online / offline listeners
	 */
	private final void initMap() {
		// All wiring happens once per activity instance, because later calls find mapMpw set and
		// skip the whole body. It connects the online and offline initialisers, the switch
		// listeners, the offline picker callbacks and marker taps, then chooses online or offline.
		if(mapMpw == null) {
			if(mapMpw == null) {
				mapMpw = (MpwMap)findViewById(R.id.map_mpw);
			}
			
			// Switching to the default position is allowed only without filters.
			mapMpw.setOnDefaultPositionListener(new MpwMapListener() {
				@Override
				public boolean statusChangeAllowed(int goingToConnectionStatus) {
					return !FilterActivity.hasSelectedFilters();
				}

				@Override
				public MpwMapStatus getMapStatus() {
					return null;
				}
			});

			// INITIALIZE MAPS ONLINE / OFFLINE
			if(mapMpw.onlineInitialized == false) {
				// Initialises the online map when the component reports that it is ready; if that
				// has already happened, it runs now when internet is available.
				mapMpw.setOnlineInitializer(new MpwEventListener() {
					@Override
					public void onEvent(Object src) {
						initOnlineMap();
					}
				});
			} else {
				// The ONLINE map is initialized when there is internet connection
				if(Utils.isInternetConnected(this)) {
					initOnlineMap();
				}
			}
			
			mapMpw.setOfflineInitializer(new MpwEventListener() {
				@Override
				public void onEvent(Object src) {
					initOfflineMap();
				}
			});
			
			mapMpw.setGoingToONLINEMapListener(new MpwEventListener() {
				@Override
				public void onEvent(Object src) {
					setMapToOnlineAction();
				}
			});

			mapMpw.setGoingToOFFLINEMapListener(new MpwEventListener() {
				@Override
				public void onEvent(Object src) {
					setMapToOfflineAction(src);
				}
			});
			
			// Decides whether the map may switch. Going offline (2) goes through
			// offlineMapAllowed, which may show a dialog; going online (1) needs map traffic to be
			// allowed; any other target is refused. getMapStatus applies the current state and
			// returns null.
			mapMpw.setOnlineCriterium(new MpwMapListener() {
				
				@Override
				public boolean statusChangeAllowed(int goingToConnectionStatus) {
					Log.e(AnwbList.LOG_TAG, "#### statusChangeAllowed: goingToConnectionStatus: " + goingToConnectionStatus);
					if(goingToConnectionStatus == 2) {
						return offlineMapAllowed();
					} else if(goingToConnectionStatus == 1) {
						Log.e(AnwbList.LOG_TAG, "#### statusChangeAllowed: Utils.isMapInternetTrafficAllowed(AnwbList.this): " + Utils.isMapInternetTrafficAllowed(AnwbList.this));
						if(Utils.isMapInternetTrafficAllowed(AnwbList.this)) {
							Log.e(AnwbList.LOG_TAG, "#### ONLINE ALLOWED");
							return true;
						} else {
							Log.e(AnwbList.LOG_TAG, "#### ONLINE NOT ALLOWED");
							return false;
						}
					}
					
					return false;
				}

				@Override
				public MpwMapStatus getMapStatus() {
					if(Utils.isMapInternetTrafficAllowed(AnwbList.this)) {
						setOnline();
					} else {
						setOffline();
					}
					
					return null;
				}
			});
			
			mapMpw.showMapSatButton(true);
			
			// OFFLINE MAP
			mapMpw.showOfflineMapPickerButton(true);

			// Opening the picker hides the POI panel.
			mapMpw.setOnShowOfflineMapPicker(new MpwEventListener() {
				@Override
				public void onEvent(Object src) {
					hideMapPanel(null);
				}
			});

			// Sets the action to be executed if cancel picking a map
			mapMpw.setOnCancelOfflineMapPicker(new MpwEventListener() {
				@Override
				public void onEvent(Object src) {
					// nothing to do when an offline map has been selected
					if(mapMpw == null || mapMpw.getSelectedOfflineMap() != null) {
						return;
					}

					// switch back to the list view
					switchKaartOrLijst(null);
					
					// A background thread waits 700 ms, then list mode is applied again on the UI
					// thread after the switch back to the list.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(700);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									hideListLoadingProgress();
									
									// show list
									showListView();
									
									showTopbarSearchAndFilter();
									showTopInfoText();
								}
							});
						}
					}).start();
				}
			});
			
			// Turns a picked offline map into a country filter. A null map or one without a name
			// shows a message and returns to the list. Otherwise scopes and search text are
			// cleared, filters reset, and each code in CountryCodes becomes a selected country.
			// topSelectedBuilder gets the names joined by ", " and DBM.selectedOfflineCountries
			// the quoted codes; for example, "NL,BE" appends "'NL', 'BE'". The overlays are then
			// refreshed.
			mapMpw.setOnOfflineMapPicked(new MpwEventListener() {
				@Override
				public void onEvent(Object src) {
					OfflineMap offlineMap = null;
					if(src != null) {
						offlineMap = (OfflineMap)src;
					}
					
					if(offlineMap == null || MpwStringUtils.isNullOrEmpty(offlineMap.MapName)) {
						Log.e(AnwbList.LOG_TAG, "#### NO OFFLINEMAPS setOnOfflineMapPicked");
						MpwDialogs.Message(AnwbList.this, R.string.offlinemap_selected_country_no_map_message, R.string.offlinemap_selected_country_no_map_title, null);

						showListViewAndGetListContent();
						return;
					}
					
					// Clears the searchbar
					resetLocationStateLocks();
					
					// The listeners are disabled while the bar is cleared.
					searchBar.changeListenersDisabled = true;
					searchBar.edit_text.setText("");
					
					if(searchBar.btn_clear == null) {
						searchBar.btn_clear = (ImageView)findViewById(R.id.clearable_button_clear);
					}
					searchBar.btn_clear.setVisibility(View.GONE);
					searchBar.changeListenersDisabled = false;
					
	    			offlineAreaText = (TextView)findViewById(R.id.offline_area_text);
	    			offlineAreaText.setVisibility(View.GONE);
					
					if(campingZoekenTitle == null) {
						campingZoekenTitle = (TextView)findViewById(R.id.campingZoekenTitle);
					}
					campingZoekenTitle.setVisibility(View.VISIBLE);
	    			searchBar.setVisibility(View.VISIBLE);
					
					HashMap<String, String> params = new HashMap<String, String>();
				    params.put("land", offlineMap.MapName);
				    FlurryAgent.logEvent("offlinekaart_selecteren_land", params);

				    FilterActivity.resetFilters();
			    
				    Log.e(LOG_TAG, "#### offlineMap: " + offlineMap);
				    final String[] splittedCountryCodes = offlineMap.CountryCodes.split(",");
				    boolean first = true;
					final ArrayList<String> countriesArray = new ArrayList<String>();
					for(String countryCode : splittedCountryCodes) {
						final String countryName = CountryList.getInstance(AnwbList.this).countryByCode(countryCode);
				    	FilterActivity.selectedAndItems.put(countryName, true);
				    	ArrayList<String> selectedCountry = new ArrayList<String>();
				    	selectedCountry.add(countryName);
				    	
				    	if(FilterActivity.selectedTextMapping == null) { 
				    		FilterActivity.selectedTextMapping = new HashMap<>();
				    	}
				    	FilterActivity.selectedTextMapping.put(countryName, selectedCountry);
				    	
				    	if(FilterActivity.selectedCountryRegionMapping == null) {
				    		FilterActivity.selectedCountryRegionMapping = new HashMap<>();
				    	}
				    	FilterActivity.selectedCountryRegionMapping.put(countryName, new ArrayList<String>());
				    	
						if(!first) {
							if(topSelectedBuilder == null) {
								topSelectedBuilder = new StringBuilder();
							}
							topSelectedBuilder.append(", ");
							DBM.selectedOfflineCountries += ", ";
						}

						topSelectedBuilder.append(countryName);
						
						countriesArray.add(countryName);
						
						DBM.selectedOfflineCountries += "'" + countryCode + "'";
						
						first = false;
					}
					
					// Offline only: twenty entries keyed "200000" to "200019", each holding the
					// all-regions label; key "10" then gets the full list of countries.
					if ( MpwMapGv2Osm.currentConnectionState == 2) {
				    	//init selected provinces
						int curId = 200000;
						
						for ( int x=0; x < 20; ++x ) {
							if ( FilterActivity.label_select_all_provinces == null)
								FilterActivity.label_select_all_provinces = getResources().getString(R.string.label_allregions);
							ArrayList<String> alist = new ArrayList<String>();
							alist.add(FilterActivity.label_select_all_provinces);
							FilterActivity.selectedTextMapping.put(String.valueOf(curId++), alist);
						}
				    }
					FilterActivity.selectedTextMapping.put("10", countriesArray);
					
					AnwbList.this.showFilterSelection();
					refreshMapOverlays(mapMpw);
				}
			});
			
			if(campingZoekenTitle == null) {
				campingZoekenTitle = (TextView)findViewById(R.id.campingZoekenTitle);
			}
			campingZoekenTitle.setVisibility(View.GONE);
			
			// Offline marker taps: type 2 carries the Poi, which becomes clickedPoi and opens the
			// panel; other types are ignored.
			mapMpw.setOnMarkerClickListener(new OnClickEvent() {
				@Override
				public void clicked(String poiId, int type,	Object poiPointer) {
					Log.e(LOG_TAG, "###### OnClickEvent; id: " + poiId + ", type: " + type);

					Poi poi;
					
					switch (type) {
					case 2:
						poi = (Poi)poiPointer; 
						if(poi != null) {
							clickedPoi = poi;
							Log.e(AnwbList.LOG_TAG, "#### OFFLINE CLICKED currentMapDisplayStatus: " + AnwbList.currentMapDisplayStatus + ", clickedPoi: " + clickedPoi.name);
							if (poi != null) {
								showMapPanelForPoi(poi);
							}
						}
						break;

					default:
						break;
					}
				}
			});
		    
		    // The final online or offline state is set once, during initialisation.
		    if(Utils.isMapInternetTrafficAllowed(AnwbList.this)) {
		    	setOnline();
		    } else {
		    	setOffline();
		    }
		    
		    Log.e(LOG_TAG, "#### mapMpw: " + mapMpw + ", mapMpw.mapOnline: " + mapMpw.mapOnline + ", mapMpw.mapOffline: " + mapMpw.mapOffline);
		}
	}

	/**************************************************************************/
	/********************************* OFFLINE MAP ****************************/
	/**************************************************************************/

	public void showOfflineMapPicker(View view) {
		// Public View handler that opens the offline map picker.
		mapMpw.showOfflineMapPicker(this);
	}

	/**
	 * Check if the conditions for the offline map are OK
	 */
	private boolean offlineMapAllowed() {

		// Allowed only with downloaded maps and either no internet or mobile data with the offline
		// setting on. Example: on Wi-Fi with maps downloaded the answer is false, and in map view
		// the no-map message is shown. On mobile data with the setting off it is false and no
		// message appears.
		Log.e(LOG_TAG, "Settings.getShowOfflineMapAt3G(AnwbList.this): " + Settings.getShowOfflineMapAt3G(AnwbList.this) +
				", MpwMap.hasDownloadedMaps(AnwbList.this): " + MpwMap.hasDownloadedMaps(AnwbList.this) + ", isOffline3GAllowed(): " + isOffline3GAllowed());
		if((!Utils.isInternetConnected(AnwbList.this) || isOffline3GAllowed()) && MpwMap.hasDownloadedMaps(AnwbList.this)) {
			Log.e(LOG_TAG, "#### OFFLINE ALLOWED");
		} else {

			Log.e(LOG_TAG, "#### currentViewType: " + currentViewType);
			if(Utils.isInternetConnected(AnwbList.this) && !Utils.isWifiConnected(AnwbList.this) && !Settings.getShowOfflineMapAt3G(AnwbList.this)) {
				Log.e(LOG_TAG, "#### OFFLINE NOT ALLOWED 1");
			} else {
				if(currentViewType == 1) {
					// tell the user that no offline map is available
					MpwDialogs.Message(this,
							R.string.offlinemap_selected_country_no_map_message, R.string.offlinemap_selected_country_no_map_title,
							R.string.offlinemap_selected_country_no_map_ok, null);
				}
				Log.e(LOG_TAG, "#### OFFLINE NOT ALLOWED 2");
				Log.e(LOG_TAG, "#### OFFLINE NOT ALLOWED");
			}

			return false;
		}

		return true;
	}

	/**
	 * Returns <b>true</b> when the offline map may be shown on a mobile (non-wifi) connection, <b>false</b> otherwise.
	 */
	private boolean isOffline3GAllowed() {
		// True only on a non-Wi-Fi connection with the setting enabled.
		if(Utils.isInternetConnected(AnwbList.this) && !Utils.isWifiConnected(AnwbList.this)) {
			if(Settings.getShowOfflineMapAt3G(AnwbList.this)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Sets the mapMpw to online
	 */
	private void setMapToOnlineAction() {
		
		// Switching online restores the search and location buttons, reruns the filter display and
		// drops the picked offline map.
		showTopbarSearchAndFilter();
		
		showCurrentLocationOnlineButton();
		
		if(mapMpw != null) {
			doFilterAction();
			
			mapMpw.resetPickedOfflineMap();
		}
	}

    /**
     * Shows the title, search bar, filter layout and switch button; in map view the title text is
     * blanked until the next count arrives.
     */
    private void showTopbarSearchAndFilter() {
    	Log.e(LOG_TAG, "#### showTopbarSearchAndFilter");

		if(campingZoekenTitle == null) {
			campingZoekenTitle = (TextView)findViewById(R.id.campingZoekenTitle);
		}
		if(currentViewType == 1) {
			campingZoekenTitle.setText("");
		}
		campingZoekenTitle.setVisibility(View.VISIBLE);

    	offlineAreaText.setVisibility(View.GONE);

		searchBar.edit_text.setHint(R.string.home_map_search_field_placeholder);
		searchBar.setVisibility(View.VISIBLE);

		middle_topbar_filter_layout.setVisibility(View.VISIBLE);
    	switchViewButton.setVisibility(View.VISIBLE);
    }

	/**
	 * Sets the mapMpw to offline
	 */
	private void setMapToOfflineAction(Object src) {

		// Offline without a picked map: the hint is shown, search and filters are hidden, the
		// suggestions are closed and the settings button is shown.
		Log.e(LOG_TAG, "#### setMapToOfflineAction():");

		if(campingZoekenTitle == null) {
			campingZoekenTitle = (TextView)findViewById(R.id.campingZoekenTitle);
		}
		campingZoekenTitle.setVisibility(View.GONE);
		offlineAreaText.setTypeface(antsanor);
		offlineAreaText.setVisibility(View.VISIBLE);

		searchBar.setVisibility(View.GONE);

		middle_topbar_filter_layout.setVisibility(View.GONE);

		campingZoekenTitle.setVisibility(View.GONE);

		if(layoutAutosuggestList == null) {
			layoutAutosuggestList = (LinearLayout)findViewById(R.id.layoutAutosuggestList);
		}
		layoutAutosuggestList.setVisibility(View.GONE);

		showTopInfoText();

		showMapOfflineSettingsButton();
	}

	/**
	 * Go to application settings screen
	 */
	public void toOfflineMapSettings(View view) {
		// Opens the AnwbInstellingen screen.
		Log.e(LOG_TAG, "toSettings");
		Intent i = new Intent(AnwbList.this, AnwbInstellingen.class);
		startActivity(i);
	}

	 private void initOnlineMap() {
		 // Takes the GoogleMap from the fragment; everything else in this method uses it.
		 mapMpw.mapOnline = mapMpw.onlineMapFragment.getMap();
		 // With a scope, its results are shown without zoom. Otherwise the camera goes to the
		 // default point and the full filtered set is loaded in the background.
		 if (inAroundLocation && boundsForResultsAroundLocation != null) {
			 showResultsAroundLocation(boundsForResultsAroundLocation, false);
		 } else if (inRegion && inRegionString != null) {
			 showResultsForRegion(false);
		 } else if (inCity && inCityString != null) {
			 showResultsForCity(false);
		 } else if (inCamping && inCampingLocation != null) {
			 showResultsForCamping(false);
		 } else {
			// Toon alle campings wanneer de lijst geopend wordt
			 mapMpw.mapOnline.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.6908333333, 9.14055555556), 4));
			 new AsyncTask<MpwMap, Void, MpwMap>() {
				 @Override
				protected MpwMap doInBackground(final MpwMap... params) {
					final MpwMap mapMpw = params[0];
					try {

						final StringBuilder listBuilder = new StringBuilder("SELECT ID,prefix,name,description,photoUrl,maxPhotos,videoUrl,lat,lon,poispread,address,city,region,normalizedRegion,normalizedSearchString,normalizedDestSearchString,country,countryCode,priceInEuro,valuta FROM POIs ");
						final MpwQuery query =	DBM.addFilterQuery(AnwbList.this, false, isPromotionsList);

						listBuilder.append(query.query.toString());
						// The map copy is taken before the sort is appended, so the map orders by
						// poispread instead of by the user's sort.
						final StringBuilder mapBuilder = new StringBuilder(listBuilder.toString());
						DBM.addQueryListSort(AnwbList.this,listBuilder);
						// List view only sets the list; map view only queries the map.
						if (currentViewType == 0) {
							createListIfNull();
							if (listView!=null) {
								final SQLiteDatabase db = getPoiDb(AnwbList.this);
								listView.clearList(db);
								hideAroundSearchAroundCityItem();
								listView.setListProperties(AnwbList.this,db, listBuilder.toString(), 50, poiBuilder, queryResultListener(), null);
								listView.setOnItemClickListener(listViewItemListener);
							} else {
								Log.e(LOG_TAG, "LISTVIEW IS NULL");
							}
						} else {
							runQueryAndZoomToResultsOnMap(mapMpw, mapBuilder.append(" ORDER BY POIs.poispread").toString(), false, null, true);
						}
					} catch (final Exception e) {
						// Any exception ends with null, and setInitialMapStateOnline then skips
						// its settings.
						return null;
					}
					return mapMpw;
				}
				@Override
				protected void onPostExecute(final MpwMap mapMpw) {
					// Runs on the UI thread after the background query.
					setInitialMapStateOnline(mapMpw);
				}
			}.execute(mapMpw);

		 }
		 // With a search scope the map gets its settings and listeners here.
		 if (inAroundLocation || inRegion || inCity || inCamping) setInitialMapStateOnline(mapMpw);
		 // Wires the map/satellite toggle button.
		 if (button_map_sat==null) {
			 button_map_sat = (Button)findViewById(R.id.button_map_sat);
		 }
		 if (button_map_sat != null) {
			 button_map_sat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					toggleMapSat(v);
				}
			 });
		 }
	 }

	 /**
	  * Sets up the offline map and wires the picker button.
	  */
	 private void initOfflineMap() {
		 Log.e(LOG_TAG, "#### initOfflineMap: " + mapMpw);
		 setOfflineInitialState(mapMpw);
		 ((Button)findViewById(R.id.button_offline_map_picker)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showOfflineMapPicker(v);
		    }
		 });
	 }

	 /**
	  * Makes the offline map visible and interactive and centres it on the user or on the fallback
	  * point (50.58, 8.796). It refreshes the overlays whenever the map reports new content.
	  */
	 private void setOfflineInitialState(final MpwMap map) {
		Log.e(LOG_TAG, "#### setOfflineInitialState");
		if (map == null || map.mapOffline == null) {
			initMap();
		}
		// initMap sets the field only, so without a map passed in the one it found is used.
		final MpwMap mapMpw2 = map != null ? map : mapMpw;
		if (mapMpw2.mapOffline != null) {
			mapMpw2.mapOffline.setVisibility(View.VISIBLE);
			mapMpw2.mapOffline.setBuiltInZoomControls(true);
			mapMpw2.mapOffline.setMultiTouchControls(true);
			mapMpw2.mapOffline.setClickable(false);

			if (mapMpw2.getSelectedOfflineMap()!=null) {
				showTopbarSearchAndFilter();
			}

			currentLocation = LocationHelper.getCurrentLocation(AnwbList.this);

			if (currentLocation != null) {
				// A position of exactly 0,0 counts as none and gets the fallback centre at zoom 8;
				// with no position at all, the fallback centre keeps the current zoom.
				if (currentLocation.latitude == 0 && currentLocation.longitude == 0) {
					mapMpw2.setCenter(50.58, 8.796);
					mapMpw2.setZoom(8.0F);
				} else {
					mapMpw2.setCenter(currentLocation.latitude, currentLocation.longitude);
				}
			} else {
				mapMpw2.setCenter(50.58, 8.796);
			}
			mapMpw2.showMyLocation(AnwbList.this);
			mapMpw2.setOnRefreshMapContentListener(new MpwEventListener() {
				@Override
				public void onEvent(final Object evt) {
					if (evt != null) {
						// The event carries the zoom level; a null event keeps the last one.
						offlineMapZoomLevel = (Integer)evt;
					}
					Log.e("#### OFFLINE ZOOM", evt + ", offlineMapZoomLevel: " + offlineMapZoomLevel);
					if (searchBar != null) {
						searchBar.changeListenersDisabled = true;
					}
					refreshMapOverlays(mapMpw2);
					if (searchBar != null) {
						searchBar.changeListenersDisabled = false;
					}
				}
			});
			if (campingZoekenTitle == null) {
				campingZoekenTitle = (TextView) findViewById(R.id.campingZoekenTitle);
			}
			campingZoekenTitle.setVisibility(View.GONE);
		}
	}

	 /**
	  * With the suggestions open, only the suggestion UI is shown again. Otherwise it draws the
	  * scope's results or, without a scope, the campsites in the visible area, and in map view it
	  * updates the button and the offline view.
	  */
	 private void refreshMapOverlays(final MpwMap mapMpw2) {
		Log.e(LOG_TAG, "#### refreshMapOverlays: inAroundLocation: " + inAroundLocation + ", inRegion: " + inRegion + ", inCity: " + inCity + ", inCamping: " + inCamping);
		if (isAutoSuggestVisible()) {
			showAutoSuggestList();
		} else {
			// initMap does nothing after its first call.
			initMap();

			showTopbarSearchAndFilter();
			showTopInfoText();
			if (mapMpw.mapOffline!=null) {
				Log.e(LOG_TAG, "####### mapOffline.getMinZoomLevel(): " + mapMpw.mapOffline.getMinZoomLevel() + ", mapOffline.getMaxZoomLevel(): " + mapMpw.mapOffline.getMaxZoomLevel());
			}
			Log.e(LOG_TAG, "#### refreshMapOverlays: boundsForResultsAroundLocation: " + boundsForResultsAroundLocation);
			if (inAroundLocation && boundsForResultsAroundLocation != null) {

				showResultsAroundLocation(boundsForResultsAroundLocation, false);

			} else if (inRegion && inRegionString != null) {

				showResultsForRegion(false);

			} else if (inCity && inCityString != null) {

				showResultsForCity(false);

			} else if (inCamping && inCampingLocation != null) {

				showResultsForCamping(false);

			} else {
				// Without a scope, the visible map area drives the query.
				showPoisForVisibleMapBounds(mapMpw2);
			}

			if (currentViewType == 1) {
				if (MpwMap.currentConnectionState == 1) {
					showCurrentLocationOnlineButton();
				} else {
					showMapOfflineSettingsButton();
					showMapView();
				}
			}
		}
	}

	 /**
	  * initOnlineMap calls this at once when a search scope is set, otherwise when its background
	  * query finished; after an exception there it receives null and the online map gets none of
	  * these settings or listeners.
	  */
	 private void setInitialMapStateOnline(final MpwMap mapMpw2) {
		 Log.e(LOG_TAG, "#### setInitialMapStateOnline; mapMpw2: " + mapMpw2);
		 // Skipped without an online map, so calls made while offline leave it untouched.
		 if (mapMpw2 != null && mapMpw2.mapOnline!=null) {
			 // Disable the Google Maps my-location button
			 mapMpw2.mapOnline.getUiSettings().setMyLocationButtonEnabled(false);
			 mapMpw2.mapOnline.getUiSettings().setZoomControlsEnabled(false);
			 mapMpw2.mapOnline.getUiSettings().setRotateGesturesEnabled(false);
			 mapMpw2.mapOnline.getUiSettings().setCompassEnabled(false);
			 mapMpw2.mapOnline.getUiSettings().setTiltGesturesEnabled(false);
			 mapMpw2.mapOnline.getUiSettings().setZoomGesturesEnabled(true);
			 // The padding moves Google Maps' controls and camera centre 90 dp down from the top.
			 mapMpw2.mapOnline.setPadding(0, MpwUtils.dpToPx(this, 90), 0, 0);
			 // The location dot is shown while its button is disabled; the screen has its own
			 // current-location button.
			 mapMpw2.mapOnline.setMyLocationEnabled(true);

			 // Tapping the map hides the info panel
			 mapMpw2.mapOnline.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				public void onMapClick(final LatLng arg0) {
					hideMapPanel(null);
				}
			 });
			 // Each camera settle in map view refreshes the overlays, and list view ignores it.
			 // Statuses 3 and 4 each swallow one change: 3 becomes 4 and 4 becomes 2.
			 mapMpw2.mapOnline.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(final CameraPosition position) {
					Log.e("onCameraChange", "#### onCameraChange: " + position.target + ", currentMapDisplayStatus: " + currentMapDisplayStatus + ", Zoom: " + position.zoom);
					if (currentViewType != 1) {
						Log.e("onCameraChange", "#### SUPPRESSED onCameraChange because listview is being shown.");
					} else if (currentMapDisplayStatus == 4) {
						currentMapDisplayStatus = 2;
					} else if (currentMapDisplayStatus == 3){
						currentMapDisplayStatus = 4;
					} else {
						 refreshMapOverlays(mapMpw2);
					}
				}
			 });

			Log.e(LOG_TAG, "#### mapMpw2.mapOnline.setOnMarkerClickListener");
			 mapMpw2.mapOnline.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick (final Marker marker) {
					final String clickedMarkerId = marker.getId();
					// A marker missing from mapPois reruns the visible-area query, which rebuilds
					// the markers with ids that mapPois knows.
					final Poi poi = mapPois.get(clickedMarkerId);
					if (poi == null) {
						showPoisForVisibleMapBounds(mapMpw2);
					} else {
						clickedPoi = poi;

						 // The previous selection gets its normal icon back before the tapped
						 // marker is replaced.
						 if (currentlySelectedMarker!=null) {
							 createDeselectPoiMarkerByMarkerId(mapMpw2.mapOnline, currentlySelectedMarker);
						 }
						 if (marker!=null) {
							 mapPois.remove(marker.getId());
							 marker.remove();
						 }

						 // Add the selected marker from a posted runnable instead of directly
						 new Handler().postDelayed(new Runnable() {
							 @Override public void run() {
								 // Posted with zero delay, so the selected marker is added only
								 // after this click callback returns.
								 currentlySelectedMarker = createSelectedPoiMarkerOnline(mapMpw2.mapOnline, poi);
							 }
						 }, 0);

						 // Toon infopaneel
						 if (poi != null) {
							 showMapPanelForPoi(poi);
						 }
					}
					// false lets Google Maps also apply its default marker handling, centring the
					// camera and opening any info window.
					return false;
				}
			 });

			 if (!FilterActivity.hasSelectedFilters()) {
				 mapMpw.setDefaultPosition();
			 }
		 }
	}

	/**
	 * Fills the map panel with the same row binding as the list, plus the distance from the
	 * current position; a tap on the panel opens the detail screen.
	 */
	private void showMapPanelForPoi(final Poi poi) {
		if (mapPanel == null) {
			mapPanel = findViewById(R.id.map_panel);
		}
		// A new holder on each call; the panel keeps no tag.
		final BBPoiListViewHolder viewHolder = PoiListUtils.creatViewHolder(mapPanel);

		poi.distanceFromCurrentPosition = LocationHelper.getPoiDistanceFromCurrentLocation(poi.lat, poi.lon, this);
		PoiListUtils.builtPoiListItem(this, poi, mapPanel, viewHolder, null);

		mapPanel.setVisibility(View.VISIBLE);
		mapPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mapPanelClickedAction(poi);
			}
		});

		if (mapMpw != null) {
			// The lower map controls are hidden while the panel covers them.
			mapMpw.hideLowerMapControls();
		}
		mapPanel.bringToFront();
	}

	public void hideMapPanel(final View v) {
		// The selected marker gets its normal icon back first.
		if (currentlySelectedMarker!=null) {
			createDeselectPoiMarkerByMarkerId(mapMpw.mapOnline, currentlySelectedMarker);
		}
		if (mapPanel == null) {
			mapPanel = findViewById(R.id.map_panel);
		}
		mapPanel.setVisibility(View.GONE);

		if (mapMpw != null) {
			mapMpw.showLowerMapControls();
		}
	}

	protected void showProductAvailableForSale(final Product product) {}

	private final void mapPanelClickedAction(final Poi tappedLocation) {
		// Stops pending marker work before leaving for the detail screen; the DBM flag records
		// that the detail screen was opened from the map.
		cancelLongTasks();
		currentPoi = tappedLocation;
		AnwbDetail.setCaller("Map");
		startActivity(new Intent(AnwbList.this, AnwbDetail.class));
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		DBM.zoekenKaartFromDetailed = true;
	}

	/**
	 * Adds a marker with the selected icon and registers its id in mapPois, so a tap on it finds
	 * the POI.
	 */
	public final Marker createSelectedPoiMarkerOnline(final GoogleMap mapOnline, final Poi poi) {
		initPoiCampingSelectedMarker();
		if (mapPois==null) {
			mapPois = new HashMap<String, Poi>();
		}
		// Create Marker
    	Marker marker = mapOnline.addMarker(new MarkerOptions()
 			.position(new LatLng(poi.lat, poi.lon))
 			.icon(poiIconCampingSelected));

        // Add Camping + Marker to the HashMap
        mapPois.put(marker.getId(), poi);
     	return marker;
	}

	private final void createDeselectedMarkerFromPoiOnline(final GoogleMap mapOnline, final Poi poi, final LatLngBounds latLngBounds) {
		if (mapPois==null) {
			mapPois = new HashMap<String, Poi>();
		}

		initCampingPoiMarker();
		// Create Marker
    	Marker marker = mapOnline.addMarker(new MarkerOptions()
 			.position(new LatLng(poi.lat, poi.lon))
 			.icon(poiIconCamping));
        // Add Camping + Marker to the HashMap
        mapPois.put(marker.getId(), poi);
	}

	/**
	 * Replaces a selected marker with one that has the normal icon: the old entry is dropped, the
	 * marker removed and the new id registered. Returns the POI, or null when the id is unknown
	 * and nothing changes.
	 */
	private final Poi createDeselectPoiMarkerByMarkerId(final GoogleMap mapOnline, final Marker selectedMarker) {
		initCampingPoiMarker();
		final Poi bbPoi;
		if (mapPois==null) {
			mapPois = new HashMap<String, Poi>();
		}

		final Poi poi = mapPois.get(selectedMarker.getId());
		if (poi==null) {
			bbPoi = null;
		} else {
			bbPoi = poi;
			mapPois.remove(selectedMarker.getId());
			selectedMarker.remove();
    		// Create Marker
        	Marker marker = mapOnline.addMarker(new MarkerOptions()
    			.position(new LatLng(poi.lat, poi.lon))
    			.icon(poiIconCamping));

            // Add Camping + Marker to the HashMap
            mapPois.put(marker.getId(), poi);
		}
		return bbPoi;
	}

	/**
	 * Offline markers are handed to the map with the chosen drawable, id, position, type and POI.
	 */
	public void createSelectedPoiMarkerOffline(final MpwMap mapMpw2, final Poi poi, final int markerTypePoi) {
		initPoiCampingSelectedMarker();
		// Create Marker
        mapMpw2.addMarkerOffline(selectedDrawable, poi.id, poi.lat, poi.lon, markerTypePoi, poi);
	}

	private final void createDeselectedMarkerFromPoiOffline(final MpwMap mapMpw2, final Poi poi, final int markerTypePoi) {
		initCampingPoiMarker();
		// Create Marker
		mapMpw2.addMarkerOffline(deselectedDrawable, poi.id, poi.lat, poi.lon, markerTypePoi, poi);
	}

	/**
	 * Caches the normal icon both as a Bitmap for offline drawables and as a BitmapDescriptor for
	 * Google markers.
	 */
	private final void initCampingPoiMarker() {
		if (poiBitmapCamping==null) {
			poiBitmapCamping = BitmapFactory.decodeResource(getResources(), R.drawable.icoon_32);
		}

		if (poiIconCamping==null) {
			poiIconCamping = BitmapDescriptorFactory.fromResource(R.drawable.icoon_32);
		}

		if (deselectedDrawable==null) {
			deselectedDrawable = new BitmapDrawable(getResources(), poiBitmapCamping);
		}
	 }

	private final void initPoiCampingSelectedMarker() {
		if (poiBitmapCampingSelected==null) {
			poiBitmapCampingSelected = BitmapFactory.decodeResource(getResources(), R.drawable.icoon_32_selected);
		}
		if (poiIconCampingSelected == null) {
			poiIconCampingSelected = BitmapDescriptorFactory.fromResource(R.drawable.icoon_32_selected);
		}

		if (selectedDrawable==null) {
			selectedDrawable = new BitmapDrawable(getResources(), poiBitmapCampingSelected);
		}
	}

	/**
	 * With a scope, its results are shown; otherwise the campsites in the current projection are
	 * loaded in the background.
	 */
	private final void showPoisForVisibleMapBounds(final MpwMap mapMpw2) {
		Log.e(LOG_TAG, "###### START showPoisForVisibleMapBounds: inAroundLocation: " + inAroundLocation + ", inRegion: " + inRegion + ", inCity: " + inCity + ", inCamping: " + inCamping);
		if (inAroundLocation && boundsForResultsAroundLocation != null) {

			showResultsAroundLocation(boundsForResultsAroundLocation, false);

		} else if (inRegion && inRegionString != null) {

			showResultsForRegion(false);

		} else if (inCity && inCityString != null) {

			showResultsForCity(false);

		} else if (inCamping && inCampingLocation != null) {

			showResultsForCamping(false);

		} else {

			final StringBuilder queryString = new StringBuilder("SELECT * FROM POIs ");
			final MpwQuery query =	DBM.addFilterQuery(this, false, isPromotionsList);
			queryString.append(query.query.toString()).append(" ORDER BY POIs.poispread");
			if (mapMpw2 == null) {
				Log.e(LOG_TAG, "#### ERROR getPoiOverlaysForProjection: mapMpw2 == NULL");
				return;
			}
			final MapProjection mapProjection;

			mapProjection = mapMpw2.getMapProjection();

			// No projection means no query.
			if (mapProjection == null) {
				Log.e(LOG_TAG, "#### ERROR getPoiOverlaysForProjection: mapProjection == NULL");
				return;
			}

			// On API 16+ the task is kept so that cancelLongTasks can stop it.
			if (isQueryCancellationSupported()) {
				currentAsyncTaskAddVisiblePois = addVisiblePois(mapMpw2,
						mapProjection.southwestLatitude,
						mapProjection.southwestLongitude,
						mapProjection.northeastLatitude,
						mapProjection.northeastLongitude,
						cancellationSignal);
			} else {
				addVisiblePois(mapMpw2,
						mapProjection.southwestLatitude,
						mapProjection.southwestLongitude,
						mapProjection.northeastLatitude,
						mapProjection.northeastLongitude);
			}

		}
	}

    private boolean isQueryCancellationSupported()
    {
        // API 16 added CancellationSignal support to SQLite queries, so the cancellable query
        // variants are used only from JELLY_BEAN on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Clears the map's markers and the id-to-POI lookup together.
     */
    private void clearMap(MpwMap map)
    {
        if (map != null)
        {
            map.clear();
        }
        if (mapPois != null)
        {
            mapPois.clear();
        }
    }

    /**
     * Only the visible-POI task can be cancelled; cancel(true) also interrupts its thread.
     */
    private void cancelLongTasks()
    {
        if (isQueryCancellationSupported())
        {
            if (currentAsyncTaskAddVisiblePois != null)
            {
                if (currentAsyncTaskAddVisiblePois.getStatus() != AsyncTask.Status.FINISHED)
                {
                    currentAsyncTaskAddVisiblePois.cancel(true);
                }
            }
        }
    }

    public final AsyncTask<MapProjection, Void, ArrayList<Poi>> addVisiblePois(final MpwMap map,
        double neLat, double neLon, double swLat, double swLon)
    {
        return addVisiblePois(map, neLat, neLon, swLat, swLon, null);
    }

    /**
     * Loads the campsites for a projection in the background and draws them. Empty results set the
     * count to 0, and the progress indicator is hidden either way.
     */
    public final AsyncTask<MapProjection, Void, ArrayList<Poi>> addVisiblePois(final MpwMap map,
        double neLat, double neLon, double swLat, double swLon, final CancellationSignal signal)
    {
        return new AsyncTask<MapProjection, Void, ArrayList<Poi>>()
        {
            @Override
            protected ArrayList<Poi> doInBackground(MapProjection... mapInput)
            {
                try
                {
                    MapProjection mapProjectionInput = mapInput[0];
                    if (isQueryCancellationSupported())
                    {
                        currentPoiMarkers = PoiMap_16.getDataForProjection(map, AnwbList.this,
                            AnwbList.getPoiDb(AnwbList.this), mapProjectionInput.southwestLatitude,
                            mapProjectionInput.southwestLongitude, mapProjectionInput.northeastLatitude,
                            mapProjectionInput.northeastLongitude, signal, null, isPromotionsList);
                    }
                    else
                    {
                        currentPoiMarkers = PoiMap.getDataForProjection(map, AnwbList.this,
                            AnwbList.getPoiDb(AnwbList.this), mapProjectionInput.southwestLatitude,
                            mapProjectionInput.southwestLongitude, mapProjectionInput.northeastLatitude, mapProjectionInput.northeastLongitude, null, isPromotionsList);
                    }
                     
                    return currentPoiMarkers;
                }
                catch (Exception e)
                {
                    Log.e(        
                        LOG_TAG, "#### EXCEPTION addVisiblePois: " + e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ArrayList<Poi> poiMarkers)
            {
                // In list view the list is made visible first.
                if (currentViewType == 0)
                {
                    showListView();
                }

                if (poiMarkers != null && poiMarkers.size() > 0)
                {
                    map.clear();

                    // 1 = online map, 2 = offline map
                    if (MpwMap.currentConnectionState == 1)
                    {
                         
                        // At most 150 markers are drawn, but every POI in view is counted.
                        // Example: 400 in view gives 150 markers and a title showing 400.
                        int counter = 0;
                        int totalCounterAfterFilterAndClustering = 0;
                        LatLngBounds bounds = map.mapOnline.getProjection().getVisibleRegion().latLngBounds;
                        for (Poi poi : poiMarkers)
                        {
                            // Only points at exactly 0,0 are skipped.
                            if (poi.lat != 0 || poi.lon != 0)
                            {
                                if (bounds.contains(new LatLng(poi.lat, poi.lon)))
                                { 
                                    totalCounterAfterFilterAndClustering++;
                                    if (counter < 150)
                                    {
                                        if (clickedPoi != null && clickedPoi.id == poi.id)
                                        {
                                            Marker newMarker = createSelectedPoiMarkerOnline(map.mapOnline, poi);
                                            currentlySelectedMarker = newMarker;
                                            clickedPoi = poi;
                                        }
                                        else
                                        {
                                            createDeselectedMarkerFromPoiOnline(map.mapOnline, poi, bounds);
                                        }
                                        counter++;
                                    }
                                }
                            }
                        }

                        showNumberOfResults(totalCounterAfterFilterAndClustering);
                    }
                    else if (MpwMap.currentConnectionState == 2)
                    {
                        if (map.mapOffline == null)
                        {
                            map.initOffline();
                        }

                        int counter = 0;
                        int totalCounterAfterFilterAndClustering = 0;
                        for (Poi poi : poiMarkers)
                        {
                             
                            if (poi.lat != 0 || poi.lon != 0)
                            {
                                // isFirst stays true until the first marker is drawn.
                                if (inInOfflineMapVisibleBounds(map, poi.lat, poi.lon, counter == 0))
                                {  
                                    totalCounterAfterFilterAndClustering++;
                                    if (counter < 150)
                                    {
                                        if (clickedPoi != null && clickedPoi.id == poi.id)
                                        {
                                            createSelectedPoiMarkerOffline(map, poi, 2);
                                            clickedPoi = poi;
                                        }
                                        else
                                        {
                                            createDeselectedMarkerFromPoiOffline(map, poi, 2);
                                        }
                                        counter++;
                                    }
                                }
                            }
                        }

                        // The resource proxy and the drawables are created here if no earlier path
                        // has created them.
                        if (resourceProxy == null)
                        {
                            resourceProxy = new ResourceProxyImpl(AnwbList.this);
                        }

                        if (deselectedDrawable == null)
                        {
                            deselectedDrawable = new BitmapDrawable(getResources(), poiBitmapCamping);
                        }
                        if (selectedDrawable == null)
                        {
                            selectedDrawable = new BitmapDrawable(getResources(), poiBitmapCampingSelected);
                        }
                        map.putOverlaysOnOfflineMap(selectedDrawable,
                            deselectedDrawable, resourceProxy);

                        // The offline count and the picker button are shown only in map view.
                        if (currentViewType == 1)
                        {
                            showNumberOfResults(totalCounterAfterFilterAndClustering);

                            if (!isAutoSuggestVisible())
                            {
                                map.showOfflineMapPickerButton();
                            }
                        }
                    }
                }
                else
                {
                    showNumberOfResults(0);
                }

                hideMapProgress(map);
            }
        }.execute(new MapProjection(map, neLat, neLon, swLat, swLon));
    }

    /**
     * Returns false when there is no offline map.
     */
    protected boolean inInOfflineMapVisibleBounds(MpwMap map, double lat, double lon, boolean isFirst)
    {
        if (map != null && map.mapOffline != null)
        {
            return map.mapOffline.isInMapVisibleBounds(lat, lon, isFirst);
        }
        else
        {
            return false;
        }
    }

    /**
     * Hides the progress indicator now and again 300 ms later on the UI thread, which also covers
     * a show that arrives in the meantime.
     */
    private void hideMapProgress(final MpwMap map)
    {
        if (map != null)
        {
            map.hideProgress();
        }

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(300);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (map != null)
                        {
                            map.hideProgress();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Widens a box that is too small before newLatLngBounds gets it. Only the first axis found too
     * narrow is widened. Example: with 0.01 and a single POI at 52.0, 4.0, the latitude span of 0
     * becomes 51.99 to 52.01, and the box is returned without widening the longitude.
     */
    private LatLngBounds adjustBoundsForMinZoomLevel(LatLngBounds b, double zoomN)
    {
        // hack fix voor zoomen geen of boven de max zoom level
        LatLng sw = b.southwest;
        LatLng ne = b.northeast;
        final double defOffset = zoomN != 0d ? zoomN : .005;
        final double latDiff = Math.abs(sw.latitude - ne.latitude);
        final double lngDiff = Math.abs(sw.longitude - ne.longitude);

        if (latDiff < defOffset)
        {
            // Each side moves out by (offset − diff/2); a diff of 0.004 gives 0.008 per side and a
            // span of 0.020.
            sw = new LatLng(sw.latitude - (defOffset - latDiff / 2), sw.longitude);
            ne = new LatLng(ne.latitude + (defOffset - latDiff / 2), ne.longitude);
            return new LatLngBounds(sw, ne);
        }

        if (lngDiff < defOffset)
        {
            sw = new LatLng(sw.latitude, sw.longitude - (defOffset - lngDiff / 2));
            ne = new LatLng(ne.latitude, ne.longitude + (defOffset - lngDiff / 2));
            return new LatLngBounds(sw, ne);
        }

        return b;
    }

    /**
     * Runs a POI query in the background and draws the results, zooming when doZoom is true; with
     * no results it takes the no-results path and shows the top bar. A null map skips everything,
     * and offline markers are cleared first. Every call in this class passes
     * zoomToPositionIfNoResults as false.
     */
    public void runQueryAndZoomToResultsOnMap(final MpwMap map, String query,
        final boolean zoomToPositionIfNoResults, final String searchString, final boolean doZoom)
    {
        Log.e(LOG_TAG, "START runQueryAndZoomToResultsOnMap; query: " + query + "");

        if (map != null)
        {
            if (MpwMap.currentConnectionState == 2)
            {
                map.clear();
            }

            new AsyncTask<String, Void, ArrayList<Poi>>()
            {
                @Override
                protected ArrayList<Poi> doInBackground(String... query)
                {
                    try
                    {
                        // Exceptions return null, which is handled like an empty result.
                        ArrayList<Poi> searchResult = DBM.getPoisBySearchQuery(AnwbList.this,
                            AnwbList.getPoiDb(AnwbList.this), query[0]);
                        return searchResult;
                    }
                    catch (Exception e)
                    {
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(ArrayList<Poi> searchResult)
                {
                    if (searchResult != null)
                    {
                        Log.e(LOG_TAG, "#### runQueryAndZoomToResultsOnMap; " + "searchResult: "
                            + searchResult.size());
                    }
                    else
                    {
                        Log.e(LOG_TAG, "#### runQueryAndZoomToResultsOnMap; " + "searchResult: " + "" + "NULLL ");
                    }

                    if (searchResult != null && searchResult.size() > 0)
                    {
                        zoomToPois(map, searchResult, doZoom);
                    }
                    else
                    {
                        Log.e(LOG_TAG, "#### showNoResultsForFilter: " + " runQueryAndZoomToResultsOnMap; ");
                        showNoResultsForFilter();
                        if (currentViewType == 1 && !isAutoSuggestVisible())
                        {
                            showTopbarSearchAndFilter();
                            findViewById(R.id.switchViewButton).setVisibility(View.VISIBLE);
                        }
                    }

                    if (zoomToPositionIfNoResults && (searchResult == null || searchResult.size() == 0))
                    {
                        map.zoomToLocationName(AnwbList.this, searchString);
                    }

                    hideMapProgress(map);

                    // The offline limits are applied again after any zoom.
                    if (mapMpw != null && MpwMap.currentConnectionState == 2
                        && mapMpw.getSelectedOfflineMap() != null)
                    {
                        mapMpw.mapOffline.setScrollableAreaLimitForMap(mapMpw.getSelectedOfflineMap());
                        mapMpw.mapOffline.setMinMaxZoomLevelsFromOfflineMapInfo(mapMpw.getSelectedOfflineMap(),
                            6, 13);
                    }
                }
            }.execute(query);
        }
    }

    /**
     * Fits the camera to the POIs and draws markers. Online, a LatLngBounds over all POIs not at
     * 0,0 is animated for 1.5 s with 50 px padding when doZoom is true, and the markers are drawn
     * when the animation ends or is cancelled. Offline, up to 101 markers are drawn, the zoom is
     * capped at 13 and at the map's MaxZoomLevel, and that zoom then becomes the minimum.
     */
    public void zoomToPois(final MpwMap map, final ArrayList<Poi> poiList, final boolean doZoom)
    {
        Log.e(LOG_TAG, "START zoomToPois; " + "doZoom: " + doZoom + "");

        if (map != null)
        {
            if (poiList != null && poiList.size() > 0)
            {
                if (MpwMap.currentConnectionState == 1)
                {

                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (Poi poi : poiList)
                    {
                        if (poi.lat != 0 || poi.lon != 0)
                        {
                            builder.include(new LatLng(poi.lat, poi.lon));
                        }
                    }

                    if (doZoom)
                    {
                        map.mapOnline.animateCamera(CameraUpdateFactory.newLatLngBounds(
                            adjustBoundsForMinZoomLevel(builder.build(), 0.01), 50), 1500,
                            new GoogleMap.CancelableCallback()
                            {
                                @Override
                                public void onFinish()
                                {
                                    putPoisOnMapOnline(map, poiList);
                                }

                                @Override
                                public void onCancel()
                                {
                                    putPoisOnMapOnline(map, poiList);
                                }
                            });
                    }
                    else
                    {
                        putPoisOnMapOnline(map, poiList);
                    }
                }
                else if (MpwMap.currentConnectionState == 2)
                {
                    if (map.mapOffline == null)
                    {
                        map.initOffline();
                    }

                    // The extremes start inverted so the first point replaces them. They are
                    // filled only when doZoom is true, which is the only case that uses the box.
                    double minLat = Double.MAX_VALUE;
                    double maxLat = -Double.MAX_VALUE;
                    double minLon = Double.MAX_VALUE;
                    double maxLon = -Double.MAX_VALUE;
                    if (doZoom)
                    {
                        for (Poi poi : poiList)
                        {
                            if (poi.lat != 0 || poi.lon != 0)
                            {
                                if (poi.lat < minLat)
                                {
                                    minLat = poi.lat;
                                }
                                if (poi.lat > maxLat)
                                {
                                    maxLat = poi.lat;
                                }
    
                                if (poi.lon < minLon)
                                {
                                    minLon = poi.lon;
                                }
                                if (poi.lon > maxLon)
                                {
                                    maxLon = poi.lon;
                                }
                            }
                        }
                    }

                    int counter = 0;
                    for (Poi poi : poiList)
                    {
                        // Breaks once counter passes 100, so at most 101 markers are drawn.
                        if (counter > 100)
                        {
                            break;
                        }
                        
                        if (poi.lat != 0 || poi.lon != 0)
                        {
                            if (clickedPoi != null && clickedPoi.id == poi.id)
                            {
                                createSelectedPoiMarkerOffline(map, poi, 2);
                            }
                            else
                            {
                                createDeselectedMarkerFromPoiOffline(map, poi, 2);
                            }
                            counter++;
                        }
                    }

                    BoundingBoxE6 boundingBox = new BoundingBoxE6(maxLat, maxLon, minLat, minLon);

                    if (doZoom && map.mapOffline != null)
                    {
                        map.mapOffline.zoomToBoundingBox(boundingBox);

                        int zoomLevel = map.mapOffline.getZoomLevel();

                        // Example: a fitted zoom of 15 is lowered to 13, then to the picked map's
                        // MaxZoomLevel if that is lower.
                        if (zoomLevel > 13)
                        {
                            zoomLevel = 13;
                        }

                        OfflineMap selectedOfflineMap = map.getSelectedOfflineMap();
                        if (selectedOfflineMap != null)
                        {
                            if (zoomLevel > selectedOfflineMap.MaxZoomLevel)
                            {
                                zoomLevel = selectedOfflineMap.MaxZoomLevel;
                                Log.e(LOG_TAG, "&&&& OVERRIDED ZOOMLEVEL from mapfile: " + zoomLevel + "");
                            }
                        }

                        Log.e(LOG_TAG, "&&&& SET ZOOMLEVEL " + "zoomLevel: " + zoomLevel + "");

                        map.mapOffline.setZoom(zoomLevel);
                    }

                    if (resourceProxy == null)
                    {
                        resourceProxy = new ResourceProxyImpl(this);
                    }

                    map.putOverlaysOnOfflineMap(selectedDrawable, deselectedDrawable, resourceProxy);

                    if (doZoom && map != null && map.mapOffline != null)
                    {
                        map.showOfflineMap(boundingBox);
                    }

                    if (map.mapOffline != null)
                    {
                        map.mapOffline.invalidate();
                        if (doZoom)
                        {
                            int zoomLevel = map.mapOffline.getZoomLevel();
                            // Once the fitted zoom becomes the minimum, the user cannot zoom out
                            // past the fitted view.
                            map.mapOffline.setMinZoom(zoomLevel);
                        }
                    }

                    showTopbarSearchAndFilter();
                }

                // The count is the size of the whole list, whether every POI was drawn or not.
                if (currentViewType == 1)
                {
                    showNumberOfResults(poiList.size());
                }
            }
            else
            {
                if (currentViewType == 1)
                {
                    showNumberOfResults(0);
                }
            }
        }
    }

    /**
     * When a scope is active and a map is picked, resets the picked map if no POI's country code
     * matches any of the map's comma-separated codes, ignoring case. Example: a map with "NL,BE"
     * and POIs all in "de" is reset.
     */
    private void doOfflineMapResetCheckForPoiSelection(MpwMap map, ArrayList<Poi> poiList)
    {
        boolean countryCodeOk = false;

        if (map != null && poiList != null)
        {
            Log.e(LOG_TAG,
                    "#### START doOfflineMapResetCheckForPoiSelection: " + map.getSelectedOfflineMap() + ", mapMpw2.getSelectedOfflineMap(): " + map.getSelectedOfflineMap());
            if ((AnwbList.inAroundLocation || AnwbList.inCamping || AnwbList.inCity || AnwbList.inRegion)
                    && map.getSelectedOfflineMap() != null)
            {
                Log.e(LOG_TAG, "#### mapMpw2.getSelectedOfflineMap().CountryCodes: " + map.getSelectedOfflineMap().CountryCodes);
                if (map.getSelectedOfflineMap().CountryCodes.contains(","))
                {
                    String[] mapCountryCodes = map.getSelectedOfflineMap().CountryCodes.split(",");
                    for (String mapCountryCode : mapCountryCodes)
                    {
                        for (Poi poi : poiList)
                        {
                            if (poi.countryCode.toLowerCase(Locale.getDefault()).equals(
                                mapCountryCode.toLowerCase(Locale.getDefault())))
                            {
                                countryCodeOk = true;
                                break;
                            }
                        }

                        if (countryCodeOk)
                        {
                            break;
                        }
                    }
                    Log.e(LOG_TAG, "#### countryCodeOk 1: " + countryCodeOk);
                }
                else
                { 
                    for (Poi poi : poiList)
                    {
                        String mapCountryCode = map.getSelectedOfflineMap().CountryCodes.toLowerCase(Locale.getDefault());
                        if (poi.countryCode.toLowerCase(Locale.getDefault()).equals(mapCountryCode))
                        {
                            countryCodeOk = true;
                        }
                    }
                    Log.e(LOG_TAG, "#### countryCodeOk 2: " + countryCodeOk);
                }

                if (!countryCodeOk)
                {
                    map.resetPickedOfflineMap();
                }
            }
        }
    }

    /**
     * Clears the map and draws up to 150 markers, the clicked POI with the selected icon; points
     * at exactly 0,0 are skipped and not counted.
     */
    private void putPoisOnMapOnline(MpwMap map, ArrayList<Poi> poiList)
    {
        map.clear();

        int counter = 0;
        LatLngBounds bounds = map.mapOnline.getProjection().getVisibleRegion().latLngBounds;
        for (Poi poi : poiList)
        {
            if (counter == 150)
            {
                break;
            }

            if (poi.lat != 0 || poi.lon != 0)
            {
                if (clickedPoi != null && clickedPoi.id == poi.id)
                {
                    currentlySelectedMarker = createSelectedPoiMarkerOnline(map.mapOnline, poi);
                }
                else
                {
                    createDeselectedMarkerFromPoiOnline(map.mapOnline, poi, bounds);
                }
                counter++;
            }
        }
    }

	/**
	 * Toggles between list and map. The map needs online traffic or offlineMapAllowed, otherwise
	 * the view stays on the list. The status becomes 6 in both directions, with a pending zoom
	 * when it was not 6 already. Running visible-POI work is cancelled before setViewType redraws.
	 */
	public final void switchKaartOrLijst(View v) {
		if (currentViewType == 1) {			// we are switching to list view
			currentViewType = 0;
		}
		else {
			currentViewType = 1;				// we are switching to map view
		}

		if (currentViewType == 1) {		// we are switching to map view
			// offlineMapAllowed may show a dialog when it refuses.
			if (Utils.isMapInternetTrafficAllowed(this) || offlineMapAllowed()) {// we have online or offline view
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

	/**
	 * With the keyboard showing, the tap runs a text search on the bar's text instead of opening
	 * the filter screen.
	 */
	public final void toFilter(View v) {
		Log.e(LOG_TAG, "#### toFilter; keyboardShowing: "+keyboardShowing);
		cancelLongTasks();
		saveSearchTerm();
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

	/**
	 * Toggles the side menu and hides the keyboard.
	 */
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

		// The view is restored only when the hardware keyboard becomes hidden.
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			restoreListOrMapView();
		}
	}

	/**
	 * Back closes the menu first. Otherwise it closes open suggestions, clearing the bar and the
	 * scope flags, or else asks whether to quit. On yes, PIMS and the fencing service are stopped
	 * when background communication is not allowed, then the activity finishes. The cached
	 * suggestion list is dropped in every case.
	 */
	@Override
	public void onBackPressed() {
		synchronized (DBM.autosuggestListLock) {
			DBM.autosuggestList = null;
		}
		if (layoutAutosuggestList == null) {
			layoutAutosuggestList = (LinearLayout) findViewById(R.id.layoutAutosuggestList);
		}
		Log.e(LOG_TAG, "#### layoutAutosuggestList: " + layoutAutosuggestList.getVisibility());
		if (this.menu.isMenuShowing()) {
			this.menu.toggle();
		} else if (isAutoSuggestVisible()) {
			searchBar.changeListenersDisabled = true;
			searchBar.edit_text.setText(""); // text listeners are disabled here
			if (searchBar.btn_clear == null) {
				searchBar.btn_clear = (ImageView) findViewById(R.id.clearable_button_clear);
			}
			searchBar.btn_clear.setVisibility(View.GONE);
			searchBar.edit_text.setFocusable(true);
			searchBar.edit_text.setFocusableInTouchMode(true);

			// Only the flags are cleared; the strings and bounds stay, but every precedence check
			// needs its flag.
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
		// List view reloads its content; map view is redrawn only while the suggestions are
		// closed.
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
		// Sort codes 1 and 3 map to choices 0 and 1; any other code preselects the first choice.
		Log.e(LOG_TAG, "createSortDialog; START dialog: " + dialog);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getText(R.string.list_view_sort_view_title));
		builder.setCancelable(true);

		builder.setNeutralButton(R.string.list_view_sort_view_cancel, null);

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
		// The list position resets only when the sort order changes.
		if (sortMethod != PoiListUtils.sort) {
			zoekenCurrentListPosition = 0;
		}
		// The new code is stored before actionSort rebuilds the queries that read it.
		PoiListUtils.sort = sortMethod;
		actionSort();
	}

	/**
	 * method to correctly set the query considering sorting and filter settings
	 */
	private void setQuerySort() {
		// With an online map present and status 3 or 4, the list and count are limited to the
		// visible box; otherwise they cover the whole filtered set. Both branches request their
		// count first and then set a new sorted list query.
		showListLoadingProgress();
		StringBuilder poiSqlQuery = null;
		if (mapMpw != null && mapMpw.mapOnline != null && (currentMapDisplayStatus == 3 || currentMapDisplayStatus == 4)) {
			double neLat = 0.0;
			double neLng = 0.0;
			double swLat = 0.0;
			double swLng = 0.0;
			if (MpwMap.currentConnectionState == 1) { //if online
				LatLngBounds bounds = mapMpw.mapOnline.getProjection().getVisibleRegion().latLngBounds;
				swLat = bounds.southwest.latitude;
				neLat = bounds.northeast.latitude;
				swLng = bounds.southwest.longitude;
				neLng = bounds.northeast.longitude;
			} else if (MpwMap.currentConnectionState == 2) { //if offline
				// No offline map means no bounds, and nothing is sorted.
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
			// The filter is appended only when it is non-empty.
			if (s != null && s.length() > 0) {
				poiSqlQuery.append(s);
				countQuery.append(s);
			}
			DBM.addQueryListSort(this, poiSqlQuery);

			if (campingZoekenTitle == null) {
				campingZoekenTitle = (TextView) findViewById(R.id.campingZoekenTitle);
			}
			// The title stays hidden until the count arrives.
			campingZoekenTitle.setVisibility(View.GONE);
			Log.e(LOG_TAG, "#### setQuerySort; noloc: " + countQuery);
			getListCampingTotalCount(ContentDatabaseHelper.getInstance(this), countQuery.toString());
		}

		SQLiteDatabase pois_db = getPoiDb(this);
		listView.clearList(pois_db);
		Log.e(LOG_TAG, "#### setQuerySort; CLEARED LISTVIEW: poiSqlQuery: " + poiSqlQuery.toString());
		hideAroundSearchAroundCityItem();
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
				// the task with false; on true the around button under a picked B&B is enabled on
				// the UI thread.
				AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {

					@Override
					protected Boolean doInBackground(String... params) {
						try {
							if (currentLocation == null) {
								currentLocation = LocationHelper.getCurrentLocation2(AnwbList.this);
							}
							if (results != null && results.size() > 0) {
								if (currentLocation != null) {
									Utils.setPoiDistancesFromListItem(currentLocation.latitude,
											currentLocation.longitude,
											results);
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
						// Only for a camping scope, and only when the result list was non-empty.
						if (result && AnwbList.inCamping) {
							enableGetAroundCityResultsButton(null, inCampingLocation);
						}
					}
				};
				task.execute("");
			}

			// A count of 0 shows the no-results view. In both cases list view refreshes the list,
			// and the progress indicator and suggestions are hidden.
			@Override
			public void onAfterQuery(int count) {
				hideListLoadingProgress();
                hideAutosuggestList();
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

	/**
	 * Runs on the query's background thread; every item must be a Poi.
	 */
	private void setPoiPromotionProperty(ArrayList<Object> results) {
		for (Object poiObject : results) {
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

	/**
	 * With filters selected, a dialog also explains the empty result.
	 */
	private void showListViewNoResults() {
		if (noResults == null) {
			noResults = findViewById(R.id.listview_no_results_found);
		}
		if (noResults != null) {
			noResults.setVisibility(View.VISIBLE);
		}
		if (FilterActivity.hasSelectedFilters()) {
			MpwDialogs.Message(this, R.string.search_warning_filter_no_result_message, R.string.search_warning_filter_no_result_title, null);
		}
		hideAroundSearchAroundCityItem();
	}

	/**
	 * reloads the results for the current search state with the selected sort order
	 */
	private final void actionSort() {
		// Scoped searches rebuild with their own queries, which append DBM.addQueryListSort and so
		// pick up the new PoiListUtils.sort.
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

	/**
	 * The title reads "(" + count + " " + the campsite section label + ")", so 12 gives "(12
	 * <label>)". It is hidden for 0 or while the offline hint shows, and showing it also reveals
	 * the switch button.
	 */
	private void showNumberOfResults(int nr) {
		Log.e(LOG_TAG, "#### showNumberOfResults: " + nr);
		if (campingZoekenTitle == null) {
			campingZoekenTitle = (TextView) findViewById(R.id.campingZoekenTitle);
		}
		if (nr == 0 || offlineAreaText.getVisibility() == View.VISIBLE) {
			campingZoekenTitle.setVisibility(View.GONE);
		} else {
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
	 * Static entry point. It resets the filters, requests a reset, the text guard and a reload for
	 * the next onResume, sets the promotions mode, and clears the scope flags and the current POI.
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

	/**
	 * Zooms to the user at level 12 after cancelling marker work.
	 */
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
		// In list view the list is shown first; the DBM flags then request zooming to the results
		// and turn off the detail and location zooms.
		if (currentViewType == 0) {
			showPoiList();
		}
		
		DBM.zoomToBoundsOnMap 			= true;
		DBM.zoekenKaartFromDetailed 	= false;
		DBM.doCurrentLocationZoom 		= false;

		// if no string is passed, show all campings
		if (textToFilterFor == null || textToFilterFor.equals("")) {
			// An empty term clears the stored term and shows every campsite.
			textSearchTerm = null;
			
			showListAllCampings();
		} else {
			textSearchTerm = textToFilterFor;
			
			Map<String, String> parms = new HashMap<String, String>();
			parms.put("bestemming", textToFilterFor);
			FlurryAgent.logEvent("campingszoeken_lijst_bestemming", parms);

			currentSearchType = DBM.SEARCH_BY_NAME;
			// A name-or-city match; any hits mark the result as a text filter and request zooming
			// to its bounds.
			currentlyViewedList = DBM.getPoisNameCityOnStringMatch(this , textToFilterFor , currentSearchType);
			if (currentlyViewedList != null && currentlyViewedList.size()>0) {
				DBM.filteredResultNameOrCity = true;
				DBM.zoomToBoundsOnMap = true;
			}
			else 
				DBM.filteredResultNameOrCity 	= false;
			
			// buildList then shows the matches in the list.
			buildList();
		}
	}
}
