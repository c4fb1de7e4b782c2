package com.talsarel.BedAndBreakfast.applicationActivity;

import android.content.Intent;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;
import com.talsarel.BedAndBreakfast.service.FencingService;
import com.talsarel.pims.PIMS;

public class AbstractSlidingActivity extends SlidingActivity {

    /**
     * Static, so all sliding activities share this flag, kept apart from the other base classes.
     */
    private static boolean inBackground = false;

    @Override
    protected void onResume() {

        // This check runs before super.onResume, the reverse of the other base activities.
        // onReturnFromBackground therefore runs before the superclass resume.
        if (inBackground) {
            inBackground = false;

            onReturnFromBackground();

            // If user not allow the app to communicate in the background, he/she doesn't allow the fencing
            if (!PIMS.getAllowBackgoundCommunication(this)) {
                //Restart the pims
                PIMS.startPims(this);

                // Restart the fencing service
                Intent fencing = new Intent(this, FencingService.class);
                startService(fencing);
            }
        }

        super.onResume();
    }

    @Override
    public void onUserLeaveHint() {

        // Set before calling super.onUserLeaveHint, the reverse order of the other base classes.
        inBackground = true;

        super.onUserLeaveHint();

        // If user not allow the app to communicate in the background, he/she doesn't allow the fencing
        if (!PIMS.getAllowBackgoundCommunication(this)) {
            //Disable the fencing when it goes in background
            PIMS.stopPims(this);
            // Disable the fencing service
            Intent fencing = new Intent(this, FencingService.class);
            stopService(fencing);
        }
    }

    public void onReturnFromBackground(){
        //override if needed
    }
}
