/*
 * Waits delayMillis on whatever thread runs it, then, if the activity is not finishing, shows on
 * the UI thread a dialog about background location use and records it as shown. Because it sleeps,
 * it must not be run on the UI thread.
 */
package com.talsarel.BedAndBreakfast.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.model.Settings;
import com.talsarel.framework.utils.MpwDialogs;

class LocationMessageDelayTask implements Runnable{
	
	private final int delayMillis;
	private final Activity activity;

	LocationMessageDelayTask(int delayMillis, Activity activity){
		this.delayMillis = delayMillis;
		this.activity = activity;
	}

	@Override
	public void run() {
		// Wait before showing the location message
		try {
			// An interrupted sleep is ignored, so the dialog may appear early, but it still
			// appears.
			Thread.sleep(this.delayMillis);
		} catch (Exception ex) {
		}
		// Skipped when the activity is closing.
		if (!activity.isFinishing()){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MpwDialogs.Choose(	activity, 
							R.string.Alert_backgroundLocationUsage_Message, 
							R.string.Alert_backgroundLocationUsage_Title,
							R.string.Alert_backgroundLocationUsage_Ok, 
							R.string.Alert_backgroundLocationUsage_Settings,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Log.e(AnwbList.LOG_TAG, "#### onClick; which: " + which);
									// The settings choice arrives as BUTTON_NEGATIVE and opens the
									// settings screen; the other button only closes the dialog.
									if(which == DialogInterface.BUTTON_NEGATIVE){
										activity.startActivity(new Intent(activity, AnwbInstellingen.class));
									}
								}
							});
					// Recorded as shown as soon as the dialog is requested, whatever the user then
					// picks.
					Settings.setShownLocationMessage(activity, true);
				}
			});
		}
	}
}
