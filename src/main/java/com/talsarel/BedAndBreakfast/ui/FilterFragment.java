/*
 * Shows a drill-down list of filter options read from the content database, one level at a time,
 * and records which options are checked in static maps on FilterActivity (selectedOrItems,
 * selectedAndItems, selectedTextMapping, selectedCountryRegionMapping) and in a shared text
 * builder that summarises root-level selections. getFilterData fetches the items for a level and
 * refills the adapter on the UI thread, copying each item's checked state from those maps. A click
 * on a navigation item raises currentFilterLevel and loads its children. A click on a selectable
 * item toggles it and updates the maps and label texts. allowBackPressed lowers the level and
 * either reloads the list or lets the filter close.
 */
package com.talsarel.BedAndBreakfast.ui;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.adapter.FilterObjectAdapter;
import com.talsarel.BedAndBreakfast.db.ContentDatabaseHelper;
import com.talsarel.BedAndBreakfast.model.filter.FilterItem;
import com.talsarel.BedAndBreakfast.model.filter.FilterList;
import com.talsarel.BedAndBreakfast.uiparts.CustomFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Overrides allowBackPressed from CustomFragment so the host can ask whether back should close the
 * filter (true) or only step up one level (false).
 */
public class FilterFragment extends CustomFragment {
	public static final String LOG_TAG = FilterFragment.class.toString();

	/**
	 * Static map from a checked item's ID to its parent's varType. It is created lazily on the
	 * first click and filled only when an item is checked.
	 */
	protected static HashMap<Integer, Integer> varIdParentVarTyp;
	
	private ListView filter_list;
	public FilterObjectAdapter adapter;
	private LayoutInflater inflater;
	/**
	 * One parameter map reused for every analytics event; flurryLogFilterOption clears it before
	 * each use.
	 */
	protected HashMap<String, String> parms;
	private static final String FILTER_OPTIE	= "filter_optie";
	private static final String NAAM			= "naam";
	
	/**
	 * Compared with collectionID in isCountry and isRegionItem. VARTYPE_COUNTRY is also compared
	 * with varType in setTopLayoutForFilterLevel.
	 */
	private static final int VARTYPE_COUNTRY	= 5000;
	private static final int VARTYPE_REGION 	= 5002;
	
	/**
	 * Filter levels count drill-down depth: 0 is the root list, and each navigation click adds
	 * one.
	 */
	public static final int FILTER_ROOT = 0;
	private View rootView;
	private Typeface antsanor;
	
	/**
	 * Raised by a navigation click and lowered by back. A value below FILTER_ROOT tells
	 * allowBackPressed to let the filter close.
	 */
	int currentFilterLevel = 0;
	
	protected TextView subtitle_textview;
	protected LinearLayout saved_filters_layout;
	private LinearLayout linearlayout_subtitle;
	
	protected HashMap<Integer, String> countryIdCodeMapping;
	
	/**
	 * Latest result of FilterList.getFilterData. The runnable posted in getFilterData reads it
	 * when it runs on the UI thread.
	 */
	private ArrayList<FilterItem> filterList;
	
	/**
	 * currentFilterItem is the item drilled into most recently. Back walks upward through its
	 * parentFilterItem chain.
	 */
	protected FilterItem currentFilterItem, parentFilterItem;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Loaded once per fragment creation. onViewCreated applies it to three activity buttons;
		// it runs after onCreate, so the font is already set.
		antsanor = Typeface.createFromAsset(getActivity().getAssets(), "fonts/antsanor.ttf");
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		
	    // attachToRoot is false because the fragment manager adds the returned view to the
	    // container itself.
	    rootView = inflater.inflate(R.layout.fragment_filter, container, false);
	    
	    if(rootView == null)
	    	return null;
		
		// Restores the FilterActivity statics from the keys written in onSaveInstanceState. The
		// casts hold because those keys store the HashMaps passed to putSerializable.
		if(savedInstanceState != null) {

			currentFilterLevel = savedInstanceState.getInt("FILTER_LEVEL");
			FilterActivity.currentMainSelection = savedInstanceState.getInt("CURRENT_MAIN_SELECTION");
			FilterActivity.currentSubView = savedInstanceState.getInt("CURRENT_SUB_VIEW");
			
			FilterActivity.selectedOrItems = (HashMap<String, Boolean>) savedInstanceState.getSerializable("CURRENT_SELECTED_ITEMS_OR");
			FilterActivity.selectedAndItems = (HashMap<String, Boolean>) savedInstanceState.getSerializable("CURRENT_SELECTED_ITEMS");
			FilterActivity.selectedTextMapping = (HashMap<String, ArrayList<String>>) savedInstanceState.getSerializable("CURRENT_SELECTED_TEXTS");
		}
		
		if(FilterActivity.inTwoPane) {
			showTopBarLayout();
		}
		
		// The level is reset to the root after the restore, so a rebuilt view always opens on the
		// root list.
		currentFilterLevel = 0;
		
