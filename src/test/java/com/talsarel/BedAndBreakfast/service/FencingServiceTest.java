package com.talsarel.BedAndBreakfast.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.model.Settings;
import com.talsarel.BedAndBreakfast.ui.AnwbDetail;
import com.talsarel.BedAndBreakfast.ui.AnwbList;
import com.talsarel.host.Host;
import com.talsarel.pims.Services;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FencingServiceTest.ReceiversGetTheirOwnContext.class)
public class FencingServiceTest {

    /**
     * The search screen starts FencingService; a fix within the "Fencing" radius of B&B 101 while
     * the screen is visible reaches FencingReceiver's question, and Yes opens the B&B's detail; a
     * second fix there within the repeat period asks nothing.
     */
    @Test
    public void aHitWhileAScreenIsVisibleAsksToOpenTheBAndB() throws Exception {
        // As on Android, each activity gets its own context (see ReceiversGetTheirOwnContext).
        System.setProperty("robolectric.createActivityContexts", "true");
        Host.startServer();
        Host.network(true, false);
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Settings.setShownLocationMessage(app, true);
        AnwbList screen = Robolectric.buildActivity(AnwbList.class, new Intent(app, AnwbList.class)).setup().get();
        Host.settle();
        awaitFencingFeature(app);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FencingService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(FencingService.class, started).create();
        shadowOf(locations).simulateLocation(nearBAndB101());
        Host.settle();
        assertEquals(app.getString(R.string.notification_camping_around_message), shadowOf((AlertDialog) Host.dialog()).getMessage().toString());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertEquals(AnwbDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(101, detail.getIntExtra("id", 0));

        shadowOf(locations).simulateLocation(nearBAndB101());
        Host.settle();
        assertNull(Host.dialog());
    }

    /** 550 m north of B&B 101 (52.6637, 4.6992), inside its 2000 m radius. */
    static Location nearBAndB101() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.6687);
        location.setLongitude(4.6992);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Waits (real time, at most 20 s) for PIMS Services' first fetch, which its timer starts after a second. */
    static void awaitFencingFeature(Context context) throws InterruptedException {
        for (int i = 0; i < 200 && Services.getPOIsForFeature(context, "Fencing") == null; i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Host part: Android hands a receiver registered through an Activity that Activity (the outer
     * context of the activity's own context) in onReceive; Robolectric hands it the sender's context,
     * here the service's, on which a dialog has no window and startActivity needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ReceiversGetTheirOwnContext extends ShadowContextImpl {
        @Implementation
        protected void sendBroadcast(Intent intent) {
            for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
                if (wrapper.intentFilter.matchAction(intent.getAction())) {
                    Context own = ReflectionHelpers.callInstanceMethod(wrapper.context, "getOuterContext");
                    new Handler(Looper.getMainLooper()).post(() -> wrapper.broadcastReceiver.onReceive(own, intent));
                }
            }
        }
    }
}
