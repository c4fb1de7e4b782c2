package com.talsarel.BedAndBreakfast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.db.ContentDatabaseHelper;
import com.talsarel.framework.mpwmaps.ui.MpwMap;
import com.talsarel.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnwbListPickTest {

    /** A picked region, city (also one with an apostrophe) or B&B narrows the list and the map to its B&Bs. */
    @Test
    public void pickedRegionCityOrBandBNarrowsListAndMap() {
        AnwbList list = SearchScreen.open(52.37, 4.89).get();

        SearchScreen.type(list, "brugge");
        SearchScreen.pick(list, "Brugge");
        assertEquals("106", SearchScreen.rows(list));
        assertEquals("(1 B&B's)", SearchScreen.count(list));

        SearchScreen.type(list, "bre");
        SearchScreen.pick(list, "Bretagne");
        assertFalse(SearchScreen.visible(list, R.id.layoutAutosuggestList));
        assertEquals("108 107", SearchScreen.rows(list));
        assertEquals("(2 B&B's)", SearchScreen.count(list));
        list.findViewById(R.id.switchViewButton).performClick();
        Host.settle();
        assertEquals("(2 B&B's)", SearchScreen.count(list));
        list.findViewById(R.id.switchViewButton).performClick();
        Host.settle();

        ContentDatabaseHelper.getInstance(list).execSQL("INSERT INTO POIs (ID, name, lat, lon, city, region, normalizedRegion, normalizedSearchString,"
                + " normalizedDestSearchString, country, countryCode) VALUES (109, ?, 43.92, 5.05, ?, ?, ?, ?, ?, 'Frankrijk', 'FR')", new Object[] {"Mas des Oliviers",
                "L'Isle-sur-la-Sorgue", "Provence-Alpes-Côte d'Azur", "provence-alpes-cote d'azur", "mas des oliviers", "l'isle-sur-la-sorgue"});
        SearchScreen.type(list, "sorgue"); // a city and a region with an apostrophe
        SearchScreen.pick(list, "L'Isle-sur-la-Sorgue");
        assertEquals("109", SearchScreen.rows(list));
        SearchScreen.type(list, "azur");
        SearchScreen.pick(list, "Provence-Alpes-Côte d'Azur");
        assertEquals("109", SearchScreen.rows(list));

        SearchScreen.type(list, "linde");
        SearchScreen.pick(list, "Boerderij De Linde");
        assertEquals("104", SearchScreen.rows(list));
        assertEquals("(1 B&B's)", SearchScreen.count(list));
        list.findViewById(R.id.switchViewButton).performClick();
        Host.settle();
        View mapView = ((MpwMap) list.findViewById(R.id.map_mpw)).onlineMapFragment.getView();
        SearchScreen.tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f); // the map is centred on it
        assertEquals("Boerderij De Linde", SearchScreen.text(list.findViewById(R.id.map_panel), R.id.toptext));
    }
}
