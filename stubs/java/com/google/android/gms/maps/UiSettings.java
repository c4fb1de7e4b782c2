/*
 * Stand-in for Google Maps Android API v2 (play-services-maps): UiSettings. The stand-in map draws
 * no controls and takes no gestures, so the settings change nothing.
 */
package com.google.android.gms.maps;

public final class UiSettings {

	UiSettings() {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setRotateGesturesEnabled(boolean enabled) {
	}

	public void setCompassEnabled(boolean enabled) {
	}

	public void setTiltGesturesEnabled(boolean enabled) {
	}

	public void setZoomGesturesEnabled(boolean enabled) {
	}

}
