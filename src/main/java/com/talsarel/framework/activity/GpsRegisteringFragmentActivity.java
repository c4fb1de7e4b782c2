package com.talsarel.framework.activity;

import android.support.v4.app.FragmentActivity;

import com.talsarel.framework.maps.LocationHelper;

/**
 * Use this activity as a base class e.g. for the map fragment activity because it keeps track of the background state
 * in order to return to map and start the loading of GPS again.
 * 
 */
public class GpsRegisteringFragmentActivity extends FragmentActivity {

	/**
	 * Static, so the flag is shared by every instance of this class.
	 */
	private static boolean inBackground = false;

	private boolean gpsListenerRemoved = false;

	@Override
	protected void onResume() {
		// The GPS listener is registered again after every pause that removed it; the hook runs
		// only after a leave hint.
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

	/**
	 * Just forward to superclass and indicate that the activity has been sent to the background.
	 */
	@Override
	public void onUserLeaveHint() {
		inBackground = true;
		super.onUserLeaveHint();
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
		// empty
	}

}
