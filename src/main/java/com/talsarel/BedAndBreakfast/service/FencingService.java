package com.talsarel.BedAndBreakfast.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.ui.AnwbDetail;
import com.talsarel.BedAndBreakfast.utils.Utils;
import com.talsarel.pims.Services;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Watches the device location and checks the PIMS "Fencing" feature on every fix. A B&B in range is
 * broadcast to the visible screen, or shown as a notification when no screen is visible.
 */
public class FencingService extends Service implements LocationListener {

	public static final String ACTION_SHOW_FENCING_POI = "com.talsarel.BedAndBreakfast.ACTION_SHOW_FENCING_POI";

	private static final String FENCING_FEATURE = "Fencing";
	private static final long MIN_TIME_MILLIS = 30000;
	private static final float MIN_DISTANCE_METERS = 100;

	private LocationManager mLocManager;

	@Override
	public void onCreate() {
		super.onCreate();

		mLocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		Location lastKnown = null;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (mLocManager.isProviderEnabled(provider)) {
				mLocManager.requestLocationUpdates(provider, MIN_TIME_MILLIS, MIN_DISTANCE_METERS, this);
				if (lastKnown == null) {
					lastKnown = mLocManager.getLastKnownLocation(provider);
				}
			}
		}

		// Check the last known location at once, without waiting for a new fix
		if (lastKnown != null) {
			onLocationChanged(lastKnown);
		}
	}

	@Override
	public void onDestroy() {
		mLocManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onLocationChanged(Location location) {
		ArrayList<HashMap<String, Object>> pois = Services.getPOIsInRangeForFeatureValidNow(this, FENCING_FEATURE, location);

		for (HashMap<String, Object> poi : pois) {
			Object itemId = poi.get("ItemId");
			if (!(itemId instanceof Number)) {
				continue;
			}
			int poiId = ((Number) itemId).intValue();

			Services.markFeatureForPOIAsShown(this, FENCING_FEATURE, poiId);

			if (Utils.getIsActivityVisible()) {
				// The visible screen's FencingReceiver asks whether to open the detail
				sendBroadcast(new Intent(ACTION_SHOW_FENCING_POI).putExtra("id", poiId));
			} else {
				showNotification(poiId);
			}
		}
	}

	private void showNotification(int poiId) {
		Intent detailIntent = new Intent(this, AnwbDetail.class);
		detailIntent.putExtra("id", poiId);
		// The POI id as request code keeps one PendingIntent, with its own extra, per POI
		PendingIntent pendingIntent = PendingIntent.getActivity(this, poiId, detailIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.notification_camping_around_title))
				.setContentText(getString(R.string.notification_camping_around_message))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(poiId, builder.build());
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
