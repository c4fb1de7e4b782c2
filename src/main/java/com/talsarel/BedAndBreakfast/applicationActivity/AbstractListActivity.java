package com.talsarel.BedAndBreakfast.applicationActivity;

import android.app.ListActivity;
import android.content.Intent;

import com.talsarel.BedAndBreakfast.service.FencingService;
import com.talsarel.pims.PIMS;

public class AbstractListActivity extends ListActivity {

    /**
     * Static and private, so it is shared by all list activities but kept apart from the flags of
     * the other base classes.
     */
    private static boolean inBackground = false;

    @Override
    protected void onResume() {
        super.onResume();

        // Only a resume after onUserLeaveHint takes this path, and the hook runs before PIMS and
        // fencing restart.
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
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();

        // Set whatever the preference, so onReturnFromBackground always runs on the next resume.
        inBackground = true;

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
