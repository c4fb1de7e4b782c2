package com.talsarel.BedAndBreakfast.ui;
import android.content.BroadcastReceiver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.db.DBM;
import com.talsarel.BedAndBreakfast.model.Poi;
import com.talsarel.BedAndBreakfast.uiparts.CampingsMenuFragmentActivity;
import com.talsarel.BedAndBreakfast.uiparts.ClearableEditText;
import com.talsarel.BedAndBreakfast.uiparts.ClearableEditTextListener;
import com.talsarel.BedAndBreakfast.utils.Utils;
import com.talsarel.framework.maps.model.MPWBounds;
import com.talsarel.framework.maps.model.SerializableLocation;
import com.talsarel.framework.mpwmaps.ui.MpwMap;
import com.talsarel.framework.utils.MpwUtils;
import com.talsarel.pims.PIMS;
import java.util.Locale;

public final class AnwbList extends CampingsMenuFragmentActivity implements ClearableEditTextListener {

	/*************** ATTRIBUTES ****************/

	protected static final String LOG_TAG = AnwbList.class.toString();
	
	private boolean resetMap;
	protected boolean autosuggest;
	protected boolean restoreAutosuggestView;
	private boolean refreshMap;
	private MpwMap mapMpw;
	private BroadcastReceiver mFencingReciever;
	private boolean recreateList;
	private boolean keyboardShowing;

	// UI members
	private Button sortButton;
	private Button switchViewButton;
	private ClearableEditText searchBar;
	private Button button_home;
	private Button clearFiltersButton;
	private TextView filterBar;
	private Integer currentMapOrSatView;
	protected String currentSearchString;
	private Button currentLocationButton;
	private FrameLayout layoutContentList;
	private View middle_topbar_filter_layout;
	protected boolean noResultsShow;
	public static boolean NOTrefreshListMap = false;
	Typeface antsanor = null;

	// Application state data
	public int currentViewType = 0;
	private boolean onCreateCalled;
	
	// Map display data
	public static int currentMapDisplayStatus;
	public static boolean resetGobal = false;
	public static boolean doFilter = false;
	public static String textSearchTerm = null;

	public static int inCampingId;

	public static Poi currentPoi;

	// Level of area in which POIs are displayed
	public static boolean inRegion = false;
	public static String inRegionString;
	public static String inRegionCountryCode;

	public static boolean inCity = false;
	public static String inCityString;
	public static String inCityCountryCode;

	public static boolean inCamping = false;
	public static SerializableLocation inCampingLocation;

	public static boolean inAroundLocation = false;
	public static String inAroundLocationString;
	public static SerializableLocation inAroundLocationLatLng;
	public static MPWBounds boundsForResultsAroundLocation;

	public static boolean isPromotionsList = false;
	public static boolean reloadData;
	public static boolean resetData;
	public static boolean initOfflineMap;

	/*************** INITIALIZATION ****************/

	/**
	 * Initializes the search bar, the view buttons and the current view type
	 */
	private void initCampingsListAndMap() {
		initSearchBar();
		switchViewButton = (Button) findViewById(R.id.switchViewButton);
		sortButton = (Button) findViewById(R.id.sortButton);
		currentLocationButton = (Button) findViewById(R.id.currentLocationButton);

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

		checkClearFilterVisibility();
	}

	/*************** SAVED INSTANCE STATE ****************/

	private void restoreState(Bundle savedInstanceState) {
		// With a null bundle nothing is touched, and the static fields keep whatever values they
		// had. Missing keys give false, 0 or null.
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
			// This key must be spelled exactly as in onSaveInstanceState, or the string comes back
			// null.
			inAroundLocationString = savedInstanceState.getString("CAMPINGS_LIST_INAROUNDLOACTIONSTRING");
			inAroundLocationLatLng = (SerializableLocation) savedInstanceState.getSerializable("CAMPINGS_LIST_INAROUNDLOCATIONLATLNG");
			boundsForResultsAroundLocation = (MPWBounds) savedInstanceState.getSerializable("CAMPINGS_LIST_INAROUNDLOCATIONBOUNDS");
			textSearchTerm = savedInstanceState.getString("CAMPINGS_SEARCH_TERM");
			Log.e(LOG_TAG, "##### restoreState; DBM.textListSearchTerm: " + textSearchTerm);
			
			isPromotionsList = savedInstanceState.getBoolean("CAMPINGS_LIST_IS_PROMOTION_LIST");

		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Every static location field is written here so restoreState can put it back. Keys added
		// here must also be read there with the same spelling.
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
		// The state is written before super, so all keys are in the bundle the framework keeps.
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop, so each visible period is one session.
		PIMS.onStartSession(this, "YOUR_PIMS_APP_ID", true);
	}

	@Override
	protected void onStop() {
		// The session is ended before super.onStop so it closes while the activity is still
		// stopping.
		PIMS.onEndSession(this);
		super.onStop();
	}

	/*************** UI viewTypes ****************/

