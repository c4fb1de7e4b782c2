package com.talsarel.BedAndBreakfast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.framework.db.MpwDatabaseHelper;
import com.talsarel.framework.maps.MapsWebService;
import com.talsarel.framework.maps.OfflineMap;
import com.talsarel.framework.maps.OfflineMapList;
import com.talsarel.framework.misc.DownloadTask;
import com.talsarel.framework.mpwmaps.ui.MpwMap;
import com.talsarel.framework.utils.MpwFileUtils;
import com.talsarel.host.Host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnwbListOfflineTest {

    private static void connection(AnwbList list, boolean mobile) {
        Host.network(false, mobile);
        list.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !mobile));
        Host.settle();
    }

    /**
     * Losing the connection on the map shows the offline-map picker (cancelled, the list comes
     * back; the map asks again); the downloaded map picked
     * there shows its country's B&Bs on the osmdroid map; with the connection back the map is online.
     */
    @Test
    public void offlinePicksDownloadedMapAndOnlineReturns() throws Exception {
        AnwbList list = SearchScreen.open(52.37, 4.89).get();
        OfflineMapList maps = MapsWebService.GetOfflineMapsInfo(list); // as OfflineMaps lists and downloads them
        maps.merge(MpwDatabaseHelper.getInstance(list));
        OfflineMap netherlands = maps.get(0);
        new DownloadTask(list, "", null, null, null).execute(netherlands.MapFile,
                new File(MpwFileUtils.getAppFilesDir(list), "nederland.zip").toString());
        Host.settle();
        list.findViewById(R.id.switchViewButton).performClick();
        Host.settle();
        MpwMap map = (MpwMap) list.findViewById(R.id.map_mpw);

        connection(list, false);
        assertEquals(MpwMap.OFFLINE, MpwMap.currentConnectionState);
        View picker = list.findViewById(R.id.offlinemap_selectionbox_layout);
        assertTrue(picker.getVisibility() == View.VISIBLE);
        picker.findViewById(R.id.cancelButton).performClick(); // cancelled: back to the list
        Host.settle();
        assertTrue(list.findViewById(R.id.listView).getVisibility() == View.VISIBLE);
        list.findViewById(R.id.switchViewButton).performClick();
        Host.settle();
        assertTrue(picker.getVisibility() == View.VISIBLE);
        ListView choices = (ListView) picker.findViewById(R.id.selection_list);
        assertEquals("Nederland", choices.getAdapter().getItem(0));
        assertFalse(choices.getAdapter().getView(1, null, choices).findViewById(android.R.id.text1).isEnabled()); // België: not downloaded
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        picker.findViewById(R.id.selectButton).performClick();
        Host.settle();
        assertFalse(picker.getVisibility() == View.VISIBLE);
        assertEquals("Nederland", map.getSelectedOfflineMap().MapName);
        assertTrue(map.mapOffline.getVisibility() == View.VISIBLE);
        assertEquals("Nederland", SearchScreen.text(list, R.id.filterBar));
        assertEquals("(4 B&B's)", SearchScreen.count(list));

        connection(list, true);
        assertEquals(MpwMap.ONLINE, MpwMap.currentConnectionState);
        assertTrue(map.onlineMapFragment.getView().getVisibility() == View.VISIBLE);
    }
}
