/*
 * Immutable latitude and longitude deltas that give a region's extent.
 */
package com.talsarel.framework.maps.model;

public class MPWSpan
{
	/**
	 * MPWBounds adds and subtracts these from the center, so each delta acts as a half-width.
	 */
	public final double deltaLatitude, deltaLongitude;

	public MPWSpan(double deltaLatitude, double deltaLongitude)
	{
		this.deltaLatitude = deltaLatitude;
		this.deltaLongitude = deltaLongitude;
	}

	@Override
	public String toString() {
		return "MPWSpan [deltaLatitude=" + deltaLatitude + ", deltaLongitude="
				+ deltaLongitude + "]";
	}

}
