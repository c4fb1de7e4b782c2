package com.talsarel.pims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.talsarel.BedAndBreakfast.db.ContentDatabaseHelper;
import com.talsarel.BedAndBreakfast.model.Poi;
import com.talsarel.BedAndBreakfast.ui.AnwbDetail;
import com.talsarel.BedAndBreakfast.ui.AnwbList;
import com.talsarel.host.Host;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A B&B's detail screen starts a PIMS session with its API key; Services then fetches the item
     * features and stores them, and after a restart serves them from the store: "Fencing" B&B 101 is
     * valid from DateFrom to DateTo, within its radius, and not again within its repeat period once
     * shown; the "Camping van de dag" items come sorted by group and order and, without a place,
     * are never in range.
     */
    @Test
    public void featuresAreFetchedStoredAndValidByDateRepeatAndRadius() throws Exception {
        Host.startServer();
        Host.network(true, false);
        AnwbList.currentPoi = Poi.fromDatabase(ContentDatabaseHelper.getInstance(context), 101);
        Robolectric.buildActivity(AnwbDetail.class, new Intent(context, AnwbDetail.class)).setup();
        Host.settle();
        for (int i = 0; i < 200 && Services.getPOIsForFeature(context, "Fencing") == null; i++) {
            Thread.sleep(100);
        }
        assertTrue(new File(context.getFilesDir(), "pims").length() > 0);

        Services.stop(context);
        Location near = location(52.6687);
        assertEquals(Arrays.asList(101), ids(Services.getPOIsInRangeForFeatureValidNow(context, "Fencing", near)));
        assertEquals(Arrays.asList(), ids(Services.getPOIsInRangeForFeatureValidNow(context, "Fencing", location(52.6887))));
        assertEquals(Arrays.asList(), ids(Services.getPOIsInRangeForFeatureValidForDate(context, "Fencing", near, Date.from(Instant.parse("2013-12-31T12:00:00Z")))));
        assertEquals(Arrays.asList(), ids(Services.getPOIsInRangeForFeatureValidForDate(context, "Fencing", near, Date.from(Instant.parse("2031-01-01T12:00:00Z")))));
        Services.markFeatureForPOIAsShown(context, "Fencing", 101);
        assertEquals(Arrays.asList(), ids(Services.getPOIsInRangeForFeatureValidNow(context, "Fencing", near)));

        assertEquals(Arrays.asList(103, 106), ids(Services.getSortedPOIsForFeatureAndValidForDate(context, "Camping van de dag", new Date())));
        assertEquals(Arrays.asList(), ids(Services.getPOIsInRangeForFeatureValidNow(context, "Camping van de dag", near)));
    }

    /** A place on B&B 101's meridian (lon 4.6992) at the given latitude; 101 lies at 52.6637. */
    private static Location location(double latitude) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(4.6992);
        return location;
    }

    private static List<Integer> ids(List<HashMap<String, Object>> items) {
        List<Integer> ids = new ArrayList<Integer>();
        for (HashMap<String, Object> item : items) {
            ids.add(((Number) item.get("ItemId")).intValue());
        }
        return ids;
    }
}
