package com.talsarel.BedAndBreakfast.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import com.talsarel.BedAndBreakfast.db.model.MpwQuery;
import com.talsarel.BedAndBreakfast.list.PoiListUtils;
import com.talsarel.BedAndBreakfast.ui.FilterActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBMFilterQueryTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    @After
    public void closeDatabase() {
        ContentDatabaseHelper.closeInstance();
    }

    /** The B&B ids that a query on POIs gives, in its order. */
    private String ids(String query) {
        StringBuilder sb = new StringBuilder();
        Cursor c = ContentDatabaseHelper.getInstance(activity).rawQuery(query, null);
        while (c.moveToNext()) sb.append(sb.length() > 0 ? " " : "").append(c.getInt(0));
        c.close();
        return sb.toString();
    }

    private String filtered() {
        MpwQuery filter = DBM.addFilterQuery(activity, false, false);
        assertTrue(filter.whereClauseUsed);
        String byFilter = ids("SELECT ID FROM POIs" + filter.query + " ORDER BY ID");
        // After a clause of the caller's own, the filter goes on with AND.
        assertEquals(byFilter, ids("SELECT ID FROM POIs WHERE ID > 0" + DBM.addFilterQuery(activity, true, false).query + " ORDER BY ID"));
        return byFilter;
    }

    /**
     * OR options (of one group) need one of them, AND options all; a radio option stored as unchosen
     * (false) does not count; a country with regions keeps the B&Bs of those regions, with "all
     * regions" or none the whole country.
     */
    @Test
    public void filterQueryCombinesOrAndRadioAndRegions() {
        FilterActivity.resetFilters();
        assertEquals("", DBM.addFilterQuery(activity, false, false).query.toString());

        FilterActivity.selectedOrItems.put("800", true); // wheelchair
        FilterActivity.selectedOrItems.put("802", true); // kids
        assertEquals("101 103 104 105 107 108", filtered());

        FilterActivity.selectedAndItems.put("20000", true); // walking
        FilterActivity.selectedAndItems.put("804", false); // an unchosen radio option
        assertEquals("101 103 105 107 108", filtered());

        FilterActivity.selectedCountryRegionMapping = new java.util.HashMap<String, ArrayList<String>>();
        FilterActivity.selectedCountryRegionMapping.put("Nederland", new ArrayList<String>(Arrays.asList("Gelderland", "Limburg")));
        assertEquals("103 105", filtered());
        FilterActivity.selectedCountryRegionMapping.put("Nederland", new ArrayList<String>(Arrays.asList("Alle regio's")));
        FilterActivity.selectedCountryRegionMapping.put("Frankrijk", new ArrayList<String>());
        assertEquals("101 103 105 107 108", filtered());
        FilterActivity.selectedAndItems.clear();
        FilterActivity.selectedOrItems.clear();
        FilterActivity.selectedCountryRegionMapping.remove("Nederland");
        assertEquals("107 108", filtered());
    }

    /** Price sort: cheapest first, B&Bs without a price last; distance sort: nearest to the device first. */
    @Test
    public void listSortOrdersByPriceOrDistance() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.39); // Saint-Brieuc
        here.setLongitude(-2.77);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        StringBuilder query = new StringBuilder("SELECT ID FROM POIs");
        PoiListUtils.sort = PoiListUtils.SORT_PRIJS;
        DBM.addQueryListSort(activity, query);
        assertEquals("104 102 101 106 105 108 103 107", ids(query.toString()));

        query = new StringBuilder("SELECT ID FROM POIs");
        PoiListUtils.sort = PoiListUtils.SORT_DISTANCE;
        DBM.addQueryListSort(activity, query);
        assertEquals("108 107 106 105 102 101 103 104", ids(query.toString()));
    }
}
