package com.talsarel.framework.activity;

import android.support.v4.app.FragmentActivity;

import com.talsarel.framework.maps.LocationHelper;
import com.talsarel.pims.PIMS;

/**
 * Use this activity as a base class e.g. for the map fragment activity because it keeps track of the background state
 * in order to return to map and start the loading of GPS again. Use this PIMS variant in order to manage PIMS
 * communication details in background.
 * 
 */
public class GpsRegisteringPimsFragmentActivity extends FragmentActivity {

	/**
	 * Static, so the flag is shared by every instance of this class.
	 */
	private static boolean inBackground = false;

	private boolean gpsListenerRemoved = false;

	@Override
	protected void onResume() {
		if (gpsListenerRemoved) {
			gpsListenerRemoved = false;
			LocationHelper.registerGpsListener(this);
		}
		if (inBackground) {
			inBackground = false;
			// PIMS is restarted here only when onUserLeaveHint has stopped it. Both steps depend
			// on the same background-communication setting.

			// only re-start if not allowed to communicate in background
			if (!PIMS.getAllowBackgoundCommunication(this))
				PIMS.startPims(this);
			onReturnFromBackground();
		}
		super.onResume();
	}

	/**
	 * Just forward to superclass and indicate that the activity has been sent to the background.
	 */
	@Override
	public void onUserLeaveHint() {
		// The stop below pairs with the restart in onResume. If the setting changes in between,
		// the two can get out of step.
		inBackground = true;
		super.onUserLeaveHint();

		// only stop if not allowed to communicate in background
		if (!PIMS.getAllowBackgoundCommunication(this))
			PIMS.stopPims(this);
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
