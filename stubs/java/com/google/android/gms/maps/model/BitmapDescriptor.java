/*
 * Stand-in for Google Maps Android API v2 (play-services-maps): BitmapDescriptor, naming the drawable
 * resource of a marker icon (the stand-in map draws no icons).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

}
