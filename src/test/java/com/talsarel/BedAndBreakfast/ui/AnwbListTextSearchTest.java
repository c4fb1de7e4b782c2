package com.talsarel.BedAndBreakfast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnwbListTextSearchTest {

    /**
     * With the keyboard up, the "Filters" label searches the list for the typed text (a name typed
     * without accents finds the name with them, text that matches nothing shows the no-results state and
     * no count, as does text of spaces alone); with the field empty it lists all B&Bs again.
     */
    @Test
    public void searchesListForTypedTextAndListsAllForEmptyField() {
        AnwbList list = SearchScreen.open(52.37, 4.89).get();
        View content = list.findViewById(android.R.id.content);
        content.setPadding(0, 0, 0, content.getHeight() / 2); // the soft keyboard takes the lower half
        Host.settle();

        SearchScreen.type(list, "cafe");
        list.findViewById(R.id.filter_label).performClick();
        Host.settle();
        assertEquals("105", SearchScreen.rows(list));
        assertEquals("(1 B&B's)", SearchScreen.count(list));
        assertEquals(null, org.robolectric.Shadows.shadowOf(list).getNextStartedActivity());

        SearchScreen.type(list, "qqq");
        list.findViewById(R.id.filter_label).performClick();
        Host.settle();
        assertEquals("", SearchScreen.rows(list));
        assertTrue(SearchScreen.visible(list, R.id.listview_no_results_found));
        assertEquals("", SearchScreen.count(list));

        SearchScreen.type(list, "  "); // only spaces: no search term, the no-results state
        list.findViewById(R.id.filter_label).performClick();
        Host.settle();
        assertEquals("", SearchScreen.rows(list));
        assertTrue(SearchScreen.visible(list, R.id.listview_no_results_found));

        SearchScreen.type(list, "");
        list.findViewById(R.id.filter_label).performClick();
        Host.settle();
        assertEquals("102 101 103 104 106 105 108 107", SearchScreen.rows(list));
        assertEquals("(8 B&B's)", SearchScreen.count(list));
    }
}