	private void initSearchBar() {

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
				// Only the key-down of Enter runs the search, so one press does not search twice.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					MpwUtils.hideKeyboard(v);
					
					
					String searchString = ((TextView) v).getText().toString();
					// The query is normalised first: "  Paris " becomes "paris". A blank entry
					// becomes "" and takes the show-all branch.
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
				// Returning false lets the EditText still handle the key itself.
				return false;
			}
		});
		searchBar.edit_text.addTextChangedListener(textWatcher);


	searchBar.edit_text.setOnTouchListener(new View.OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Fires once per tap on finger release; returning false keeps the normal cursor and
			// keyboard handling.
			if(event.getAction() == MotionEvent.ACTION_UP){
		Log.e(LOG_TAG, "#### onClick(); searchBar.edit_text; currentViewType: "+currentViewType);
		searchBar.edit_text.requestFocus();
		
		String searchString = searchBar.edit_text.getText().toString();
		Log.e(LOG_TAG, "#### setOnClickListener; searchString: "+searchString);
		// A tap shows suggestions for the text already present, including an empty field.
		getAutoSuggestData(searchString, true, true);
			}
			return false;
		}
	});

	}

	@Override
	public void onReturnFromBackground() {
		super.onReturnFromBackground();
		Log.e(LOG_TAG, "RETURNING FROM BACKGROUND");
		initSearchBar();
		if(searchBar!=null) {
			if (resetData) {
				// Disable the search bar edit_text listener while changing the initial state;
				// so the TextWatcher won't get fired
				searchBar.changeListenersDisabled = true;
			}
		}
		if (searchBar == null) {
			searchBar = (ClearableEditText) findViewById(R.id.searchBar);
		}
		// Mirrors the restore in onResume: the text goes in while listeners are off, then they are
		// turned back on.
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

	@Override
	public void onClearEditText(View v) {
		Log.e(LOG_TAG, "#### onClearEditText");
		// Clearing the field drops the location locks and map selection before the full suggestion
		// list is fetched with an empty query.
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

	private final void addGlobalLayoutListener() {
		// Installs a listener on the same tree observer on every call; none is removed here, and
		// both onResume and onReturnFromBackground reach this method.
		final View activityRootView = findViewById(R.id.layoutMainZoeken);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// A large height difference means the soft keyboard is showing
				int heightDiff = activityRootView.getRootView().getHeight()
						- activityRootView.getHeight();
				if (heightDiff > 100) {
					keyboardShowing = true;
					if (layoutContentList == null) {
						layoutContentList = (FrameLayout) findViewById(R.id.layoutContentList);
					}
					ViewGroup.LayoutParams layoutParams = layoutContentList.getLayoutParams();
					// This cast only works while layoutContentList sits in a parent that supplies
					// margin layout params.
					ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) layoutParams;
					m.setMargins(0, 0, 0, 0);
					layoutContentList.setLayoutParams(layoutParams);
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

	protected final void createView() {
			setViewType();
		}

	@Override
	protected void onRestart() {
		Log.e(LOG_TAG, "############# ONRESTART CALLED !!!!!!!!!!!!!!!!!!!!!; resetData: "+resetData+", reloadData: "+reloadData+", doFilter: "+doFilter);

		noResultsShow = false;

		// onCreateCalled is a one-shot flag: only the first restart after it was set resets
		// NOTrefreshListMap.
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
		currentMapDisplayStatus = 2;
			initMap();
			showListAllCampings();
			// A pending reload forces view type 0 and the default list, but leaves an open
			// autosuggest list in place; otherwise the current view type is reapplied. The flag is
			// cleared in both branches.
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

		currentMapOrSatView = null;


		// In the filter path the search bar and view buttons are not set up again, and
		// registerReceiver is skipped further down.
		if(!AnwbList.doFilter) {
			initCampingsListAndMap();
		}		
		
		Log.e(LOG_TAG, "############# ONRESUME CALLED !!!!!!!!!!!!!!!!!!!!!!; resetData: "+resetData+", reloadData: "+reloadData+", doFilter: "+doFilter+", initOfflineMap: "+initOfflineMap+", isPromotionsList: "+isPromotionsList);

		// Reset runs before reload so that reloadData starts from cleared filters and location
		// state; each flag is cleared after its action, so it fires once per request.
		if (resetData) {
			Log.e(LOG_TAG, "############# ONRESUME START resetData: ");
			currentViewType = 0;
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

		mFencingReciever =  Utils.registerFencingReceiver(this);

		if (searchBar == null) {
			searchBar = (ClearableEditText) findViewById(R.id.searchBar);
		}
		
		setOnClicksInView();
		
		// The saved term is put back with listeners off, so the text appears without a new
		// autosuggest lookup.
		if(textSearchTerm!=null && textSearchTerm.length()>0) {
			// Disable the search bar edit_text listener while changing the initial state; so the TextWatcher won't get fired
			searchBar.changeListenersDisabled = true;
			searchBar.edit_text.setText(textSearchTerm);
			searchBar.changeListenersDisabled = false;
		}
		checkClearFilterVisibility();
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
		currentMapDisplayStatus = 2;
		resetLocationStateLocks();
		// Location locks, offline countries and filters are cleared before initMap so the map is
		// built from the empty state.
		DBM.selectedOfflineCountries="";
		FilterActivity.resetFilters();
		DBM.resetFilters(this);
		// Not on a campingpage.
		currentPoi = null;

		initMap();
		
		// mapMpw is dereferenced here without a check, so initMap must leave it non-null.
		if (mapMpw.mapOffline != null) {
			mapMpw.mapOffline.zoomingInternally = false;
		}


		setInitialMapStateOnline(mapMpw);
		hideMapPanel(null);

		clearMap(mapMpw);
		if (mapMpw != null) {
			mapMpw.resetMap();
			
			mapMpw.resetPickedOfflineMap();
		}

		noResultsShow = false;

		// Called a second time after the map has been cleared and reset.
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
		refreshMap = true;
		resetMap = true;

		// A reset never reopens the autosuggest list on the next resume.
		restoreAutosuggestView = false;
		
		checkClearFilterVisibility();
	}
	
}
