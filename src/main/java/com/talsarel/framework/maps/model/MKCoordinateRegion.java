/*
 * Pairs a center location with a span; MPWBounds expands this pair into corner coordinates.
 */
package com.talsarel.framework.maps.model;

public class MKCoordinateRegion {

	public MPWLocation center;
	public MPWSpan span;

	@Override
	public String toString() {
		return "MKCoordinateRegion [center=" + center + ", span=" + span + "]";
	}

}