		// A null parent item makes getFilterData load the root options.
		getFilterData(FilterActivity.currentMainSelection, currentFilterLevel, null);
		
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
        // The buttons are looked up in the activity, not in rootView, so they must already be in
        // the activity's layout when this runs.
        super.onViewCreated(view, savedInstanceState);
        
        ((Button)getActivity().findViewById(R.id.buttonResetHuidigeFilters)).setTypeface(antsanor);
        ((Button)getActivity().findViewById(R.id.buttonOpenOpgeslagenFilters)).setTypeface(antsanor);
        ((Button)getActivity().findViewById(R.id.buttonFilterOpslaan)).setTypeface(antsanor);
	}

	/**
	 * showTopBarLayout is alleen in twoPane mode, signaleert dat als een Filter geselecteerd
	 * is, het Menu om het te laten vervallen (Arrow naar links) getoond moet worden.
	 */
	private void showTopBarLayout() {
		
		View view;
		// The top bar is shown only below the root level, where there is a level to step back
		// from.
		if ((view = rootView.findViewById(R.id.topBarLayout)) != null)
		{
			if(currentFilterLevel > 0)
				view.setVisibility(View.VISIBLE);
			else
				view.setVisibility(View.GONE);
					
		} else {
			// The layout isn't in the view hierarchy
			Log.e(LOG_TAG, "topBarLayout NOT FOUND !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		}
	}
	
	/**
	 * Reset selected Filters.
	 */
	public void clearFilters() {
		// Only the level and the summary builder are reset here. The FilterActivity selection maps
		// stay as they are, so reloaded items keep their checked state through copySelectedStatus.
		currentFilterLevel = 0;
		AnwbList.topSelectedBuilder = null;
		
		getFilterData(FilterActivity.currentMainSelection, currentFilterLevel, null);
	}
	
	/**
	 * Get the filter data (multiple collections from the database)
	 */
	public void getFilterData(final int currentMainSelection, final int filterLevel, final FilterItem filterItem) {
	
	    // Creates the adapter or empties it, and on the first call binds the ListView.
	    initFilterList();

	    if(filterItem != null) {
	    	Log.e(LOG_TAG, "###### getFilterData FOR parent: " + filterItem.name);
	    } else {
	    	Log.e(LOG_TAG, "###### getFilterData FOR parent: NULLLL");
	    }
	    
	    SQLiteDatabase contentDb = ContentDatabaseHelper.getInstance(getActivity());
	    
    	// The level passed on is the currentFilterLevel field. Every caller shown sets that field
    	// to the same value as filterLevel before calling.
    	filterList = FilterList.getFilterData(getActivity(), contentDb, currentMainSelection, currentFilterLevel, filterItem);
	    
    	// Created lazily here so that the runnable and
    	// copyFilterRootSelectionToCampingsListFilterStatus can always append to it.
    	if(AnwbList.topSelectedBuilder == null) {
			AnwbList.topSelectedBuilder = new StringBuilder();
		}
		
	    // Adapter changes must happen on the UI thread. runOnUiThread runs the Runnable at once
	    // when it is already called from that thread.
	    getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				// At the root, the summary is rebuilt from scratch by appending each root item's
				// selected texts in the loop below.
				if(currentFilterLevel == 0) {
					AnwbList.topSelectedBuilder.setLength(0);
				}
				
			    // Prepare the labels of the options
			    if(adapter != null && filterList != null && filterList.size() > 0) {
			    	adapter.clear();
			    	
					for (FilterItem fi : filterList) {

						// Items with varType 102 or 90102 are added only when isPromotionsList is
						// false. Every other item is always added, with the same status copy and
						// summary step.
						if(fi.varType != 102 && fi.varType != 90102) {
							copySelectedStatus(fi);
							
							adapter.add(fi);
							
							if(currentFilterLevel == 0) {
								copyFilterRootSelectionToCampingsListFilterStatus(fi);
							}
							
						} else {
							if(!AnwbList.isPromotionsList) {
								
								copySelectedStatus(fi);
								adapter.add(fi);
	
								if(currentFilterLevel == 0) {
									copyFilterRootSelectionToCampingsListFilterStatus(fi);
								}
							} 
						}
					}
			    }
			    
			    adapter.notifyDataSetChanged();
			}
		}); // end of runOnUI...
	}
	
	/**
	 * Appends the texts stored in selectedTextMapping under the item's ID to the shared summary,
	 * comma separated. Example: the builder holds "X" and "7" maps to ["A","B"]; the item with ID
	 * 7 makes it "X, A, B".
	 */
	private void copyFilterRootSelectionToCampingsListFilterStatus(FilterItem fi) {
		Log.e(LOG_TAG, "###### copyFilterRootSelectionToCampingsListFilterStatus; " +
				"FilterActivity.selectedTextMapping: " + FilterActivity.selectedTextMapping);
		
		if(FilterActivity.selectedTextMapping != null && FilterActivity.selectedTextMapping.size() > 0) {
			
			if(fi != null && fi.ID != null) {
				
				// weergeef in AnwbList (infoheader) aan welke hoofdsectoren er is gefilterd
				ArrayList<String> selectedItems = FilterActivity.selectedTextMapping.get(String.valueOf(fi.ID));
				
				if(selectedItems != null && selectedItems.size() > 0) {
					if(AnwbList.topSelectedBuilder.length() > 0) {
						AnwbList.topSelectedBuilder.append(", ");
					}
					
					// Counts the texts written so far so that no separator follows the last one.
					int i = 0;
					for (String s : selectedItems) {
						Log.e(LOG_TAG, "######## topSelectedBuilder ADD: " + s);
						AnwbList.topSelectedBuilder.append(s);
						i++;
						
						if(i < selectedItems.size()) {
							AnwbList.topSelectedBuilder.append(", ");
						}
					}
					
				}
				
				
			}
		}
	}

	/**
	 * Sets fi.checked from the saved selection maps. A region item is looked up by its parent's
	 * name in selectedCountryRegionMapping. An empty list means all regions of that country, so
	 * the item is checked; otherwise it is checked only if its name is listed. If the country is
	 * not a key, checked is left unchanged, and region items are expected to have a
	 * parentFilterItem. For other items, the OR map is read first and then the AND map, so the AND
	 * entry wins when both exist.
	 */
	private void copySelectedStatus(FilterItem fi) {
			
			if(isRegionItem(fi)) {
				
					if(fi.name != null && FilterActivity.selectedCountryRegionMapping != null && FilterActivity.selectedCountryRegionMapping.keySet().contains(fi.parentFilterItem.name)) {
						ArrayList<String> regionList = FilterActivity.selectedCountryRegionMapping.get(fi.parentFilterItem.name);
						
						if(regionList != null && (regionList.size() == 0 || regionList.contains(fi.name))) {
							fi.checked = true;
						} else {
							fi.checked = false;
						}
					}
				
			} else if(fi.ID != null) {
				if(FilterActivity.selectedOrItems != null && FilterActivity.selectedOrItems.keySet().contains(String.valueOf(fi.ID))) {
					fi.checked = FilterActivity.selectedOrItems.get(String.valueOf(fi.ID));
				}
				
				if(FilterActivity.selectedAndItems != null && FilterActivity.selectedAndItems.keySet().contains(String.valueOf(fi.ID))) {
					fi.checked = FilterActivity.selectedAndItems.get(String.valueOf(fi.ID));
				}
			}
	}

	/**
	 * The adapter is created once and then reused; later calls only empty it.
	 */
	private void initFilterList() {
		if(adapter == null) {
			adapter = new FilterObjectAdapter(getActivity(), R.layout.listing_row_filter, new ArrayList<FilterItem>());
			
		} else {
			adapter.clear();
		}
		
	    // The null check ensures the footer filler, adapter, click listener and divider are set up
	    // only once for the ListView.
	    if(filter_list == null) {
	    	filter_list = (ListView)rootView.findViewById(R.id.filter_list);

	    // The footer is added before setAdapter, which older ListView versions require.
	    filter_list.addFooterView(inflater.inflate(R.layout.list_listing_row_filler, null));
		    
		    filter_list.setAdapter(adapter);
		    filter_list.setOnItemClickListener(getOnFilterItemClicked());
		    
		    // Filter items divider
		    filter_list.setDivider(new ColorDrawable(getResources().getColor(R.color.color_light_grey)));
		    filter_list.setDividerHeight(1);
	    }
	}
	
	/**
	 * Handle filter options (check, uncheck, label,..)
	 */
	private AdapterView.OnItemClickListener getOnFilterItemClicked() {
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long rowid) {
				// The footer filler was added without a data object, so clicking it yields null
				// and returns below.
				FilterItem fi = (FilterItem)parent.getItemAtPosition(position);
				Log.e(LOG_TAG, "onItemClick; Clicked: " + fi);
				
				if (fi == null) {
					return;
				}
				
				if(varIdParentVarTyp == null) {
					varIdParentVarTyp = new HashMap<Integer, Integer>();
				}
				
				// Navigation click: the previous current item is shifted into parentFilterItem and
				// the clicked item becomes current.
				if (isButtonItem(fi)) {
					if (currentFilterItem == null) {
						currentFilterItem = fi;
					} else {
						parentFilterItem = currentFilterItem;
						currentFilterItem = fi;
					}

					initFilterList();

					// The level is raised before loading because getFilterData reads the
					// currentFilterLevel field.
					currentFilterLevel++;

					getFilterData(FilterActivity.currentMainSelection, currentFilterLevel, fi);
					
					// Runs after the level change, so setTopLayoutForFilterLevel takes its
					// below-root branch and shows this item's name.
					setTopLayoutForFilterLevel(fi);
					
				} else if (isSelectableItem(fi)) {
					
					/******************************************************************************
					 * LOG EXPLICITLY SELECTED FILTER OPTIONS
					 ******************************************************************************/
					flurryLogFilterOption(fi);

					// Select-all toggle. Unchecking it clears every row shown. Checking it marks
					// every row, including itself, in the AND map under both its ID and its
					// parent's name.
					if (isSelectAllRegionsItem(fi)) {
						if(fi.checked) {
							
							// When the filter is checked and then the
							// Select all label text is removed, also remove all
							// other
							// checked labels
							fi.checked = false;
							
							Log.e(LOG_TAG, "###### isSelectAllRegionsItem: REMOVE ALL SELECTIONS");
							// Unchecks every row and drops its ID from both maps. The country-name
							// key is then written as false just below.
							removeAllSelections();
							
							if (FilterActivity.selectedAndItems == null) {
								FilterActivity.selectedAndItems = new HashMap<String, Boolean>();
							}
							
							FilterActivity.selectedAndItems.put(String.valueOf(fi.ID), false);
							FilterActivity.selectedAndItems.put(fi.parentFilterItem.name, false);
							removeSelectionText(fi);
							
							if(FilterActivity.selectedCountryRegionMapping != null && FilterActivity.selectedCountryRegionMapping.size() > 0) {
								// Drops the country key, because an empty or present list would
								// otherwise make copySelectedStatus treat its regions as selected.
								FilterActivity.selectedCountryRegionMapping.remove(fi.parentFilterItem.name);
							}
							
						} else {
							// Select all
							fi.checked = true;
							Log.e(LOG_TAG, "###### isSelectAllRegionsItem: SELECT ALL");
							
							if(adapter != null) {
								
								for (int i = 0; i < adapter.getCount(); i++) {
									FilterItem f = adapter.getItem(i);
									f.checked = true;
									
									if (FilterActivity.selectedAndItems == null) {
										FilterActivity.selectedAndItems = new HashMap<String, Boolean>();
									}
									FilterActivity.selectedAndItems.put(String.valueOf(f.ID), true);
									FilterActivity.selectedAndItems.put(f.parentFilterItem.name, true);
									addSelectionText(f);
								}
							} 
							
							if (FilterActivity.selectedAndItems == null) {
								FilterActivity.selectedAndItems = new HashMap<String, Boolean>();
							}
							FilterActivity.selectedAndItems.put(fi.parentFilterItem.name, true);
							addSelectionText(fi);
							
							// The country gets an empty region list, which copySelectedStatus
							// reads as "all regions of this country". Example: after select-all
							// under a country, each of its region rows reloads checked.
							if(FilterActivity.selectedCountryRegionMapping == null) {
								FilterActivity.selectedCountryRegionMapping = new HashMap<String, ArrayList<String>>();
							}
							
							if(fi.parentFilterItem != null && fi.parentFilterItem.name != null) {
								
								Log.e(LOG_TAG, "ADD COUNTRY: " + fi.parentFilterItem.name);
								
								ArrayList<String> regionList = FilterActivity.selectedCountryRegionMapping.get(fi.parentFilterItem.name);
								if(regionList == null) {
									regionList = new ArrayList<String>();
									FilterActivity.selectedCountryRegionMapping.put(fi.parentFilterItem.name, new ArrayList<String>());
								} else {
									// Use existing regionList and clear it
									regionList.clear();
								}
							}
						}
					} else if (fi.checked) {
						// uncheck
						fi.checked = false;

						// Items whose parent has varType 1002 are kept in selectedOrItems; all
						// others are kept in selectedAndItems.
						boolean isOrItem = isOrItem(fi);
						
						// Region items are stored in the AND map under both their ID and their
						// country's name, so removing them also drops the country key that sibling
						// regions share.
						if(isRegionItem(fi)) {
							FilterActivity.selectedAndItems.remove(String.valueOf(fi.ID));
							FilterActivity.selectedAndItems.remove(fi.parentFilterItem.name);
						} else {

							if (isOrItem) {
								if (FilterActivity.selectedOrItems != null) {
									FilterActivity.selectedOrItems.remove(String.valueOf(fi.ID));
								}
							} else {
								if (FilterActivity.selectedAndItems != null) {
									FilterActivity.selectedAndItems.remove(String.valueOf(fi.ID));
								}
							}
						}
							
						// The select-all label is resolved once and cached in a static field on
						// FilterActivity.
						if(FilterActivity.label_select_all_provinces == null) {
							FilterActivity.label_select_all_provinces = getResources().getString(R.string.label_allregions);
						} 
						
						// Uncheck the Select ALL regions label; re-store the still checked regions
						for (int i = 0; i < adapter.getCount(); i++) {
							FilterItem f = adapter.getItem(i);
							
							if(f.name.equals(FilterActivity.label_select_all_provinces) && f.checked) {
								f.checked = false;	// Displays in the Filter window
								
								if(FilterActivity.selectedAndItems != null) {
									if(isRegionItem(fi)) {
										FilterActivity.selectedAndItems.remove(String.valueOf(f.ID));
										FilterActivity.selectedAndItems.remove(f.parentFilterItem.name);
									} else {
										FilterActivity.selectedAndItems.put(String.valueOf(f.ID), false);
									}
								}
								
								removeSelectionText(f);
								
								break;
							}
							
							if(isRegionItem(fi) && f.checked) {
								FilterActivity.selectedAndItems.put(String.valueOf(f.ID), true);
								FilterActivity.selectedAndItems.put(f.parentFilterItem.name, true);
								addSelectionText(f);
							}
						}
						
						removeSelectionText(fi);
						
						// Removes the region from its country's list. The country key is dropped
						// when its list becomes empty, because an empty list would mean "all
						// regions" to copySelectedStatus.
						if(isRegionItem(fi) && FilterActivity.selectedCountryRegionMapping != null && fi.parentFilterItem != null && fi.parentFilterItem.name != null) {
							ArrayList<String> regionsForCountry = FilterActivity.selectedCountryRegionMapping.get(fi.parentFilterItem.name);
							
							if(regionsForCountry != null) {
								regionsForCountry.remove(fi.name);
								
								if(regionsForCountry.size() > 0) {
									FilterActivity.selectedCountryRegionMapping.put(fi.parentFilterItem.name, regionsForCountry);
								} else {
									FilterActivity.selectedCountryRegionMapping.remove(fi.parentFilterItem.name);
								}
							}
						}
						
						// Rows under a parent with varType 1001 behave as radio options, so the
						// others in the adapter are cleared too.
						if (isRadioItem(fi)) {
							uncheckOtherRadioItems(fi);
						}
						
					} else {
						
						// Check
						boolean isOrItem = isOrItem(fi);
						fi.checked = true;
						
						if (isOrItem) {
							if (FilterActivity.selectedOrItems == null) {
								FilterActivity.selectedOrItems = new HashMap<String, Boolean>();
							}
						} else {

							if (FilterActivity.selectedAndItems == null) {
								FilterActivity.selectedAndItems = new HashMap<String, Boolean>();
							}
						}
						
						// As when unchecking, a region click records both the region ID and the
						// country name in the AND map.
						if(isRegionItem(fi)) {
							FilterActivity.selectedAndItems.put(String.valueOf(fi.ID), true);
							FilterActivity.selectedAndItems.put(fi.parentFilterItem.name, true);	
						} else {

							if (isOrItem) {
								FilterActivity.selectedOrItems.put(String.valueOf(fi.ID), true);
								
							} else {
								FilterActivity.selectedAndItems.put(String.valueOf(fi.ID), true);
							}
						}
						
						// Records the parent's varType for the clicked ID in the shared static
						// map.
						if (fi.parentFilterItem != null && fi.parentFilterItem.varType != null) {
							varIdParentVarTyp.put(fi.ID, fi.parentFilterItem.varType);
						}
						
						if(FilterActivity.label_select_all_provinces == null) {
							FilterActivity.label_select_all_provinces = getResources().getString(R.string.label_allregions);
						}
						
						// check if all are checked => check the Select ALL label
						boolean allItemsSelected = true;
						FilterItem allSelectedItem = null;
						for (int i = 0; i < adapter.getCount(); i++) {
							FilterItem f = adapter.getItem(i);
							
							if(f.name.equals(FilterActivity.label_select_all_provinces)) {
								allSelectedItem = f;
								
							} else if(!f.checked) {
								allItemsSelected = false;
								break;
							}
						}
						
						if(allItemsSelected && allSelectedItem != null) {
								allSelectedItem.checked = true;
								
								if(isOrItem) {
									if(FilterActivity.selectedOrItems == null) {
										FilterActivity.selectedOrItems = new HashMap<String, Boolean>();
									}
								} else {
									if(FilterActivity.selectedAndItems == null) {
										FilterActivity.selectedAndItems = new HashMap<String, Boolean>();
									}
								}
								
								if(isRegionItem(fi)) {
									FilterActivity.selectedAndItems.put(String.valueOf(allSelectedItem.ID), true);
									FilterActivity.selectedAndItems.put(allSelectedItem.parentFilterItem.name, true);
									
								} else {
									if(isOrItem){
										FilterActivity.selectedOrItems.put(String.valueOf(allSelectedItem.ID), true);
									} else {
										FilterActivity.selectedAndItems.put(String.valueOf(allSelectedItem.ID), true);
									}
								}
								
								addSelectionText(allSelectedItem);
						}
						
						if(FilterActivity.selectedCountryRegionMapping == null) {
							FilterActivity.selectedCountryRegionMapping = new HashMap<String, ArrayList<String>>();
						}
						
						if(isRegionItem(fi) && fi.parentFilterItem != null && fi.parentFilterItem.name != null) {
							
							
							// Per country, the checked region names are collected.
							// copySelectedStatus uses this list to restore region checks after a
							// reload.
							ArrayList<String> regionsForCountry = FilterActivity.selectedCountryRegionMapping.get(fi.parentFilterItem.name);
							
							if(regionsForCountry == null) {
								regionsForCountry = new ArrayList<String>();
							}
							
							// Per country slaan we dus de geselecteerde regions op
							regionsForCountry.add(fi.name);
							FilterActivity.selectedCountryRegionMapping.put(fi.parentFilterItem.name, regionsForCountry);
							
							
							
							Log.e(LOG_TAG, "######## topSelectedBuilder ADD: " + fi.parentFilterItem.name);
							AnwbList.topSelectedBuilder.append(fi.parentFilterItem.name);
						}
						
						
						
						// Also records the parent's name under the grandparent through
						// addParentSelectionText.
						addSelectionText(fi);
						
						if (isRadioItem(fi)) {
							uncheckOtherRadioItems(fi);
						}
						
					}

					// Toggle
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					
				} // endif isSelectableItem(fi)

				// The level may have changed on a navigation click, so the two-pane top bar is
				// refreshed.
				if(FilterActivity.inTwoPane)
					showTopBarLayout();
				
			} // end of onItemClick
						
			private boolean isOrItem(FilterItem fi) {
				// Parent varType 1002 selects the OR map for this item.
				return fi.parentFilterItem != null && fi.parentFilterItem.varType == 1002;
			}

			/******************************************************************************
			 * LOG EXPLICITLY SELECTED FILTER OPTIONS
			 ******************************************************************************/
			private void flurryLogFilterOption(FilterItem fi) {
				// The same map is reused for each event, holding only the clicked item's name
				// under NAAM.
				if (parms == null) {
					parms = new HashMap<String, String>();
				} else {
					parms.clear();
				}

				parms.put(NAAM, fi.name);
				FlurryAgent.logEvent(FILTER_OPTIE, parms);
			}

			// Unchecks every row in the adapter and removes its ID from both maps and its text.
			// Country-name keys are left in place.
			private void removeAllSelections() {
				if(adapter != null) {
					for (int i = 0; i < adapter.getCount(); i++) {
						FilterItem f = adapter.getItem(i);
						f.checked = false;
			
						String idString = String.valueOf(f.ID);
						
						if(FilterActivity.selectedOrItems != null && FilterActivity.selectedOrItems.containsKey(idString)) {
							FilterActivity.selectedOrItems.remove(idString);
						}
						
						if(FilterActivity.selectedAndItems != null && FilterActivity.selectedAndItems.containsKey(idString)) {
							FilterActivity.selectedAndItems.remove(idString);
						}	
						
						removeSelectionText(f);
					}
				}
			}

			/**
			 * @param fi
			 * @return true for the Select ALL regions item
			 */
			private boolean isSelectAllRegionsItem(FilterItem fi) {
				// The select-all row is identified here by varID. The loops in onItemClick find it
				// by its label text instead.
				return fi.varID != null && fi.varID == 10000000;
			}
			
			/**
			 * Only remove a SPECIFIC selection and also remove
			 * a PARENT if all of its child Selections are removed.
			 * Keep the parentSelection untill all child selections
			 * are gone
			 * 
			 * @param fi
			 */
			private void removeSelectionText(FilterItem fi) {
				Log.e(LOG_TAG, "###### REMOVE SELECTION TEXT: fi: " + fi);
				if(fi != null) {
					
					// With no mapping yet there is nothing to remove, so only an empty map is
					// created.
					if(FilterActivity.selectedTextMapping == null) {
						FilterActivity.selectedTextMapping = new HashMap<String, ArrayList<String>>();
					} else {
						
						int selectedItemID = 0;

						if (fi.varType != null
								&& (fi.varType == 90102 || fi.varType == 102)) {

							FilterActivity.selectedTextMapping.remove(String.valueOf(fi.ID));
							if (FilterActivity.selectedTextMapping.containsKey(String.valueOf(fi.ID))) {
								FilterActivity.selectedTextMapping.remove(String.valueOf(fi.ID));
							}

							if (fi.parentFilterItem != null && fi.parentFilterItem.ID != null) {
								FilterActivity.selectedTextMapping.remove(String.valueOf(fi.parentFilterItem.ID));
							}
							
							Log.e(LOG_TAG, "###### FilterActivity.selectedTextMapping: " + FilterActivity.selectedTextMapping);

							// String.replace removes every occurrence of the name from the
							// summary, not only the first one.
							AnwbList.topSelectedBuilder = new StringBuilder(AnwbList.topSelectedBuilder.toString().replace(fi.name, ""));
							
							copyFilterRootSelectionToCampingsListFilterStatus(fi.parentFilterItem);
							
							
							
						} else {
							if (fi.parentFilterItem != null) {
								selectedItemID = fi.parentFilterItem.ID;
							}

							ArrayList<String> arrayList = FilterActivity.selectedTextMapping
									.get(String.valueOf(selectedItemID));
							
							if (arrayList == null) {
								// If no list exists for the key, an empty one is stored and
								// nothing is removed.
								arrayList = new ArrayList<String>();
								FilterActivity.selectedTextMapping.put(
										String.valueOf(selectedItemID), arrayList);

							} else {
								Log.e(LOG_TAG, "### REMOVE: " + fi.name + ", arrayList: " + arrayList);
								arrayList.remove(fi.name);
								Log.e(LOG_TAG, "##### removeSelectionText; selectedTextMapping: "
										+ FilterActivity.selectedTextMapping);

								if (arrayList.size() == 0) {
									// ALSO REMOVE THE PARENT!!!!!!!!!!!!

									removeSelectionText(fi.parentFilterItem);

								}
							}
						}
					}
				}				
			}
			
			/**
			 * Add the selected label to the selected text mapping.
			 * 
			 * @param fi
			 */
			private void addSelectionText(FilterItem fi) {
				// Uses the same key rule as removeSelectionText and adds the name only if it is
				// not already listed. An item that is not varType 102 or 90102 and has no parent
				// is not recorded.
				if(fi != null) {
					int selectedItemID;
					
					if (fi.varType != null
							&& (fi.varType == 90102 || fi.varType == 102)) {

						selectedItemID = fi.ID;
						
					} else {
					
						if(fi.parentFilterItem == null) {
							return;
						} else {
							selectedItemID = fi.parentFilterItem.ID;
						}
					}
					
					
					if(FilterActivity.selectedTextMapping == null) {
						FilterActivity.selectedTextMapping = new HashMap<String, ArrayList<String>>();
					}
					
					ArrayList<String> arrayList = FilterActivity.selectedTextMapping.get(String.valueOf(selectedItemID));
					if(arrayList == null) {
						arrayList = new ArrayList<String>();
						FilterActivity.selectedTextMapping.put(String.valueOf(selectedItemID), arrayList);
					}
					
					if(!arrayList.contains(fi.name)) {
						arrayList.add(fi.name);
					}
					
					Log.e(LOG_TAG, "##### addSelectionText; selectedTextMapping: " + FilterActivity.selectedTextMapping);
					
					// Also add the root parent label
					addParentSelectionText(fi);
					
					if(fi.varType != null && (fi.varType == 90102 || fi.varType == 102)) {
						// Promotions (of place query)
						copyFilterRootSelectionToCampingsListFilterStatus(fi); 
					}
				}
			}

			// When fi has a grandparent, the parent's name is stored under the grandparent's ID,
			// and the recursion continues upward. Example: region to country to root stores the
			// region under the country ID and the country under the root ID, then stops at the
			// root, which has no grandparent.
			private void addParentSelectionText(FilterItem fi) {
				if(fi.parentFilterItem != null && fi.parentFilterItem.parentFilterItem != null) {
					ArrayList<String> arrayList = FilterActivity.selectedTextMapping.get(String.valueOf(fi.parentFilterItem.parentFilterItem.ID));
					
					if(arrayList == null || arrayList.contains(fi.name)) {
						addSelectionText(fi.parentFilterItem);
						
					} else {
						addSelectionText(fi.parentFilterItem);
					}
				}
			}

			// Does nothing while selectedAndItems is null. Otherwise every row whose ID differs
			// from fi's is unchecked, written as false in the AND map and has its text removed.
			private void uncheckOtherRadioItems(FilterItem fi) {
				// Uncheck all other RADIO options
				if (adapter != null && FilterActivity.selectedAndItems != null) {

					for (int i = 0; i < adapter.getCount(); i++) {
						FilterItem f = adapter.getItem(i);

						if (f.ID == fi.ID) {
							continue;

						} else {
							f.checked = false;
							
							FilterActivity.selectedAndItems.put(String.valueOf(f.ID), false);
							removeSelectionText(f);
						}
					}
				}
			}

			private boolean isRadioItem(FilterItem fi) {
				return fi.parentFilterItem != null
						&& fi.parentFilterItem.varType == 1001;
			}

			// Items shown as checkable options: varType 1, 101, 102 or 90102, or the select-all
			// varID.
			private boolean isSelectableItem(FilterItem fi) {
				return fi.varType == 1
						|| fi.varType == 101
						|| fi.varType == 102
						|| fi.varType == 90102 
						|| fi.varID == 10000000;
			}

			// Navigation items are varType 6 or at least 1000, excluding select-all. This test
			// runs first in onItemClick, so varType 90102, which also satisfies ">= 1000", is
			// handled as navigation.
			private boolean isButtonItem(FilterItem fi) {
				return fi.varID != 10000000
						&& (fi.varType == 6 || fi.varType >= 1000); // the select all regions item is no button
			}
		};
	}
	
	public static final boolean isCountry(FilterItem fi) {
		return fi.collectionID != null && fi.collectionID == VARTYPE_COUNTRY;
	}
	
	public static final boolean isRegionItem(FilterItem fi) {
		return fi.collectionID != null && fi.collectionID == VARTYPE_REGION;
	}
	
	/**
	 * Cached prefix for the country subtitle, loaded on first use.
	 */
	protected String textRegionsIn;
	
	/**
	 * setTopLayoutForFilterLevel used to show the selected filter
	 * in the header (LinearLayout) 
	 * 
	 * @param fi
	 */
	private void setTopLayoutForFilterLevel(FilterItem fi) {
		
		// The header views belong to the activity and are looked up lazily on the first call.
		if(subtitle_textview == null) {
			subtitle_textview = (TextView)getActivity().findViewById(R.id.filterTitle);
		}
		
		if(saved_filters_layout == null) {
			saved_filters_layout = (LinearLayout) getActivity().findViewById(R.id.saved_filters_layout);
		}
		
		if(linearlayout_subtitle == null) {
			linearlayout_subtitle = (LinearLayout) getActivity().findViewById(R.id.linearlayout_subtitle);
		}
		
		Log.e(LOG_TAG, "currentFilterLevel: " + currentFilterLevel);
		
		// At the root the subtitle, results and cancel are shown and OK is hidden. Deeper levels
		// reverse this and also hide the saved-filters list, which only its toggle opens.
		if(currentFilterLevel == FILTER_ROOT) {
			linearlayout_subtitle.setVisibility(View.VISIBLE);
			subtitle_textview.setText(getString(R.string.filter_title));
			
			getActivity().findViewById(R.id.action_results).setVisibility(View.VISIBLE);
			getActivity().findViewById(R.id.action_ok).setVisibility(View.GONE);
			getActivity().findViewById(R.id.button_text_cancel).setVisibility(View.VISIBLE);
			
		} else if(currentFilterLevel > FILTER_ROOT) {
			saved_filters_layout.setVisibility(View.GONE);
			linearlayout_subtitle.setVisibility(View.GONE);
			
			getActivity().findViewById(R.id.action_results).setVisibility(View.GONE);
			getActivity().findViewById(R.id.action_ok).setVisibility(View.VISIBLE);
			getActivity().findViewById(R.id.button_text_cancel).setVisibility(View.GONE);
			
			// For a country item (varType 5000) whose textLabel is already set, the label is
			// rebuilt as the prefix, a space and the name. Example: prefix "Regions in" and name
			// "Alpha" give "Regions in Alpha". Any other item shows its plain name.
			if(fi != null && fi.varType == VARTYPE_COUNTRY && fi.textLabel != null) {
				
				if(subtitle_textview ==  null) {
					subtitle_textview = (TextView)getActivity().findViewById(R.id.filterTitle);
				}
				
				if(textRegionsIn == null) {
					textRegionsIn = getResources().getString(R.string.label_regionincountry);
				}
				
				fi.textLabel = new StringBuilder(textRegionsIn).append(" ").append(fi.name).toString();
				
				subtitle_textview.setText(fi.textLabel);
				
			} else {
				if(subtitle_textview == null) {
					subtitle_textview = (TextView)getActivity().findViewById(R.id.filterTitle);
				}
				
				subtitle_textview.setText(fi.name);
			}
		}		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Each key written here must match the key read in onCreateView.
		outState.putInt("FILTER_LEVEL", currentFilterLevel);
		outState.putInt("CURRENT_MAIN_SELECTION", FilterActivity.currentMainSelection);
		outState.putInt("CURRENT_SUB_VIEW", FilterActivity.currentSubView);
		outState.putSerializable("CURRENT_SELECTED_ITEMS_OR", FilterActivity.selectedOrItems);
		outState.putSerializable("CURRENT_SELECTED_ITEMS", FilterActivity.selectedAndItems);
		outState.putSerializable("CURRENT_SELECTED_TEXTS", FilterActivity.selectedTextMapping);
	}
	
	/**
	 * When allowBackPressed returns TRUE, the FILTER will be REMOVED!
	 * 
	 * @return TRUE - remove the FILTER 
	 * 			FALSE - KEEP the filter window VISIBLE
	 */
	@Override
	public boolean allowBackPressed() {
		
		boolean canRemoveFilter = false;	// Stay in the FILTER mode
		
		if(FilterActivity.inTwoPane) {
			showTopBarLayout();
		}
		
		// The level is lowered first, so a back press at the root leaves it at -1 and the filter
		// closes.
		currentFilterLevel--;
		
		Log.e(LOG_TAG, "allowBackPressed; currentFilterLevel: " + currentFilterLevel);
		
		if(currentFilterLevel < FILTER_ROOT) {
			
			canRemoveFilter = true;		// Leave FILTER
			
		} else if(currentFilterLevel == FILTER_ROOT) {
			
			// At the root, the header is reset and the root list reloaded with a null parent.
			// currentFilterItem must be set here, which a prior navigation click ensures.
			setTopLayoutForFilterLevel(currentFilterItem.parentFilterItem);

			getFilterData(FilterActivity.currentMainSelection, FILTER_ROOT, null);
			
			Log.e(LOG_TAG, "selectedTextMapping: " + FilterActivity.selectedTextMapping);
			
		} else {
			
			// Deeper levels step currentFilterItem up to its parent and reload that parent's
			// children. Example: back at level 2 goes to level 1 and lists the children of the
			// root item clicked first.
			currentFilterItem = currentFilterItem.parentFilterItem;
			setTopLayoutForFilterLevel(currentFilterItem);
			
			getFilterData(FilterActivity.currentMainSelection, currentFilterLevel, currentFilterItem);
			
			Log.e(LOG_TAG, "selectedTextMapping: " + FilterActivity.selectedTextMapping);
		}
		
		return canRemoveFilter;
	}

	/**
	 * Intentionally empty: this fragment has no menu of its own.
	 */
	@Override
	public void getMenu() {
	}

}
