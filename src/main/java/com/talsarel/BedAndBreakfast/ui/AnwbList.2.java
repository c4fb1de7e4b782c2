package com.talsarel.BedAndBreakfast.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.MapsInitializer;
import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.adapter.AutosuggestAdapter;
import com.talsarel.BedAndBreakfast.model.SearchResultItem;
import com.talsarel.BedAndBreakfast.model.Settings;
import com.talsarel.BedAndBreakfast.uiparts.CampingsMenuFragmentActivity;
import com.talsarel.BedAndBreakfast.uiparts.ClearableEditText;
import com.talsarel.BedAndBreakfast.uiparts.ClearableEditTextListener;
import com.talsarel.BedAndBreakfast.utils.Utils;
import com.talsarel.framework.list.MPWListview;
import com.talsarel.framework.maps.model.SerializableLocation;
import com.talsarel.framework.utils.MpwServerUtils;
import com.talsarel.framework.utils.MpwUtils;
import com.talsarel.pims.PIMS;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public final class AnwbList extends CampingsMenuFragmentActivity implements ClearableEditTextListener{

	public static int currentMapDisplayStatus;
	
	protected static final String LOG_TAG = AnwbList.class.toString();

	public MPWListview listView;
	protected LinearLayout listViewLayout;
	protected ListView listview_autosuggest;
	protected TextView meldingAfstandHemelsbreed;
	private FrameLayout layoutContentList;
	private LinearLayout layoutAutosuggestList;
	private TextView filterBar; 
	private View middle_topbar_filter_layout;
	private TextView offlineAreaText;
	private ClearableEditText searchBar;
	protected AutosuggestAdapter autosuggestAdapter;
	protected boolean restoreAutosuggestView;
	private ArrayList<SearchResultItem> searchMatches;
	private TextView campingZoekenTitle;

	private LayoutInflater li;
	protected View aroundCityResultsListItem;
	private Button switchViewButton;
	private Button sortButton;
	private Button currentLocationButton;
	public static Integer currentSearchType=null;
	private boolean onCreateCalled;
	private Button clearFiltersButton;
	private RelativeLayout activityRootView;
	private SearchResultItem searchItemAroundCity;
	
	Typeface antsanor = null;
	public int currentViewType = 0;

	
	/**
	 * Builds the flat list shown in the suggestion panel: a region section, a city section, an
	 * optional search-around-city row, then a campings section. Every section starts with a header
	 * row. An empty section gets a no-results row, so the list always has at least six rows.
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
				// A region is listed once; the duplicate check scans the whole list built so far,
				// not just this section. Type 1 marks a region row, and its search term is the
				// normalized region.
				if(i.inRegion && i.region!=null && !containsRegionEntry(viewedListStructure, i.region)){
					final SearchResultItem searchResultItem = new SearchResultItem(i);
					searchResultItem.inRegion = true;
					searchResultItem.searchResultType = 1;
					searchResultItem.searchTerm = searchResultItem.normalizedRegion;
					viewedListStructure.add(searchResultItem);
					regionItemsAdded++;
				}
			}
		}
		
		// Without this row, a section with no matches would be a bare header.
		if (regionItemsAdded == 0) {
			viewedListStructure.add(getNoResultsSearchItem());
		}
		
		int cityItemsAdded = 0;
		viewedListStructure.add(new SearchResultItem(true, getString(R.string.search_section_city)));
		if(searchMatches!=null && searchMatches.size()>0){
			for(Iterator<SearchResultItem> iterator = searchMatches.iterator(); iterator.hasNext();){
				i = iterator.next();
				// A city is listed once. Type 2 marks a city row, and its search term is the
				// normalized destination string.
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
		
		// The around-city row is added only when the caller asks for it and the device is online.
		// It sits between the city and campings sections.
		if(showAroundCityButton){
			if (MpwServerUtils.isInternetConnected(this)) {
				viewedListStructure.add(getAroundCityResultsSearchItem(searchString));
			}
		}
		

		int poiItemsAdded = 0;
		viewedListStructure.add(new SearchResultItem(true, getString(R.string.search_section_campings)));
		if(searchMatches!=null && searchMatches.size()>0){
			for(Iterator<SearchResultItem> iterator = searchMatches.iterator(); iterator.hasNext();){
				i = iterator.next();
				// A camping name is listed once. Type 0 marks a name match, and its search term is
				// the normalized search string.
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
	 * Type 10 marks the placeholder row; its name is the localized no-result title.
	 */
	private SearchResultItem getNoResultsSearchItem() {
		SearchResultItem searchItemNoResults = new SearchResultItem();
		searchItemNoResults.name = getString(R.string.search_cell_no_result_title);
		searchItemNoResults.searchResultType = 10;
		return searchItemNoResults;
	}

	/**
	 * One instance is kept in a field and reused, so its name and search string are overwritten on
	 * every call. For the search string "Utrecht" the name becomes the line1 text, a space, then
	 * "Utrecht".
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
	 * Inflates a new row on every call. Passing no parent means no parent layout params are
	 * applied.
	 */
	private final View getAroundCityResultsListItem(){
		
		if(li==null){
			li = LayoutInflater.from(this);
		}
		return li.inflate(R.layout.listing_row_with_button, null);	
	}
	
	/**
	 * Linear scan, so building a section costs up to matches × list size comparisons. A null or
	 * empty list gives false, and a null region never matches.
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
	 * Work is posted to the UI thread, so this may be called from a background thread. With a null
	 * or empty list, only the search bar focus is refreshed and the old suggestions stay.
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

					// The adapter and its listeners are created once. Later calls only clear and
					// refill it.
					if(autosuggestAdapter == null) {
						autosuggestAdapter = new AutosuggestAdapter(AnwbList.this, R.layout.listing_row_search_result, new LinkedList<SearchResultItem>());
						listview_autosuggest.setAdapter(autosuggestAdapter);
						listview_autosuggest.setOnItemClickListener(onAutosuggestItemClickListener);
						listview_autosuggest.setSelector(R.drawable.list_item_selector);
						listview_autosuggest.setOnScrollListener(new AbsListView.OnScrollListener() {
							public void onScrollStateChanged(AbsListView view, int scrollState){
								// Hides the keyboard as soon as the user starts scrolling the
								// suggestions.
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
					// Cleared before refilling, so rows from the previous query never remain.
					autosuggestAdapter.clear();

					// currentSearchType is unboxed here, so it must be set before this runs. Type
					// 3 adds an extra title row above the results.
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
						// Title rows go in as separators and all other rows as items, so the
						// adapter can treat them differently.
						if(d.isTitle){
							autosuggestAdapter.addSeparatorItem(d);
						}else{
							autosuggestAdapter.addItem(d);
						}
					}
					autosuggestAdapter.notifyDataSetChanged();

					showAutoSuggestList();

					// The list took focus above, so focus is handed back to the search bar to let
					// typing continue.
					searchBar.edit_text.setCursorVisible(true);
					searchBar.requestFocus();
					searchBar.invalidate();
					setBackgroundWhite();
				}
			}
		});

	}




	/**
	 * After the suggestions close, view type 0 shows the list and 1 shows the map. Any other value
	 * leaves both hidden.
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
	
	private boolean isAutoSuggestVisible(){
		if(layoutAutosuggestList==null){
			layoutAutosuggestList = (LinearLayout)findViewById(R.id.layoutAutosuggestList);
		}
		return layoutAutosuggestList.getVisibility()==View.VISIBLE; 
	}
	

	
	/**
	 * Returns the builder so callers can append clauses to the count query.
	 */
	private StringBuilder getCountQueryWithProducts(){
		final StringBuilder sb = new StringBuilder("SELECT COUNT(DISTINCT ID) FROM POIs ");
		return sb;
	}
	
	
	/**
	 * aroundCityResultsListItem must already exist, as hideAroundSearchAroundCityItem ensures. The
	 * row is shown only when map traffic is allowed. Each call replaces the click handler.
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
						// A known location wins over the city name. With neither, the click does
						// nothing.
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
	 * Creates the around-city row on first use and leaves it hidden until enabled.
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
	 * Switches the screen to suggestion mode: content and filter bar hidden, sort and
	 * current-location buttons disabled. searchBar is used before its lookup below, so it must
	 * already be set, as onCreate does.
	 */
	private final void showAutoSuggestList(){
		Log.e(LOG_TAG, "#### showAutoSuggestList");
		hideMapPanel(null);
		
		// The offline notice is hidden only in map view while map traffic is off.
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
	 * Posted to the UI thread, and it acts only in list view (type 0). listViewLayout,
	 * offlineAreaText and middle_topbar_filter_layout are used without a lookup, so they must
	 * already be assigned.
	 */
	private final void showPoiList(){
		runOnUiThread(new Runnable() {
			public void run(){
				Log.e(LOG_TAG, "showPoiList; currentViewType: " +  currentViewType);
				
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

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Remove the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.campings_zoeken);
		initMenu(R.layout.campings_leftside_menu);
		
		restoreAutosuggestView = false;		
		// Loaded before restoreState and setView, which may need the font.
		antsanor = Typeface.createFromAsset(getAssets(), "fonts/antsanor.ttf"); 

		restoreState(savedInstanceState);

		onCreateCalled = true;

		stopShowMapPoisInList();


		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		PIMS.onStartSession(this, "YOUR_PIMS_APP_ID", true);
		
		searchBar = (ClearableEditText) findViewById(R.id.searchBar);
		
		middle_topbar_filter_layout = findViewById(R.id.middle_topbar_filter_layout);
		
		offlineAreaText = (TextView)findViewById(R.id.offline_area_text);
		
		// Map setup failures are swallowed so the screen still opens without maps.
		try
		{
			MapsInitializer.initialize(this.getApplicationContext());
		}
		catch (Exception e) 
		{
			// Maps could not be initialized; continue without them.
		}

		setView();
		// Shows the first-start location warning one second after startup.
		showLocationWarningFirstStartup(this, Settings.getLocationMessageShown(this), 1000);

	}

	/**
	 * locationMessageShown is unboxed, so it must not be null. The wait runs on a new thread so
	 * the UI thread is not blocked.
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

						// Set only after the dialog call returns. If that call throws, the flag
						// stays false and the warning returns on the next start.
						Settings.setLocationMessageShown(activity, true);

					} catch (Exception e) {
						// Exceptions are logged only in debug builds and otherwise dropped.
						if(Utils.DEBUG) Log.e(LOG_TAG, "Exception: ", e);

					}
				}
			}).start();

		}

	}

	private void stopShowMapPoisInList() {
		AnwbList.currentMapDisplayStatus = 2;
	}

	private void startShowMapPoisInList() {
		AnwbList.currentMapDisplayStatus = 2;
	}

	/**
	 * Applies the custom font and wires the clear-filters and title click handlers.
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
			// Tapping the title focuses the search bar and opens the keyboard for it.
			public void onClick(View v){
				searchBar.requestFocus();
				MpwUtils.showKeyboardForView(searchBar);
			}
		});
	}

}
