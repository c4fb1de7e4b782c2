package com.talsarel.BedAndBreakfast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.uiparts.ClearableEditText;
import com.talsarel.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AnwbListBackTest {

    /**
     * The clear-filters button lists all B&Bs again; the field's clear button empties it; back
     * closes the side menu, then the suggestions, then asks to quit.
     */
    @Test
    public void clearsFiltersAndFieldAndBackClosesMenuSuggestionsThenQuits() {
        ActivityController<AnwbList> screen = SearchScreen.open(52.37, 4.89);
        AnwbList list = screen.get();
        FilterActivity filter = SearchScreen.openFilters(screen);
        SearchScreen.tapFilter(filter, "Voorzieningen");
        SearchScreen.tapFilter(filter, "Rookvrij");
        filter.findViewById(R.id.action_results).performClick();
        Host.settle();
        SearchScreen.backFromFilters(screen);
        assertEquals("102 101 106 105 108", SearchScreen.rows(list));

        list.findViewById(R.id.clearFiltersButton).performClick();
        Host.settle();
        assertEquals("102 101 103 104 106 105 108 107", SearchScreen.rows(list));
        assertEquals(list.getString(R.string.search_filter_no_settings), SearchScreen.text(list, R.id.filterBar));

        SearchScreen.type(list, "bre");
        ClearableEditText field = (ClearableEditText) list.findViewById(R.id.searchBar);
        assertTrue(field.btn_clear.getVisibility() == android.view.View.VISIBLE);
        field.btn_clear.performClick();
        Host.settle();
        assertEquals("", field.edit_text.getText().toString());

        list.findViewById(R.id.button_home).performClick();
        assertTrue(list.findViewById(R.id.searchCampingsImage).isShown());
        list.onBackPressed();
        assertFalse(list.findViewById(R.id.searchCampingsImage).isShown());
        assertTrue(SearchScreen.visible(list, R.id.layoutAutosuggestList));
        list.onBackPressed();
        Host.settle();
        assertFalse(SearchScreen.visible(list, R.id.layoutAutosuggestList));
        assertEquals("(8 B&B's)", SearchScreen.count(list));
        list.onBackPressed();
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(list.isFinishing());
    }
}
