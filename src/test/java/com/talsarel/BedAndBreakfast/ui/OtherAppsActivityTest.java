package com.talsarel.BedAndBreakfast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtherAppsActivityTest {

    /** The menu's other apps lists the server's Android apps with title and image; a row opens its store page. */
    @Test
    public void theServersAppsAreListedAndOpenTheStore() {
        Host.startServer();
        Host.network(true, false);
        OtherAppsActivity screen = (OtherAppsActivity) Host.fromMenu(R.id.otherAppsMenuButton);
        ListView list = (ListView) screen.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        Host.settle();
        assertEquals("Fietsroutes", ((TextView) row.findViewById(R.id.other_apps_item_name)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.other_apps_item_image)).getDrawable());

        row.performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.talsarel.fietsroutes", store.getDataString());
    }
}
