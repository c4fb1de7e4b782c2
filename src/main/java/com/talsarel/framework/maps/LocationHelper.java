package com.talsarel.framework.maps;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.talsarel.framework.maps.model.SerializableLocation;
import com.talsarel.framework.misc.MpwEventListener;

import java.util.List;

/**
 * Device location for the framework and the app. An instance tracks the location (through a
 * GPSListener) from its construction on; the shared instance lives in locationHelper.
 */
public class LocationHelper {

	/** Shared tracking instance; callers create it when it is still null. */
	public static LocationHelper locationHelper;

	/** Listener registered by registerGpsListener, null while none is registered. */
	private static GPSListener gpsStatusListener;

	private final GPSListener tracker;

	/**
	 * Starts location updates (GPS, or network when GPS is off). May be called on any thread.
	 */
	public LocationHelper(Context context) {
		tracker = new GPSListener(context.getApplicationContext());
	}

	/**
	 * The last-known location of the GPS provider, else of the network provider, else of the
	 * passive provider; null when none is known.
	 */
	public static SerializableLocation getCurrentLocation2(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = lm.getAllProviders();
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
			if (providers.contains(provider)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null) {
					return new SerializableLocation(l);
				}
			}
		}
		return null;
	}

	/**
	 * The location last delivered to the shared tracking instance; while it has none (or there is
	 * no shared instance) the same as getCurrentLocation2, so null when no location is known.
	 */
	public static SerializableLocation getCurrentLocation(Context context) {
		if (locationHelper != null && locationHelper.tracker.getLastLocation() != null) {
			return new SerializableLocation(locationHelper.tracker.getLastLocation());
		}
		return getCurrentLocation2(context);
	}

	/**
	 * Distance in whole metres from getCurrentLocation, or Integer.MAX_VALUE when no location is
	 * known.
	 */
	public static int getPoiDistanceFromCurrentLocation(double lat, double lon, Context context) {
		SerializableLocation current = getCurrentLocation(context);
		if (current == null) {
			return Integer.MAX_VALUE;
		}
		float[] results = new float[1];
		Location.distanceBetween(current.latitude, current.longitude, lat, lon, results);
		return Math.round(results[0]);
	}

	/**
	 * Registers a GPS status listener (which also requests location updates); does nothing while
	 * one is registered.
	 */
	@SuppressWarnings("deprecation")
	public static void registerGpsListener(Context context) {
		if (gpsStatusListener == null) {
			gpsStatusListener = new GPSListener(context.getApplicationContext());
			((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).addGpsStatusListener(gpsStatusListener);
		}
	}

	/**
	 * Removes the listener of registerGpsListener and its location updates; does nothing when none
	 * is registered.
	 */
	@SuppressWarnings("deprecation")
	public static void removeGpsStatusListener(Context context) {
		if (gpsStatusListener != null) {
			((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeGpsStatusListener(gpsStatusListener);
			gpsStatusListener.removeUpdates();
			gpsStatusListener = null;
		}
	}

	/**
	 * Geocodes the text on a new thread and calls listener.onEvent on that thread with an
	 * android.location.Location, or with null when nothing is found or the lookup fails.
	 */
	public static void getLocationForCity(final String city, final Activity activity, final MpwEventListener listener) {
		final Context context = activity.getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				Location result = null;
				try {
					List<Address> addresses = new Geocoder(context).getFromLocationName(city, 1);
					if (addresses != null && !addresses.isEmpty()) {
						result = new Location("geocoder");
						result.setLatitude(addresses.get(0).getLatitude());
						result.setLongitude(addresses.get(0).getLongitude());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				listener.onEvent(result);
			}
		}).start();
	}
}
