/*
 * Holds the app-wide filter selection in static maps and dates, and gives the user ways to edit,
 * clear, save, load and apply it. A FilterFragment added under its LOG_TAG shows the filter list,
 * while this activity's button handlers change the static state and then ask that fragment or its
 * adapter to redraw. Saved selections go through FiltersHelper and DBM as FilterState objects, and
 * applying a non-empty filter also stores it under a fixed label as the last used one. Most
 * changes end with evalEnableResetFilterButton, which enables the reset and save buttons only
 * while something is selected. Leaving through applyFilter keeps the selection and sets
 * AnwbList.doFilter, whereas onBackPressed resets it when the fragment allows.
 */
package com.talsarel.BedAndBreakfast.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.adapter.SavedFilterAdapter;
import com.talsarel.BedAndBreakfast.applicationActivity.AbstractFragmentActivity;
import com.talsarel.BedAndBreakfast.db.DBM;
import com.talsarel.BedAndBreakfast.model.filter.FilterState;
import com.talsarel.BedAndBreakfast.model.filter.FiltersHelper;
import com.talsarel.BedAndBreakfast.uiparts.CustomFragment;
import com.talsarel.BedAndBreakfast.uiparts.SAutoBgButton;
import com.talsarel.framework.utils.MpwDialogs;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class FilterActivity extends AbstractFragmentActivity
{

	private static final String LOG_TAG = FilterActivity.class.toString();

	/**
	 * Filter ids, kept as strings, mapped to whether they are ticked; static so the selection
	 * outlives this activity and other classes can read it. A key mapped to false does not count
	 * as selected in evalEnableResetFilterButton.
	 */
	public static HashMap<String, Boolean> selectedOrItems;
	public static HashMap<String, Boolean> selectedAndItems;
	/**
	 * Filter id to the texts shown for it; loadFilterState builds AnwbList.topSelectedBuilder from
	 * the entries whose id parses to 1..99.
	 */
	public static HashMap<String, ArrayList<String>> selectedTextMapping;
	/**
	 * Any entry at all in this map counts as a selection, whatever its lists hold; resetFilters
	 * leaves it null, removeFilters leaves it empty.
	 */
	public static HashMap<String, ArrayList<String>> selectedCountryRegionMapping;

	/**
	 * The selected period is kept both as text and as Date, and is saved, loaded and cleared
	 * together with the maps.
	 */
	public static String startDateString;
	public static String endDateString;
	public static Date dateStart;
	public static Date dateEnd;

	public static boolean inTwoPane = false;

	public static String label_select_all_provinces;

	private HashMap<Integer, String> countryIdCodeMapping;
	private HashMap<Integer, Integer> varIdParentVarTyp;

	public static int currentSubView;
	public static int currentMainSelection;

	/**
	 * Busy dialog shown by applyFilter; onPause and selectSavedItem dismiss it if it is still up.
	 */
	private Dialog m_ProgressDialog;
	private String labelLoadLastFilter;

	private TextView pageTitleText;
	private Typeface antsanor;

	private ListView saved_filter_list;
	private SavedFilterAdapter savedFilterAdapter;
	private ArrayList<FilterState> filterStatesList;

	public static final int FILTER_ROOT = 0;
	public static final int SEARCH_EXTENDED = 4;
	private String nameString;
	private Object filterLijstLock;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		// The window feature must be requested before setContentView, so this step has to come
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.filter_list);

		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second FilterFragment under the same tag.
		if (savedInstanceState == null)
		{
			getSupportFragmentManager().beginTransaction().add(R.id.item_filter_container, new FilterFragment(), FilterFragment.LOG_TAG)
					.commit();
		}

		this.antsanor = Typeface.createFromAsset(getAssets(), "fonts/antsanor.ttf");

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onDestroy()
	{
		FlurryAgent.onEndSession(this);
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{

		// A dialog left showing while the activity goes away leaks its window, so it is closed
		// here before pausing.
		if(m_ProgressDialog != null && m_ProgressDialog.isShowing()) m_ProgressDialog.dismiss();

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		// Button states are recomputed on every return to the screen, since the static selection
		// may have changed meanwhile.
		evalEnableResetFilterButton();

		Button clear_filters_button = (Button) findViewById(R.id.button_text_cancel);
		clear_filters_button.setTypeface(this.antsanor);

		// invoke font
		SAutoBgButton btnResults = (SAutoBgButton) findViewById(R.id.action_results);
		btnResults.setTypeface(this.antsanor);

		// invoke font
		SAutoBgButton ok_button = (SAutoBgButton) findViewById(R.id.action_ok);
		ok_button.setTypeface(this.antsanor);

		super.onResume();
	}

	/**
	 * Enables the reset and save buttons when at least one Or or And entry maps to true or the
	 * country-region map has any entry. Example: selectedOrItems {"3": false} with the others
	 * empty leaves both buttons disabled, though hasSelectedFilters returns true for the same
	 * state.
	 */
	private void evalEnableResetFilterButton(){

		boolean atLeastOneItemSelected = false;
		if(selectedOrItems != null && selectedOrItems.size() > 0)
		{
			Set<String> keys = selectedOrItems.keySet();
			Iterator<String> itr = keys.iterator();
			while(itr.hasNext())
			{
				String item = itr.next();
				Boolean chosen = selectedOrItems.get(item);
				if(chosen != null && chosen)
				{
					atLeastOneItemSelected = true;
					break;
				}
			}
		}

		// The And map is scanned only when the Or map found nothing, so one true value anywhere is
		// enough.
		if(!atLeastOneItemSelected && selectedAndItems != null && selectedAndItems.size() > 0)
		{
			Set<String> keys = selectedAndItems.keySet();
			Iterator<String> itr = keys.iterator();
			while(itr.hasNext())
			{
				String item = itr.next();
				Boolean chosen = selectedAndItems.get(item);
				if(chosen != null && chosen)
				{
					atLeastOneItemSelected = true;
					break;
				}
			}
		}

		if(selectedCountryRegionMapping != null && selectedCountryRegionMapping.size() > 0){
			atLeastOneItemSelected = true;
		}

		Button clear_filters_button = (Button) findViewById(R.id.buttonResetHuidigeFilters);
		Button buttonFilterOpslaan = (Button) findViewById(R.id.buttonFilterOpslaan);


		if(atLeastOneItemSelected)
		{
			clear_filters_button.setEnabled(true);
			buttonFilterOpslaan.setEnabled(true);
		}
		else
		{
			clear_filters_button.setEnabled(false);
			buttonFilterOpslaan.setEnabled(false);
		}
	}


	/**
	 * Set the title of the page
	 * 
	 */

	protected void setDetailPageTitle(String titleString)
	{
		// The title view is looked up once and cached for later calls.
		if(pageTitleText == null) pageTitleText = (TextView) findViewById(R.id.filterTitle);
		pageTitleText.setText(titleString);
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.campings_filters_actionbars_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		boolean retVal = true;
		switch(item.getItemId())
		{
		case android.R.id.home:
			// Up navigation targets AnwbList explicitly through NavUtils.
			NavUtils.navigateUpTo(this, new Intent(this, AnwbList.class));
			break;

		// Both action items route through this class's onBackPressed, so they reset the filters
		// whenever the fragment allows leaving.
		case R.id.action_results:
			onBackPressed();
			break;

		case R.id.action_ok:
			onBackPressed();
			break;

		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}

		return retVal;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Remove all filters and refresh the filter list.
	 * 
	 * @param v
	 */
	public void resetFilter(View v)
	{

		// The static state is cleared first, then the fragment's adapter redraws its rows from the
		// now empty maps and the buttons are re-evaluated.
		FilterActivity.resetFilters();

		FilterFragment temp = (FilterFragment) getSupportFragmentManager().findFragmentByTag(FilterFragment.LOG_TAG);

		if(temp != null && temp.adapter != null) temp.adapter.notifyDataSetChanged();

		evalEnableResetFilterButton();

	}

	/**
	 * Static so it works without an activity instance. Maps that exist are cleared in place rather
	 * than replaced, so every holder of the same map object sees it empty; the country-region map,
	 * though, ends as null. It also empties DBM.selectedOfflineCountries and
	 * AnwbList.topSelectedBuilder, which removeFilters leaves alone, but unlike removeFilters it
	 * keeps the dates.
	 */
	public static void resetFilters()
	{

		if (selectedAndItems == null)
		{
			selectedAndItems = new HashMap<String, Boolean>();
		}
		else
		{
			selectedAndItems.clear();
		}

		if (selectedOrItems == null)
		{
			selectedOrItems = new HashMap<String, Boolean>();
		}
		else
		{
			selectedOrItems.clear();
		}

		if (selectedTextMapping == null)
		{
			selectedTextMapping = new HashMap<String, ArrayList<String>>();
		}
		else
		{
			selectedTextMapping.clear();
		}

		if (selectedCountryRegionMapping == null)
		{
			selectedCountryRegionMapping = new HashMap<String, ArrayList<String>>();
		}
		else
		{
			selectedCountryRegionMapping.clear();
		}
		selectedCountryRegionMapping = null;

		DBM.selectedOfflineCountries = "";


		if (AnwbList.topSelectedBuilder != null)
		{
			AnwbList.topSelectedBuilder.setLength(0);
		}
		else
		{
			AnwbList.topSelectedBuilder = new StringBuilder();
		}

		System.gc();
	}

	/*
	 * 
	 * apply the filter and close the filter view
	 */

	public void applyFilter(View v)
	{

		// The busy dialog stays up while the last-used filter is saved; onPause closes it once the
		// activity leaves.
		m_ProgressDialog = MpwDialogs.Busy(this, "Toepassen filter", true);

		// Only a non-empty selection is stored as the last used filter, so applying an empty
		// filter leaves the earlier one in place.
		if(hasSelectedFilters())
		{
			saveFilterAsLastUsed();
		}

		FlurryAgent.logEvent("filter_toonresultaat");

		// AnwbList.doFilter is set for the list screen, and super.onBackPressed is called directly
		// because this class's override would reset the very selection being applied.
		AnwbList.doFilter = true;
		super.onBackPressed();
	}

	/*
	 * 
	 * show or hide the saved filter list
	 */
	public void toggleSavedFilterList(View v)
	{
		
		Log.e(LOG_TAG, "showSavedFilterList");

		View view = findViewById(R.id.saved_filters_layout);
		// isShown is false when the view or any ancestor is hidden, so the first call shows the
		// saved list and hides the filter list, and the next call reverses that.
		if (!view.isShown())
		{
			view.setVisibility(View.VISIBLE);
			findViewById(R.id.filter_list).setVisibility(View.GONE);

			// The list is re-read from DBM on each opening, and selectSavedItem and
			// removeSavedItem later index into this same list.
			filterStatesList = DBM.getFilterStateList(this);

			Log.e(LOG_TAG, "showSavedFilterList; filterStatesList: " + filterStatesList);

			saved_filter_list = (ListView) findViewById(R.id.saved_filter_list);

			// The adapter gets its own empty list and is filled in the order of filterStatesList,
			// so a row position equals an index into filterStatesList; a null or empty result
			// leaves the list empty.
			savedFilterAdapter = new SavedFilterAdapter(this, R.layout.listing_row_filter_state_item, new ArrayList<FilterState>());

			if(filterStatesList != null && filterStatesList.size() > 0){
				for(FilterState fs : filterStatesList){
					savedFilterAdapter.add(fs);
				}
			}
			savedFilterAdapter.notifyDataSetChanged();
			saved_filter_list.setAdapter(savedFilterAdapter);
			saved_filter_list.setDivider(new ColorDrawable(getResources().getColor(R.color.color_light_grey)));
			saved_filter_list.setDividerHeight(1);

			saved_filter_list.setVisibility(View.VISIBLE);

		}
		else
		{
			view.setVisibility(View.GONE);
			findViewById(R.id.filter_list).setVisibility(View.VISIBLE);
		}

	}

	/*
	 * 
	 * load the saved filter
	 */
	public void selectSavedItem(View v)
	{
		Log.e(LOG_TAG, "#### selectSavedItem: " + v.getTag());

		// The row view's tag carries its position, which matches filterStatesList because the
		// adapter was filled from it in order.
		int position = (Integer) v.getTag();
		FilterState filterState = filterStatesList.get(position);
		Log.e(LOG_TAG, "#### selectSavedItem: filterState2: " + filterState);
		if(filterState != null){
			loadFilterState(v, filterState);
			savedFilterAdapter.notifyDataSetChanged();
			// After loading, the saved list is closed and the filter list shown again.
			this.hideSavedFilterList(null);
			
        	if(m_ProgressDialog != null && m_ProgressDialog.isShowing()) m_ProgressDialog.dismiss();
		}
	}

	/*
	 * 
	 * remove the saved filter
	 */
	public void removeSavedItem(View v)
	{
		Log.e(LOG_TAG, "#### removeSavedItem: " + v.getTag());

		int position = (Integer) v.getTag();
		FilterState filterState = filterStatesList.get(position);
		removeFilterState(v, filterState);
	}

	/*
	 * 
	 * hide the saved filter list
	 */
	public void hideSavedFilterList(View v)
	{

		View view = findViewById(R.id.saved_filters_layout);
		view.setVisibility(View.GONE);

		findViewById(R.id.filter_list).setVisibility(View.VISIBLE);
	}

	/**
	 * removes a filter state from the saved filter states
	 * 
	 *            the saved filter to remove
	 */
	protected void removeFilterState(View v, FilterState filterState)
	{
		// Every saved state with the same name is dropped from both the adapter and
		// filterStatesList; removing through the iterator keeps the loop valid while deleting. The
		// shortened list is then written back through FiltersHelper, so the deletion persists.
		Iterator<FilterState> itr = filterStatesList.iterator();
		while (itr.hasNext())
		{
			FilterState fs = itr.next();
			if (fs.name.equals(filterState.name))
			{
				savedFilterAdapter.remove(fs);
				itr.remove();
			}
		}
		FiltersHelper.saveFilterStateList(v.getContext(), filterStatesList);
		savedFilterAdapter.notifyDataSetChanged();
		
		FlurryAgent.logEvent("filter_wissen");
	}

	/**
	 * Loads a filter state into the applications logic
	 * 
	 *            the saved filter to load
	 */
	protected void loadFilterState(View v, FilterState filterState)
	{
		Log.e(LOG_TAG, "PRE loadFilters: LOAD filterState: " + filterState);
		Log.e(LOG_TAG, "PRE loadFilters: selectedAndItems: " + filterState.selectedAndItems + ", selectedOrItems: " + filterState.selectedOrItems);

		// The current selection is cleared first; the loaded maps below are shallow copies, so
		// ticking items afterwards does not change the saved FilterState's maps, though the
		// ArrayLists inside the text and country maps are still shared.
		removeFilters(v);
		FlurryAgent.logEvent("filter_laden");

		if(filterLijstLock == null) filterLijstLock = new Object();
		synchronized (filterLijstLock) {

			if (filterState.selectedOrItems != null)
			{
				selectedOrItems = new HashMap<String, Boolean>(filterState.selectedOrItems);
			}
			else{
				selectedOrItems = new HashMap<String, Boolean>();
			}
			
			if (filterState.selectedAndItems != null)
			{
				selectedAndItems = new HashMap<String, Boolean>(filterState.selectedAndItems);
			}
			else{
				selectedAndItems = new HashMap<String, Boolean>();
			}

			if(filterState.selectedTextMapping != null){
				selectedTextMapping = new HashMap<String, ArrayList<String>>(filterState.selectedTextMapping);
			}
			else{
				selectedTextMapping = new  HashMap<String, ArrayList<String>>();
			}
			
			if(filterState.selectedCountryRegionMapping != null){
				selectedCountryRegionMapping = new HashMap<String, ArrayList<String>>(filterState.selectedCountryRegionMapping);
			}
			else{
				selectedCountryRegionMapping = new  HashMap<String, ArrayList<String>>();
			}

			// Only the in-memory FilterState gets the current time here; nothing in this method
			// stores it.
			filterState.creationDate = new Date();

			startDateString = filterState.startDateString;
			endDateString   = filterState.endDateString;
			dateStart       = filterState.startDate;
			dateEnd         = filterState.endDate;

			Log.e(LOG_TAG, "###### loadFilterState; selectedTextMapping: " + selectedTextMapping);
			
			if (AnwbList.topSelectedBuilder != null)
			{
				AnwbList.topSelectedBuilder.setLength(0);
			}
			else
			{
				AnwbList.topSelectedBuilder = new StringBuilder();
			}

			// Rebuilds the summary from each text entry whose key parses to an id from 1 to 99,
			// joined by ", ". Example: {"5": [Pool, Wifi], "150": [X], "abc": [Y]} yields "Pool,
			// Wifi", since 150 is out of range and "abc" fails parsing and stays 0. Order follows
			// HashMap iteration.
			Set<String> keys = selectedTextMapping.keySet();

			for (String filterId : keys)
			{
				
				int fId = 0;
				try{
					fId = Integer.valueOf(filterId);
				}catch(Exception e){}
				
				if(fId > 0 && fId < 100){
					ArrayList<String> texts = selectedTextMapping.get(filterId);
					for (String text : texts)
					{
						if (AnwbList.topSelectedBuilder.length() > 0)
						{
							AnwbList.topSelectedBuilder.append(", ");
						}
						AnwbList.topSelectedBuilder.append(text);
					}
				}
			}
			
		}
		
		// The button update touches views, so it is posted to the UI thread.
		runOnUiThread(new Runnable() {
		    public void run() {
		    	evalEnableResetFilterButton();
		    }
		});
	}

	/**
	 * Remove all filters and set the selected dates to null.
	 * 
	 * @param v
	 */
	public void removeFilters(View v)
	{

			// Clears the maps in place, creating any that are null, and drops the dates; unlike
			// resetFilters it leaves DBM and AnwbList state alone and keeps the country-region map
			// as an empty map.
			if (selectedOrItems == null)
			{
				selectedOrItems = new HashMap<String, Boolean>();
			}
			else
			{
				selectedOrItems.clear();
			}
	
			if (selectedAndItems == null)
			{
				selectedAndItems = new HashMap<String, Boolean>();
			}
			else
			{
				selectedAndItems.clear();
			}
	
			if (selectedTextMapping == null)
			{
				selectedTextMapping = new HashMap<String, ArrayList<String>>();
			}
			else
			{
				selectedTextMapping.clear();
			}
	
			if (selectedCountryRegionMapping == null)
			{
				selectedCountryRegionMapping = new HashMap<String, ArrayList<String>>();
			}
			else
			{
				selectedCountryRegionMapping.clear();
			}
	
			startDateString = null;
			endDateString = null;
			dateStart = null;
			dateEnd = null;

			// The fragment is found by tag and told to clear its own filter display as well; if it
			// is not attached, only the buttons are updated.
			runOnUiThread(new Runnable() {
			    public void run() {

			    	evalEnableResetFilterButton();
			    	
			    	CustomFragment temp = (CustomFragment) getSupportFragmentManager().findFragmentByTag(FilterFragment.LOG_TAG);
			    	 if (temp != null) {
			    		 FilterFragment temp2 = (FilterFragment)temp;
			    		 temp2.clearFilters();
			    	 }
			    }
			});
	}

	public void showDialogSaveCurrentFilterState(View v)
	{

		// The typed name reaches saveCurrentFilterState only when the prompt is confirmed.
		MpwDialogs.Prompt(this, R.string.filter_save_box_title, R.string.filter_save_box_placeholder, "", new MpwDialogs.PromptDialogConfirmListener()
		{
			@Override
			public void onConfirm(String returnedValue)
			{
				saveCurrentFilterState(returnedValue);
			}
		});
	}

	/**
	 * A null, empty or blank name saves nothing but still refreshes the buttons. The name is
	 * trimmed before it is saved.
	 */
	public void saveCurrentFilterState(String filtername)
	{
		this.nameString = filtername;
		
		FlurryAgent.logEvent("filter_opslaan");
		
		if (this.nameString != null && this.nameString.trim().length() > 0)
		{

			this.nameString = this.nameString.trim();

			final FilterState filterState = new FilterState();
			filterState.name = this.nameString;
			// The state holds references to the live static maps, not copies.
			filterState.selectedOrItems = selectedOrItems;
			filterState.selectedAndItems = selectedAndItems;
			filterState.varIdParentVarTyp = varIdParentVarTyp;
			filterState.selectedTextMapping = selectedTextMapping;
			filterState.selectedCountryRegionMapping = selectedCountryRegionMapping;
			filterState.countryIdCodeMapping = countryIdCodeMapping;
			filterState.creationDate = new Date();

			filterState.startDateString = startDateString;
			filterState.endDateString = endDateString;
			filterState.startDate = dateStart;
			filterState.endDate = dateEnd;

			// When isUniqueFilterState reports a clash the user is asked first; only the positive
			// button replaces the entry stored under nameString, and any other answer saves
			// nothing.
			if (!FiltersHelper.isUniqueFilterState(this, filterState))
			{
				CharSequence txt = getText(R.string.filter_overwrite_message);
				txt = txt.toString().replace("#FilterName#", nameString);
				CharSequence title = getText(R.string.filter_overwrite_title);

				MpwDialogs.YesNo(this, txt, title, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							FiltersHelper.overwriteFilterStateByName(FilterActivity.this, nameString, filterState);
							showSaved();
						}
					}
				});
			}
			else
			{

				FiltersHelper.addFilterState(this, filterState);
				showSaved();
			}
		}

		// Runs whether or not anything was saved.
		runOnUiThread(new Runnable() {
		    public void run() {
		    	evalEnableResetFilterButton();
		    }
		});
			
	}

	private void showSaved()
	{
		// The listener does nothing; the message only informs the user.
		MpwDialogs.Message(this, R.string.filter_saved_dialog_message, R.string.filter_saved_dialog_title, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
	}

	private void saveFilterAsLastUsed()
	{
		// The last-used entry always carries this fixed label from resources, so when
		// isUniqueFilterState reports a clash the entry under that label is overwritten instead of
		// another being added.
		if(labelLoadLastFilter == null) labelLoadLastFilter = getResources().getString(R.string.filter_save_box_use_last_filter_1);

		final FilterState filterState = new FilterState();

		filterState.name                      = labelLoadLastFilter;
		filterState.selectedOrItems           = selectedOrItems;
		filterState.selectedAndItems          = selectedAndItems;
		filterState.varIdParentVarTyp         = varIdParentVarTyp;
		filterState.countryIdCodeMapping      = countryIdCodeMapping;
		filterState.selectedTextMapping       = selectedTextMapping;
		filterState.selectedCountryRegionMapping = selectedCountryRegionMapping;
		filterState.creationDate              = new Date();
		filterState.startDateString           = startDateString;
		filterState.endDateString             = endDateString;
		filterState.startDate                 = dateStart;
		filterState.endDate                   = dateEnd;

		Log.e(LOG_TAG, "#### saveFilterAsLastUsed; filterState: " + filterState);

		if (!FiltersHelper.isUniqueFilterState(this, filterState))
		{
			FiltersHelper.overwriteFilterStateByName(this, labelLoadLastFilter, filterState);
		}
		else
		{

			FiltersHelper.addFilterState(this, filterState);
		}
	}

	/*
	 * reset the filters and go back
	 */

	public void resetAndGoBack(View v)
	{
		// resetFilter clears the selection and redraws, then super.onBackPressed leaves without
		// going through this class's override and its fragment check.
		this.resetFilter(v);
		super.onBackPressed();
	}

	/*
	 * 
	 * back button in view has been clicked
	 */
	public void goBack(View v)
	{
		onBackPressed();
	}

	@Override
	public void onBackPressed(){

		CustomFragment currentFragment = (CustomFragment) getSupportFragmentManager().findFragmentByTag(FilterFragment.LOG_TAG);
		
		evalEnableResetFilterButton();

		// When the fragment allows leaving, the selection is reset and AnwbList.reloadData set
		// before the activity closes; otherwise this method stays on the screen.
		if(currentFragment.allowBackPressed())
		{
			Log.e(LOG_TAG, "DO onBackPressed");
			resetFilter(null);
			AnwbList.reloadData = true;
			super.onBackPressed();
		}
		else{
			FilterFragment ff = (FilterFragment) currentFragment;
			if(ff != null && ff.currentFilterLevel == 0){
				Log.e(LOG_TAG, "LEVEL UP");
			}
		}
	}


	/**
	 * Counts any entry, even one mapped to false, so it can be true while
	 * evalEnableResetFilterButton keeps the buttons disabled; the text map and the dates are not
	 * checked.
	 */
	public static boolean hasSelectedFilters(){

		return
			((selectedAndItems != null && selectedAndItems.size() > 0) ||
			 (selectedOrItems != null && selectedOrItems.size() > 0) ||
			 (selectedCountryRegionMapping != null && selectedCountryRegionMapping.size() > 0));
	}
}
