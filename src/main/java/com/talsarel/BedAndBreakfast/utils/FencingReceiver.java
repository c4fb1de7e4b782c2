/*
 * Shows a yes/no dialog when a fencing broadcast arrives and, on yes, opens the detail screen for
 * the id carried in the broadcast. The shared Utils._messageShowing flag keeps a second dialog
 * from stacking; the click listener clears it after handling the click.
 */
package com.talsarel.BedAndBreakfast.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.ui.AnwbDetail;
import com.talsarel.framework.utils.MpwDialogs;

class FencingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		if (Utils._messageShowing == false) {
			Utils._messageShowing = true;

			MpwDialogs.YesNo(context, R.string.notification_camping_around_message, R.string.notification_camping_around_title, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						Intent detailIntent = new Intent(context, AnwbDetail.class);
						// A broadcast without an "id" extra passes 0 to the detail screen.
						detailIntent.putExtra("id", intent.getIntExtra("id", 0));
						context.startActivity(detailIntent);
					}
					Utils._messageShowing = false;
				}
			});
			
		}
	}
}
