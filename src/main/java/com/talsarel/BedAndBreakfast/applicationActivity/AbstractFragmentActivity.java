package com.talsarel.BedAndBreakfast.applicationActivity;

import android.content.BroadcastReceiver;
import android.content.Intent;

import com.talsarel.BedAndBreakfast.service.FencingService;
import com.talsarel.BedAndBreakfast.utils.Utils;
import com.talsarel.framework.activity.GpsRegisteringPimsFragmentActivity;
import com.talsarel.pims.PIMS;

/**
 * PIMS & GPS handling - Make it single way to use the GPS & PIMS with the FragmentActivity
 */
public class AbstractFragmentActivity extends GpsRegisteringPimsFragmentActivity {

    private BroadcastReceiver mFencingReciever;

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is registered only while the
        // activity is resumed.
        Utils.unregisterFencingReceiver(this, mFencingReciever);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFencingReciever = Utils.registerFencingReceiver(this);
    }

    @Override
    public void onUserLeaveHint() {
        // Only stops the fencing service. Unlike the other base activities, this method keeps no
        // background flag and does not stop PIMS.
        super.onUserLeaveHint();

        // If user not allow the app to communicate in the background, he/she doesn't allow the fencing
        if (!PIMS.getAllowBackgoundCommunication(this)) {
            // Disable the fencing service
            Intent fencing = new Intent(this, FencingService.class);
            stopService(fencing);
        }
    }

    @Override
    public void onReturnFromBackground(){
        // Starts the service only when background communication is off, mirroring the stop in
        // onUserLeaveHint.
        super.onReturnFromBackground();
        // If user not allow the app to communicate in the background, he/she doesn't allow the fencing
        if (!PIMS.getAllowBackgoundCommunication(this)) {
            // Enable the fencing service
            Intent fencing = new Intent(this, FencingService.class);
            startService(fencing);
        }
    }
}
