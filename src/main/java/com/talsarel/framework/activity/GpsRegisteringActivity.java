package com.talsarel.framework.activity;

import android.app.Activity;

import com.talsarel.framework.maps.LocationHelper;

/**
 * Use this activity as a base class e.g. for the map activity because it keeps track of the background state in order
 * to return to backgrounded activity and (re)fire the loading of GPS.
 * 
 */
public class GpsRegisteringActivity extends Activity {

	/**
	 * Static, so the flag is shared by every instance. A leave hint from one of them marks the
	 * next resume of any of them as a return.
	 */
	private static boolean inBackground = false;

	private boolean gpsListenerRemoved = false;

	@Override
	protected void onResume() {
		// The GPS listener is registered again after every pause that removed it.
		if (gpsListenerRemoved) {
			gpsListenerRemoved = false;
			LocationHelper.registerGpsListener(this);
		}
		if (inBackground) {
			inBackground = false;
			onReturnFromBackground();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		LocationHelper.removeGpsStatusListener(this);
		gpsListenerRemoved = true;
		super.onPause();
	}

	/**
	 * Open override for user action when returning from the background.
	 */
	public void onReturnFromBackground() {
	}

	/**
	 * Just forward to superclass and indicate that the activity has been sent to the background.
	 */
	@Override
	public void onUserLeaveHint() {
		inBackground = true;
		super.onUserLeaveHint();
	}

}
