/*
 * Stand-in for Google Maps Android API v2 (play-services-maps): CameraPosition, the camera of the
 * stand-in GoogleMap.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;
	public final float bearing;

	public CameraPosition(LatLng target, float zoom, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.bearing = bearing;
	}

}
