/*
 * A serializable snapshot of one saved filter: its name, creation time, remove flag, the selected
 * items and country/region mappings, and a date range kept both as strings and as Date values.
 * Instances sort newest creation date first. Two instances are equal when their names match, so
 * list removal by equals works on the name. Cloning gives a shallow copy that shares every map
 * with the source.
 */
package com.talsarel.BedAndBreakfast.model.filter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FilterState implements Serializable, Comparable<FilterState>, Cloneable  {
	private static final long serialVersionUID = 8021567553607903013L;
	public String name;
	public Date creationDate;
	public boolean inRemoveState;
	
	public Map<String, Boolean> selectedAndItems;
	public Map<String, Boolean> selectedOrItems;
	public HashMap<Integer, Integer> varIdParentVarTyp;
	public Map<String, ArrayList<String>> selectedTextMapping;
	public HashMap<Integer, String> countryIdCodeMapping;
	public HashMap<String, ArrayList<String>> selectedCountryRegionMapping;

	public String startDateString;
	public String endDateString;
	public Date startDate, endDate;
	
	@Override
	public int compareTo(FilterState another) {
		// new (most recent) date first:
		if (this.creationDate.equals(another.creationDate)) {
			return 0;
		}
		return (this.creationDate.before(another.creationDate)) ? 1 : -1;
	}
	
	@Override
	public boolean equals(Object object2) {
		// Only an object whose class is exactly FilterState can be equal, and then only by name.
		// The other fields are ignored.
		return (object2.getClass() == FilterState.class) ? this.name.equals(((FilterState)object2).name) : false;
	}
	
	@Override
	public Object clone()  {
		// If super.clone() throws, this same instance is returned instead of a copy.
		Object object = this;
        try {
        	object = super.clone();
        } catch (CloneNotSupportedException cne) {
        	System.out.println("Cloning not allowed." );
        }
        return object;	
	}

	@Override
	public String toString() {
		return "FilterState [name=" + name + ", creationDate=" + creationDate
				+ ", inRemoveState=" + inRemoveState + ", selectedAndItems="
				+ selectedAndItems + ", selectedOrItems=" + selectedOrItems
				+ ", varIdParentVarTyp=" + varIdParentVarTyp
				+ ", selectedTextMapping=" + selectedTextMapping
				+ ", countryIdCodeMapping=" + countryIdCodeMapping
				+ ", selectedCountryRegionMapping="
				+ selectedCountryRegionMapping + ", startDateString="
				+ startDateString + ", endDateString=" + endDateString
				+ ", startDate=" + startDate + ", endDate=" + endDate + "]";
	}
	
	
}
