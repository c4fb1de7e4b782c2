package com.talsarel.BedAndBreakfast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.framework.list.MPWListview;
import com.talsarel.framework.mpwmaps.ui.MpwMap;
import com.talsarel.framework.utils.MpwFileUtils;
import com.talsarel.host.Host;

import java.io.File;

import microsoft.mappoint.TileSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapsTest {

    /**
     * A map tapped in the menu's offline maps is downloaded into the app's files, and leaving asks
     * for a restart (result 99). Offline, the search screen's map then offers it in its picker (the
     * map not downloaded is disabled); picked, it narrows the search to its country and draws the
     * archive's tiles, and a B&B's detail screen shows it as its map, with its tiles.
     */
    @Test
    public void aDownloadedMapServesTheSearchAndDetailScreens() throws Exception {
        Host.startServer();
        Host.network(true, false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        OfflineMaps screen = (OfflineMaps) Host.fromMenu(R.id.offlineKaartenMenuButton);
        ListView maps = (ListView) screen.findViewById(R.id.offlinemapslist_listview);
        assertEquals(2, maps.getAdapter().getCount());
        View nederland = maps.getAdapter().getView(0, null, maps);
        assertEquals("Nederland", ((TextView) nederland.findViewById(R.id.offlinemapslist_item_name)).getText().toString());
        nederland.performClick();
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(MpwFileUtils.getAppFilesDir(screen), "nederland.zip").length() > 0);
        screen.onBackPressed();
        assertEquals(screen.getString(R.string.restart_app_message), shadowOf((AlertDialog) Host.dialog()).getMessage().toString());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(99, shadowOf(screen).getResultCode());

        Host.network(false, false);
        AnwbList search = Robolectric.buildActivity(AnwbList.class, new Intent(screen, AnwbList.class)).setup().get();
        Host.settle();
        search.findViewById(R.id.switchViewButton).performClick();
        Host.settle();
        ListView picker = (ListView) search.findViewById(R.id.selection_list);
        assertEquals(View.VISIBLE, search.findViewById(R.id.offlinemap_selectionbox_layout).getVisibility());
        assertTrue(picker.getAdapter().getView(0, null, picker).isEnabled());
        assertFalse(picker.getAdapter().getView(1, null, picker).isEnabled());
        picker.performItemClick(picker.getAdapter().getView(0, null, picker), 0, 0);
        search.findViewById(R.id.selectButton).performClick();
        Host.settle();
        assertEquals("Nederland", ((MpwMap) search.findViewById(R.id.map_mpw)).getSelectedOfflineMap().MapName);
        assertEquals("(4 " + search.getString(R.string.search_section_campings) + ")",
                ((TextView) search.findViewById(R.id.campingZoekenTitle)).getText().toString());
        assertTrue(centreTile(((MpwMap) search.findViewById(R.id.map_mpw)).mapOffline) != null);

        search.findViewById(R.id.switchViewButton).performClick();
        Host.settle();
        ListView list = find(search.getWindow().getDecorView(), MPWListview.class);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AnwbDetail detail = (AnwbDetail) Host.follow(search);
        MpwMap detailMap = find(detail.findViewById(R.id.map_detail), MpwMap.class);
        assertEquals("Nederland", detailMap.getSelectedOfflineMap().MapName);
        assertEquals(View.VISIBLE, detailMap.mapOffline.getVisibility());
        assertTrue(centreTile(detailMap.mapOffline) != null);
    }

    /** The tile under the map's centre as osmdroid's provider loads it from the archive (null after 10 s without). */
    private static Drawable centreTile(MapView map) throws InterruptedException {
        IGeoPoint centre = map.getMapCenter();
        Point pixel = TileSystem.LatLongToPixelXY(centre.getLatitude(), centre.getLongitude(), map.getZoomLevel(), null);
        Point xy = TileSystem.PixelXYToTileXY(pixel.x, pixel.y, null);
        MapTile tile = new MapTile(map.getZoomLevel(), xy.x, xy.y);
        Drawable drawn = map.getTileProvider().getMapTile(tile);
        for (int i = 0; drawn == null && i < 100; i++) {
            Thread.sleep(100);
            drawn = map.getTileProvider().getMapTile(tile);
        }
        return drawn;
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
