package com.talsarel.framework.iap.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talsarel.framework.R;
import com.talsarel.host.FrameworkViewsHost;
import com.talsarel.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ProductListViewTest {

    /**
     * The store opened on a fresh install fetches and lists the products visible in the store with
     * their price; once the guide is bought it shows as acquired and its part (offline map) drops out.
     * A row opens the product.
     */
    @Test
    public void listsAvailableThenAcquiredProducts() throws Exception {
        Host.startServer();
        Activity host = store();
        ListAdapter rows = ((ListView) host.findViewById(R.id.productlist_listview)).getAdapter();
        assertEquals(2, rows.getCount());
        View guide = rows.getView(0, null, null);
        assertEquals("B&B-gids", text(guide, R.id.productlist_item_name));
        assertEquals("4.99", text(guide, R.id.productlist_item_price));
        assertEquals("Offline kaart Nederland", text(rows.getView(1, null, null), R.id.productlist_item_name));

        ReplacementServer.markBought(10100);
        host = store();
        rows = ((ListView) host.findViewById(R.id.productlist_listview)).getAdapter();
        assertEquals(1, rows.getCount());
        guide = rows.getView(0, null, null);
        assertEquals("B&B-gids", text(guide, R.id.productlist_item_name));
        assertNull(guide.findViewById(R.id.productlist_item_price));
        assertNotNull(guide.findViewById(R.id.productlist_item_validity));

        guide.performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals("ProductDetailView", next.getStringExtra("view"));
        assertEquals(10100, next.getIntExtra("productId", 0));
    }

    private static Activity store() {
        Activity host = Robolectric.buildActivity(FrameworkViewsHost.class, FrameworkViewsHost.intent("ProductListView")).setup().get();
        Host.settle();
        return host;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
