package com.talsarel.BedAndBreakfast.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.talsarel.BedAndBreakfast.model.Poi;
import com.talsarel.BedAndBreakfast.model.SearchResultItem;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBMSearchTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /** The suggestion rows: section titles in brackets, regions, cities and names as shown. */
    private String suggest(String typed) {
        StringBuilder sb = new StringBuilder();
        for (SearchResultItem i : DBM_16.searchByName(activity, typed, null, false)) {
            String shown = i.isTitle ? "[" + i.name + "]" : i.searchResultType == 1 ? i.region : i.searchResultType == 2 ? i.city : i.name;
            sb.append(sb.length() > 0 ? "|" : "").append(shown);
        }
        return sb.toString();
    }

    private String names(List<Poi> pois) {
        StringBuilder sb = new StringBuilder();
        for (Poi p : pois) sb.append(sb.length() > 0 ? "|" : "").append(p.name);
        return sb.toString();
    }

    /**
     * Suggestions match regions, cities and names whatever the accents or case typed, a city also when
     * its region matches; the list search finds a name with accents typed without them, or typed
     * without any of the vowels it varies; an empty field matches nothing.
     */
    @Test
    public void matchesRegionCityAndNameWithOrWithoutAccents() {
        assertEquals("[Regio's]|Bretagne|[Plaatsen]|Geen resultaten|[B&B's]|Geen resultaten", suggest("BRETAGNE"));
        assertEquals("[Regio's]|Geen resultaten|[Plaatsen]|Pléneuf-Val-André|[B&B's]|Geen resultaten", suggest("Pleneuf"));
        assertEquals("[Regio's]|Geen resultaten|[Plaatsen]|Pléneuf-Val-André|[B&B's]|Geen resultaten", suggest("Pléneuf"));
        assertEquals("[Regio's]|Geen resultaten|[Plaatsen]|Geen resultaten|[B&B's]|Café-Château Lüdenhof", suggest("chateau ludenhof"));
        assertEquals("[Regio's]|Geen resultaten|[Plaatsen]|Geen resultaten|[B&B's]|La Maison du Pêcheur", suggest("Pêcheur"));
        assertEquals("[Regio's]|Geen resultaten|[Plaatsen]|Geen resultaten|[B&B's]|Geen resultaten", suggest(""));

        assertEquals("Café-Château Lüdenhof", names(DBM.getPoisNameCityOnStringMatch(activity, "Cafe", DBM.SEARCH_BY_NAME)));
        assertEquals("Villa Les Mouettes", names(DBM.getPoisNameCityOnStringMatch(activity, " villa ", DBM.SEARCH_BY_NAME)));
        assertEquals("Logies Zeezicht", names(DBM.getPoisNameCityOnStringMatch(activity, "cht", DBM.SEARCH_BY_NAME)));
        assertEquals("[Regio's]|Bretagne|[Plaatsen]|Concarneau|Pléneuf-Val-André|[B&B's]|Geen resultaten", suggest("ne"));
        assertNull(DBM.getPoisNameCityOnStringMatch(activity, "  ", DBM.SEARCH_BY_NAME));
    }
}
