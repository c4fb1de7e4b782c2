package com.talsarel.pims;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.talsarel.BedAndBreakfast.db.ContentDatabaseHelper;
import com.talsarel.BedAndBreakfast.model.Poi;
import com.talsarel.BedAndBreakfast.ui.AnwbDetail;
import com.talsarel.BedAndBreakfast.ui.AnwbList;
import com.talsarel.host.Host;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class EventLoggerTest {

    /**
     * A B&B's detail screen (opened from the list) logs the start (AA, with the app's details), the
     * detail view and a location fix; the start makes the logger's next tick send them.
     * The pause (AB) of leaving the screen waits for the next start, and goes with it.
     */
    @Test
    public void eventsAreQueuedAndSentInBatches() throws Exception {
        Host.startServer();
        Host.network(true, false);
        Context context = RuntimeEnvironment.getApplication();
        AnwbList.currentPoi = Poi.fromDatabase(ContentDatabaseHelper.getInstance(context), 101);
        AnwbDetail.setCaller("List");
        ActivityController<AnwbDetail> screen = Robolectric.buildActivity(AnwbDetail.class, new Intent(context, AnwbDetail.class)).setup();
        Host.settle();
        Location fix = new Location(LocationManager.PASSIVE_PROVIDER);
        fix.setLatitude(52.37);
        fix.setLongitude(4.89);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Host.settle();

        Map<String, JSONObject> sent = new HashMap<String, JSONObject>();
        for (JSONObject event : awaitEvents(3)) {
            sent.put(event.getString("n"), event);
        }
        assertEquals("com.talsarel.BedAndBreakfast", sent.get("AA").getJSONObject("p").getString("an"));
        assertEquals(101, sent.get("poi.detail").getInt("i"));
        assertEquals("List", sent.get("poi.detail").getJSONObject("p").getString("source"));
        assertEquals(52.37, sent.get("UL").getDouble("la"), 1e-9);

        screen.pause().stop();
        screen.restart().resume();
        Host.settle();
        List<JSONObject> events = awaitEvents(5);
        assertEquals("AB", events.get(3).getString("n"));
        assertEquals("AA", events.get(4).getString("n"));
    }

    /** The events the event log received, once there are at least {@code count} (the logger ticks every 10 s). */
    private static List<JSONObject> awaitEvents(int count) throws Exception {
        for (int i = 0; i < 250 && ReplacementServer.loggedEvents().size() < count; i++) {
            Thread.sleep(100);
        }
        List<JSONObject> events = new java.util.ArrayList<JSONObject>();
        for (String event : ReplacementServer.loggedEvents()) {
            events.add(new JSONObject(event));
        }
        assertEquals(count, events.size());
        return events;
    }
}
