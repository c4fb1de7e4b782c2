/*
 * Stand-in for Google Maps Android API v2 (play-services-maps): MapsInitializer. The stand-in map
 * needs no Play services, so initializing always succeeds.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

	private MapsInitializer() {
	}

	/**
	 * Returns 0, the value of ConnectionResult.SUCCESS.
	 */
	public static int initialize(Context context) {
		return 0;
	}

}
