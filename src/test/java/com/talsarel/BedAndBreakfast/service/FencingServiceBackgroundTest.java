package com.talsarel.BedAndBreakfast.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.model.Settings;
import com.talsarel.BedAndBreakfast.ui.AnwbDetail;
import com.talsarel.BedAndBreakfast.ui.AnwbList;
import com.talsarel.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FencingServiceBackgroundTest {

    /** With no screen visible, a fix near B&B 101 gives a notification whose tap opens its detail. */
    @Test
    public void aHitWithNoScreenVisibleIsNotified() throws Exception {
        Host.startServer();
        Host.network(true, false);
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Settings.setShownLocationMessage(app, true);
        ActivityController<AnwbList> screen = Robolectric.buildActivity(AnwbList.class, new Intent(app, AnwbList.class)).setup();
        Host.settle();
        FencingServiceTest.awaitFencingFeature(app);
        Intent started = shadowOf(app).getNextStartedService();
        screen.pause();

        Robolectric.buildService(FencingService.class, started).create();
        shadowOf(locations).simulateLocation(FencingServiceTest.nearBAndB101());
        Host.settle();
        assertNull(Host.dialog());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
        assertEquals(app.getString(R.string.notification_camping_around_title), shadowOf(notification).getContentTitle().toString());
        Intent detail = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AnwbDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(101, detail.getIntExtra("id", 0));
    }
}
