/*
 * Plain data holder for a text tied to a global POI id, with a start and an end date.
 */
package com.talsarel.BedAndBreakfast.model;

import com.talsarel.framework.utils.MpwUtils;

import java.util.Date;

public class Action {

	public int id;
	public Date startDate;
	public Date endDate;
	public int globalPoiId;
	public String text;


	@Override
	public String toString() {
		return MpwUtils.objectToString(this);
	}  
}
