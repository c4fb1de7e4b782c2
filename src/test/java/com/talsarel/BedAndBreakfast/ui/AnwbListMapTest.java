package com.talsarel.BedAndBreakfast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.talsarel.BedAndBreakfast.R;
import com.talsarel.framework.mpwmaps.ui.MpwMap;
import com.talsarel.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnwbListMapTest {

    /**
     * The map shows the B&Bs of the visible region; a marker tap opens the info panel, the panel
     * the detail screen; map/satellite toggles; the location button zooms to the device's location.
     */
    @Test
    public void mapShowsVisibleBandBsAndMarkerOpensPanelAndDetail() {
        AnwbList list = SearchScreen.open(52.37, 4.89).get();
        list.findViewById(R.id.switchViewButton).performClick();
        Host.settle();
        MpwMap map = (MpwMap) list.findViewById(R.id.map_mpw);
        assertTrue(SearchScreen.visible(list, R.id.map_mpw));
        assertFalse(SearchScreen.visible(list, R.id.layoutContentList));
        assertEquals("(8 B&B's)", SearchScreen.count(list));

        map.mapOnline.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(48.2, -3.2), 7)); // the user pans to Bretagne
        Host.settle();
        assertEquals("(2 B&B's)", SearchScreen.count(list));

        SearchScreen.type(list, "zeezicht");
        SearchScreen.pick(list, "Logies Zeezicht"); // the map centres on it
        View mapView = map.onlineMapFragment.getView();
        SearchScreen.tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f);
        View panel = list.findViewById(R.id.map_panel);
        assertTrue(panel.getVisibility() == View.VISIBLE);
        assertEquals("Logies Zeezicht", SearchScreen.text(panel, R.id.toptext));
        panel.performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(AnwbDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(102, AnwbList.currentPoi.id);
        SearchScreen.tap(mapView, 5, 5); // a tap beside the markers closes the panel
        assertFalse(panel.getVisibility() == View.VISIBLE);

        list.findViewById(R.id.button_map_sat).performClick();
        assertEquals(list.getString(R.string.map_button_change_tiles_terrain), SearchScreen.text(list, R.id.button_map_sat));
        list.findViewById(R.id.currentLocationButton).performClick();
        Host.settle();
        assertEquals(52.37, map.mapOnline.getCameraPosition().target.latitude, 1e-6);
        assertEquals(4.89, map.mapOnline.getCameraPosition().target.longitude, 1e-6);
    }
}
