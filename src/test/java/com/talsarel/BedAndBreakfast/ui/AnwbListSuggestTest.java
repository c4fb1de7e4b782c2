package com.talsarel.BedAndBreakfast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnwbListSuggestTest {

    /** Typing shows matching regions, cities and B&Bs from the database; back hides them again. */
    @Test
    public void suggestsRegionsCitiesAndBandBsWhileTyping() {
        AnwbList list = SearchScreen.open(52.37, 4.89).get();

        SearchScreen.type(list, "ge");
        assertTrue(SearchScreen.visible(list, R.id.layoutAutosuggestList));
        assertFalse(SearchScreen.visible(list, R.id.layoutContentList));
        assertEquals("[Regio's]|Gelderland|[Plaatsen]|Bergen|Brugge|Zoek B&B's rond ge|[B&B's]|Geen resultaten",
                SearchScreen.suggestions(list));

        SearchScreen.type(list, "hof");
        assertEquals("[Regio's]|Geen resultaten|[Plaatsen]|Geen resultaten|Zoek B&B's rond hof|[B&B's]"
                + "|Café-Château Lüdenhof|Gastenkamers Het Begijnhof", SearchScreen.suggestions(list));

        list.onBackPressed();
        Host.settle();
        assertFalse(SearchScreen.visible(list, R.id.layoutAutosuggestList));
        assertTrue(SearchScreen.visible(list, R.id.layoutContentList));
        assertEquals("(8 B&B's)", SearchScreen.count(list));
    }
}
