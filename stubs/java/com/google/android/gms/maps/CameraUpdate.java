/*
 * Stand-in for Google Maps Android API v2 (play-services-maps): CameraUpdate, made by
 * CameraUpdateFactory and applied by GoogleMap.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	/** New target, or null to keep the target. */
	final LatLng target;
	/** New zoom, or NaN to keep the zoom. */
	final float zoom;
	/** Bounds to fit, or null; width/height 0 means the map view's size. */
	final LatLngBounds bounds;
	final int width;
	final int height;
	final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.width = width;
		this.height = height;
		this.padding = padding;
	}

}
