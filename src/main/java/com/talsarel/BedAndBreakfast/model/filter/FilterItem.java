/*
 * Serializable node of the filter menu tree that FilterList builds from the content database. Each
 * item holds the row values it was read from, links to the parentFilterItem it was loaded under,
 * and caches its children in childList after the first load so the menu can be re-entered without
 * querying again.
 */
package com.talsarel.BedAndBreakfast.model.filter;

import java.io.Serializable;
import java.util.ArrayList;

public class FilterItem  implements Serializable{

	/**
	 * Fixed version ID so serialized items stay readable while the class keeps a compatible shape.
	 */
	private static final long serialVersionUID = -8367849059923662258L;

	public static final int SELECT_OPEN_START_FILTER_ITEM_ID = 11000;
	
	public static final int SELECT_OPEN_END_FILTER_ITEM_ID = 12000;
	
	/**
	 * Added to a country item's ID to form the ID of its "all regions" row, and used as that row's
	 * varID.
	 */
	public static final int SELECT_ALL_FILTER_ITEM_ID = 10000000;
	
	/**
	 * Negative offset mixed into the computed varID and ID of region rows.
	 */
	public static final int REGION_ID = -1000;
	
	public Integer collectionID;
	
	/**
	 * Equals POIVariableID
	 */
	public Integer varID;
	
	public Integer itemOrder;
	
	/**
	 * POIVariableID
	 */
	public Integer ID;
	
	/**
	 * Name
	 */
	public String name;
	
	/**
	 * varType
	 */
	public Integer varType;
	
	/**
	 * minValue
	 */
	public Integer minValue;
	
	/**
	 * maxValue
	 */
	public Integer maxValue;
	
	/**
	 * Selection state set by the UI; never read from the database.
	 */
	public boolean checked;
	
	/**
	 * child items, kept after they were loaded once
	 */
	public ArrayList<FilterItem> childList;
	
	public ArrayList<String> selectionText;
	
	public String textLabel;
	
	public String countryCode;
	
	public FilterItem parentFilterItem;
	
	public String startDate;
	
	public String endDate;
	
	public FilterItem(){
	}
	
	@Override
	public String toString() {
		return "FilterItem [collectionID=" + collectionID + ", varID="
				+ varID + ", itemOrder=" + itemOrder + ", ID=" + ID + ", name="
				+ name + ", varType=" + varType + ", minValue=" + minValue
				+ ", maxValue=" + maxValue + ", checked=" + checked
				+ ", childList=" + childList + ", selectionText="
				+ selectionText + ", textLabel=" + textLabel + ", countryCode="
				+ countryCode + ", startDate=" + startDate + ", endDate="
				+ endDate + "]";
	}
}
