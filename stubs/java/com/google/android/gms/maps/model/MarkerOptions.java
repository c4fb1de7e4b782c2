/*
 * Stand-in for Google Maps Android API v2 (play-services-maps): MarkerOptions.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	LatLng position;
	private BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

}
