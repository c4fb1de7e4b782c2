/*
 * Names the filter kinds available for POIs, from NONE through PRICE.
 */
package com.talsarel.BedAndBreakfast.model.enumeration;

public enum POI_FILTER_TYPE{
	NONE,
	DISTANCE,
	ALPHABETICAL,
	STRING,
	PRICE
}
