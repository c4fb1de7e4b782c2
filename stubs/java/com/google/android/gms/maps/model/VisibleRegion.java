/*
 * Stand-in for Google Maps Android API v2 (play-services-maps): VisibleRegion, the box of the map
 * that the stand-in GoogleMap's view shows.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {

	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}

}
