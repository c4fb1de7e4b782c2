/*
 * Binds FilterItem rows for the filter screen, setting up a shared row layout in one of several
 * ways. Parentless items, and the five IDs listed, become arrow rows with a summary. Items with
 * varType 5000 show a region summary, items with varType 102 show a checkbox, and other child
 * items are styled by their parent's varType. The summaries come from FilterActivity's static date
 * fields and its selectedTextMapping, keyed by the item ID as a string. Binding a selected region
 * also writes back into FilterActivity's maps, so getView has side effects. getView keeps its
 * working row, holder and item in instance fields and reuses one StringBuilder, so calls must not
 * overlap.
 */
package com.talsarel.BedAndBreakfast.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.adapter.viewHolder.FilterItemViewHolder;
import com.talsarel.BedAndBreakfast.model.filter.FilterItem;
import com.talsarel.BedAndBreakfast.ui.FilterActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Used to display the filter list and selected value for each filter item for display on the detailed filter activity.
 */
public class FilterObjectAdapter extends ArrayAdapter<FilterItem> {

	private static final String LOG_TAG = FilterObjectAdapter.class.toString();

	public static final String FILTER_STRING_PREFIX="label_filter_";
	public static final String FILTER_IMAGE_PREFIX="image_filter_";

	/**
	 * Shared by every summary in getView and cleared with setLength(0) before each use.
	 */
	private StringBuilder sb;

	/**
	 * The row currently being bound. createFilterItemViewHolder reads it, so getView must assign
	 * it before calling that method.
	 */
	private View v;

	/**
	 * The dates chosen on FilterActivity, copied from it on each bind of a type 2001 row to build
	 * the date summary.
	 */
	private static String startDateString;

	private static String endDateString;

	private FilterItemViewHolder viewHolder;
	private LayoutInflater vi;

	private FilterItem filterItem;
	private Context currentContext;

	/**
	 * These labels are loaded from resources the first time they are needed. The date labels are
	 * static, so all instances share them.
	 */
	private String label_select_all_provinces;
	private static String label_from;
	private static String label_untill;

