package com.talsarel.BedAndBreakfast.applicationActivity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.service.FencingService;
import com.talsarel.BedAndBreakfast.utils.Utils;
import com.talsarel.pims.PIMS;

public class AbstractActionBarActivity extends ActionBarActivity {

    /**
     * Static, so every instance shares this flag. Leaving from one screen and resuming another
     * still counts as a return from background.
     */
    private static boolean inBackground = false;
    /**
     * Set in onCreate to the title view of this instance. It is null until onCreate has run, so
     * setTitle needs onCreate first.
     */
    private TextView mTitle;
    private BroadcastReceiver mFencingReciever;

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        mTitle.setText(title);
    }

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

        // Only a resume that follows onUserLeaveHint takes this path. Other resumes skip the
        // restart.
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

        // Registered again on every resume to match the unregister in onPause.
        mFencingReciever = Utils.registerFencingReceiver(this);

    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();

        // Set whatever the preference, so the next onResume always calls onReturnFromBackground.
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

    /**
     * Hook called once per return from background, before PIMS and the fencing service are
     * restarted.
     */
    public void onReturnFromBackground(){
        //override if needed
    }

    /**
     * Override if you need to change actionbar input!
     * Don't forget to also update the "mTitle" reference
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        // Needs a theme that provides an action bar, because getSupportActionBar returns null
        // otherwise.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setCustomView(R.layout.campings_actionbar_view);
        actionBar.setDisplayOptions(
                ActionBar.DISPLAY_USE_LOGO
                        | ActionBar.DISPLAY_SHOW_HOME
                        | ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setLogo(R.drawable.button_back);

        // Must come after setCustomView, because the title view lives inside the custom layout.
        mTitle = (TextView ) actionBar.getCustomView().findViewById(R.id.actionbar_title);
        mTitle.setText(getTitle().toString());

    }

    /**
     * This method can be overriden.
     * Default behaviour: call finish() on the current activity
     */
    public void onHomeClick(){
        finish();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()){
            case android.R.id.home:
                onHomeClick();
                handled = true;
                break;
            default:
                // All items other than home go to the superclass, which decides whether they count
                // as handled.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.campings_empty_actionbars_menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

}
