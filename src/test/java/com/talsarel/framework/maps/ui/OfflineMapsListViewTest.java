package com.talsarel.framework.maps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.ui.AnwbList;
import com.talsarel.BedAndBreakfast.ui.OfflineMaps;
import com.talsarel.framework.utils.MpwFileUtils;
import com.talsarel.host.Host;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapsListViewTest {

    /**
     * Server down and no maps stored: the error. The server's maps are merged into mpw.db, keeping a
     * downloaded map's file; with the server down again they are listed from there, the downloaded
     * one marked; deleting it removes its file and makes the search screen set up its offline map
     * again.
     */
    @Test
    public void withoutTheServerTheStoredMapsAreListed() throws Exception {
        Host.startServer();
        Host.network(true, false);
        ReplacementServer.stop();
        OfflineMaps screen = (OfflineMaps) Host.fromMenu(R.id.offlineKaartenMenuButton);
        assertEquals(screen.getString(R.string.offlinemap_offline_error), shadowOf((AlertDialog) Host.dialog()).getMessage().toString());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        OfflineMapsListView view = (OfflineMapsListView) screen.findViewById(R.id.offlinemaps_listview);

        File belgie = new File(MpwFileUtils.getAppFilesDir(screen), "belgie.zip");
        new FileOutputStream(belgie).close();
        ReplacementServer.start();
        view.refresh();
        Host.settle();
        ReplacementServer.stop();
        view.refresh();
        Host.settle();
        ReplacementServer.start();
        ListView list = (ListView) screen.findViewById(R.id.offlinemapslist_listview);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("België", ((TextView) row.findViewById(R.id.offlinemapslist_item_name)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.offlinemapslist_item_image_delete).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.offlinemapslist_item_image_delete).getVisibility());

        row.performClick();
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(belgie.exists());
        assertTrue(AnwbList.initOfflineMap);
    }
}
