package com.talsarel.BedAndBreakfast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.talsarel.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AnwbListLeaveAppTest {

    /**
     * The search screen opened from the start is left (home) and returned to: it resumes and its GPS
     * status listener is registered again, and removed when it pauses; a pause without leaving
     * registers it again on resume too.
     */
    @Test
    public void searchScreenResumesAfterLeavingTheApp() {
        Host.startServer();
        Host.network(false, true);
        Intent next = shadowOf(AnwbSplashTest.launch()).getNextStartedActivity();
        ActivityController<AnwbList> screen = Robolectric.buildActivity(AnwbList.class, next).setup();
        Host.settle();
        LocationManager lm = (LocationManager) screen.get().getSystemService(Context.LOCATION_SERVICE);

        screen.userLeaving().pause().stop();
        screen.restart().start().resume();
        Host.settle();
        assertEquals(1, shadowOf(lm).getGpsStatusListeners().size());
        screen.pause();
        assertTrue(shadowOf(lm).getGpsStatusListeners().isEmpty());
        screen.resume(); // e.g. the screen was turned off and on
        assertEquals(1, shadowOf(lm).getGpsStatusListeners().size());
    }
}