	public FilterObjectAdapter(Context context, int textViewResourceId, ArrayList<FilterItem> objects) {
		super(context, textViewResourceId, objects);

		currentContext = context;
		if (sb == null) {
			sb = new StringBuilder();
		}

		vi = LayoutInflater.from(currentContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		filterItem = this.getItem(position);
		v = convertView;

		//first check to see if the view is null. if so, we have to inflate it.
		//to inflate it basically means to render, or show, the view
		if (v == null) {

			v = vi.inflate(R.layout.listing_row_filter, null);
			viewHolder = createFilterItemViewHolder();
			v.setTag(viewHolder);

		} else {
			// A recycled row carries the holder stored in its tag when it was first inflated.
			viewHolder = (FilterItemViewHolder) v.getTag();
		}

		if (filterItem != null) {

			// Arrow rows are parentless items whose varType is not 102, plus the listed IDs
			// whatever their parent. A parentless varType 5000 item matches here first, so the
			// 5000 branch below is reached only by items that have a parent.
			if ((filterItem.parentFilterItem==null && filterItem.varType.intValue()!=102) || filterItem.ID.intValue() == 10041 || filterItem.ID.intValue() == 10042 
					|| filterItem.ID.intValue() == 10071 || filterItem.ID.intValue() == 10072 
					|| filterItem.ID.intValue() == 10073) {

				viewHolder.arrow.setVisibility(View.VISIBLE);
				viewHolder.checkbox.setVisibility(View.GONE);

				// A non-empty textLabel takes precedence over name.
				if (filterItem.textLabel!=null && filterItem.textLabel.length() > 0) {
					viewHolder.toptext.setText(filterItem.textLabel);
				} else {
					viewHolder.toptext.setText(filterItem.name);
				}

				viewHolder.toptext.setVisibility(View.VISIBLE);

				// This is the date row, with four cases. Both dates give "S - E", only a start
				// gives the from-label then " S", and only an end gives the until-label then " E".
				// selectionText is replaced by that one string, or emptied when neither date is
				// set.
				if (filterItem.varType.intValue()==2001) {
					// These are read from FilterActivity on every bind, so a date changed there
					// shows on the next refresh.
					startDateString = FilterActivity.startDateString;
					endDateString = FilterActivity.endDateString;

					if (startDateString!=null && endDateString!=null) {
						if (sb == null) {
							sb = new StringBuilder();
						} else {
							sb.setLength(0);
						}

						sb.append(startDateString).append(" - ").append(endDateString);
						viewHolder.selectedtext.setText(sb.toString());
						viewHolder.selectedtext.setVisibility(View.VISIBLE);

						if (filterItem.selectionText==null) {
							filterItem.selectionText=new ArrayList<String>();
						} else {
							filterItem.selectionText.clear();
						}
						filterItem.selectionText.add(sb.toString());
					} else if (startDateString!=null) {
						if (sb == null) {
							sb = new StringBuilder();
						} else {
							sb.setLength(0);
						}
						if (label_from==null) {
							label_from=currentContext.getResources().getString(R.string.label_datefrom);
						}
						sb.append(label_from).append(" ").append(startDateString);
						viewHolder.selectedtext.setText(sb.toString());
						viewHolder.selectedtext.setVisibility(View.VISIBLE);

						if (filterItem.selectionText==null) {
							filterItem.selectionText=new ArrayList<String>();
						} else {
							filterItem.selectionText.clear();
						}
						filterItem.selectionText.add(sb.toString());
					} else if (endDateString!=null) {
						if (sb == null) {
							sb = new StringBuilder();
						} else {
							sb.setLength(0);
						}
						if (label_untill==null) {
							label_untill=currentContext.getResources().getString(R.string.labeldatto);
						}
						sb.append(label_untill).append(" ").append(endDateString);
						viewHolder.selectedtext.setText(sb.toString());
						viewHolder.selectedtext.setVisibility(View.VISIBLE);

						if (filterItem.selectionText==null) {
							filterItem.selectionText=new ArrayList<String>();
						} else {
							filterItem.selectionText.clear();
						}
						filterItem.selectionText.add(sb.toString());
					} else {
						viewHolder.selectedtext.setText(null);
						viewHolder.selectedtext.setVisibility(View.GONE);
						if (filterItem.selectionText==null) {
							filterItem.selectionText=new ArrayList<String>();
						} else {
							filterItem.selectionText.clear();
						}
					}
				} else if (FilterActivity.selectedTextMapping!=null) {

					// The summary joins the entries with ", ". For example, ["A", "B", "C"]
					// becomes "A, B, C", because counter i adds the separator only between entries
					// and never after the last one.
					ArrayList<String> selectedTextList=FilterActivity.selectedTextMapping.get(String.valueOf(filterItem.ID));
					if (selectedTextList!=null && selectedTextList.size() > 0) {
						if (sb == null) {
							sb = new StringBuilder();
						} else {
							sb.setLength(0);
						}

						int i=0;
						int size=selectedTextList.size();

						for (String text : selectedTextList) {
							sb.append(text);

							i++;
							if (i < size) {
								sb.append(", ");
							}
						}
						
						Log.e(LOG_TAG, "###### SET SELECTED: "+sb.toString());
						viewHolder.selectedtext.setText(sb.toString());
						viewHolder.selectedtext.setVisibility(View.VISIBLE);	
					} else {
						// A missing or empty list hides the summary line.
						viewHolder.selectedtext.setText("");
						viewHolder.selectedtext.setVisibility(View.GONE);	
					}
				} else {
					viewHolder.selectedtext.setText("");
					viewHolder.selectedtext.setVisibility(View.GONE);
				}
			} else if (filterItem.varType.intValue() == 5000) {
				
				Log.e(LOG_TAG, "####### COUNTRIES selectedTextMapping for filterItem: "+filterItem+":");
				if (FilterActivity.selectedTextMapping!=null) {
					Log.e(LOG_TAG, "####### ----> "+FilterActivity.selectedTextMapping.get(String.valueOf(filterItem.ID)));	
				}				
				
				viewHolder.arrow.setVisibility(View.VISIBLE);
				viewHolder.checkbox.setVisibility(View.GONE);
				// Unlike arrow rows, this row always shows name and ignores textLabel.
				viewHolder.toptext.setText(filterItem.name);
				viewHolder.toptext.setVisibility(View.VISIBLE);
				
				if (FilterActivity.selectedTextMapping!=null) {
					ArrayList<String> selectedTextList=FilterActivity.selectedTextMapping.get(String.valueOf(filterItem.ID));
					if (selectedTextList!=null && selectedTextList.size() > 0) {
						if (sb == null) {
							sb = new StringBuilder();
						} else {
							sb.setLength(0);
						}
						
						if (label_select_all_provinces==null) {
							label_select_all_provinces = currentContext.getResources().getString(R.string.label_allregions);
						}

						// When the list contains the all-regions label, only that label is shown
						// instead of the joined entries.
						if (!selectedTextList.contains(label_select_all_provinces)) {

							int i=0;
							int size=selectedTextList.size();

							for (String text : selectedTextList) {
								// An entry containing "_" is treated as a string resource name in
								// the app package. If no resource matches, getIdentifier returns 0
								// and getString throws Resources.NotFoundException.
								if (text.contains("_")) {
									sb.append(currentContext.getResources().getString(currentContext.getResources().getIdentifier(text, "string", currentContext.getPackageName())));
								} else {
									sb.append(text);
								}

								i++;
								if (i < size) {
									sb.append(", ");
								}
							}
							Log.e(LOG_TAG, "###### SET SELECTED: "+sb.toString());
							viewHolder.selectedtext.setText(sb.toString());
							viewHolder.selectedtext.setVisibility(View.VISIBLE);	
						} else {
							viewHolder.selectedtext.setText(label_select_all_provinces);	
							viewHolder.selectedtext.setVisibility(View.VISIBLE);	
						}
					} else {
						viewHolder.selectedtext.setText("");	
						viewHolder.selectedtext.setVisibility(View.GONE);	
					}
				} else {
					viewHolder.selectedtext.setText("");
					viewHolder.selectedtext.setVisibility(View.GONE);	
				}			
			} else if (filterItem.varType.intValue() == 102) {

				// A checkbox row mirrors filterItem.checked and never shows a summary.
				viewHolder.arrow.setVisibility(View.GONE);
				viewHolder.checkbox.setVisibility(View.VISIBLE);
				viewHolder.selectedtext.setVisibility(View.GONE);

				if(filterItem.checked) {
					viewHolder.checkbox.setChecked(true);
				} else {
					viewHolder.checkbox.setChecked(false);
				}

				viewHolder.toptext.setText(filterItem.name);
				viewHolder.toptext.setVisibility(View.VISIBLE);
			} else {

				// Every earlier branch has caught the parentless items, so parentFilterItem is
				// non-null here. A parent varType outside the listed cases matches no case, and
				// the recycled row keeps its previous texts and visibility.
				switch (filterItem.parentFilterItem.varType) {
				case 1000:
				case 1001:
				case 1002:
					viewHolder.arrow.setVisibility(View.GONE);
					viewHolder.checkbox.setVisibility(View.VISIBLE);
					viewHolder.selectedtext.setVisibility(View.GONE);
					
					if(filterItem.checked) {
						viewHolder.checkbox.setChecked(true);
					} else {
						viewHolder.checkbox.setChecked(false);
					}
					viewHolder.toptext.setText(filterItem.name);
					viewHolder.toptext.setVisibility(View.VISIBLE);
					break;
				case 5000:
					viewHolder.arrow.setVisibility(View.GONE);
					viewHolder.checkbox.setVisibility(View.VISIBLE);
					viewHolder.selectedtext.setVisibility(View.GONE);
					
					// The parent's name selects a region list. An empty list means all regions of
					// that country are chosen, a list containing this item's name means this
					// region is chosen, and a missing list means neither.
					boolean allRegionsSelected=false;
					boolean itemSelectedInMapping=false;
					
					if (FilterActivity.selectedCountryRegionMapping!=null && FilterActivity.selectedCountryRegionMapping.size() > 0) {
						ArrayList<String> regionList=FilterActivity.selectedCountryRegionMapping.get(filterItem.parentFilterItem.name);
						
						if (regionList!=null) {
							if (regionList.size() == 0) {
								allRegionsSelected=true;
							} else if (regionList.contains(filterItem.name)) {
								itemSelectedInMapping=true;
							}	
						}						
					}
					
					Log.e(LOG_TAG, "### allRegionsSelected: "+allRegionsSelected+", itemSelectedInMapping: "+itemSelectedInMapping+", filterItem.checked: "+filterItem.checked);
					
					// Any of the three conditions marks the item as checked, which changes the
					// model as well as the view. Unless all regions are chosen, the region is also
					// recorded in the mapping.
					if(filterItem.checked || allRegionsSelected || itemSelectedInMapping) {
						filterItem.checked=true;
						viewHolder.checkbox.setChecked(true);
						
						if (!allRegionsSelected) {
							addToCountryRegionSelectionIfNecessary();
						}
					} else {
						viewHolder.checkbox.setChecked(false);
					}
					viewHolder.toptext.setText(filterItem.name);
					viewHolder.toptext.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
		return v;
	}
	
	/**
	 * Does nothing unless the country-region map already holds an entry and the parent has a name.
	 * For a new country key, it stores a one-region list and records the selection text. For an
	 * existing list, it appends the region if absent without touching the selection text.
	 */
	private void addToCountryRegionSelectionIfNecessary() {		
		if (FilterActivity.selectedCountryRegionMapping!=null && FilterActivity.selectedCountryRegionMapping.size() > 0 && filterItem.parentFilterItem!=null && filterItem.parentFilterItem.name!=null) {
			ArrayList<String> regionList=FilterActivity.selectedCountryRegionMapping.get(filterItem.parentFilterItem.name);
			
			if (regionList==null) {
				regionList=new ArrayList<String>();
				regionList.add(filterItem.name);
				FilterActivity.selectedCountryRegionMapping.put(filterItem.parentFilterItem.name, regionList);
				
				addSelectionText(filterItem);
			} else if (!regionList.contains(filterItem.name)) {
				regionList.add(filterItem.name);
			}			
		}		
	}

	private FilterItemViewHolder createFilterItemViewHolder() {
		viewHolder = new FilterItemViewHolder();

		viewHolder.toptext = (TextView) v.findViewById(R.id.toptext);

		viewHolder.selectedtext = (TextView) v.findViewById(R.id.selectedtext);

		viewHolder.arrow = (ImageView) v.findViewById(R.id.arrow);

		viewHolder.checkbox = (CheckedTextView) v.findViewById(R.id.checkbox);

		return viewHolder;
	}

	/**
	 * Adds fi.name to the list stored under its parent's ID, creating the map or list if needed
	 * and skipping duplicates, then moves up the tree. Both callers pass an item whose parent is
	 * non-null.
	 */
	private void addSelectionText(FilterItem fi) {
		if (fi!=null) {
			if (FilterActivity.selectedTextMapping==null) {
				FilterActivity.selectedTextMapping=new HashMap<String, ArrayList<String>>();
			}
			
			ArrayList<String> selectedTextList=FilterActivity.selectedTextMapping.get(String.valueOf(fi.parentFilterItem.ID));
			if (selectedTextList==null) {
				selectedTextList=new ArrayList<String>();
				FilterActivity.selectedTextMapping.put(String.valueOf(fi.parentFilterItem.ID),selectedTextList);
			}

			if (!selectedTextList.contains(fi.name)) {
				selectedTextList.add(fi.name);	
			}

			Log.e(LOG_TAG, "##### addSelectionText; selectedTextMapping: "+FilterActivity.selectedTextMapping);
			
			addParentSelectionText(fi);
		}
	}

	/**
	 * Recurses only while a grandparent exists. For region R under country C under root T, R is
	 * filed under C's ID, then C is filed under T's ID, and the walk stops because T has no
	 * parent.
	 */
	private void addParentSelectionText(FilterItem fi) {
		if (fi.parentFilterItem!=null && fi.parentFilterItem.parentFilterItem!=null) {
			ArrayList<String> selectedTextList2=FilterActivity.selectedTextMapping.get(String.valueOf(fi.parentFilterItem.parentFilterItem.ID));
			if (selectedTextList2!=null && !selectedTextList2.contains(fi.name)) {				
				addSelectionText(fi.parentFilterItem);
			} else {
				addSelectionText(fi.parentFilterItem);
			}
		}
	}
}
