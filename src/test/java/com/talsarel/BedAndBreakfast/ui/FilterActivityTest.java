package com.talsarel.BedAndBreakfast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.db.DBM;
import com.talsarel.BedAndBreakfast.model.filter.FilterState;
import com.talsarel.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {

    private static EditText field(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static String saved(FilterActivity filter) {
        ListView list = (ListView) filter.findViewById(R.id.saved_filter_list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            sb.append(i > 0 ? "|" : "").append(((FilterState) list.getAdapter().getItem(i)).name);
        }
        return sb.toString();
    }

    private static void tapSaved(FilterActivity filter, int row, int button) {
        ListView list = (ListView) filter.findViewById(R.id.saved_filter_list);
        list.getAdapter().getView(row, null, list).findViewById(button).performClick();
        Host.settle();
    }

    /**
     * Options picked in the filter tree (OR within "Voorzieningen", AND within "Activiteiten")
     * narrow list and map; reset clears them; a named filter is saved, loaded and removed; back
     * leaves the filter screen without filters.
     */
    @Test
    public void filtersNarrowListAndMapAndAreSavedLoadedAndRemoved() {
        ActivityController<AnwbList> screen = SearchScreen.open(52.37, 4.89);
        AnwbList list = screen.get();

        FilterActivity filter = SearchScreen.openFilters(screen);
        assertEquals("Land en regio|Activiteiten|Voorzieningen", SearchScreen.filterRows(filter));
        assertFalse(filter.findViewById(R.id.buttonFilterOpslaan).isEnabled());
        SearchScreen.tapFilter(filter, "Voorzieningen");
        SearchScreen.tapFilter(filter, "Rolstoeltoegankelijk");
        SearchScreen.tapFilter(filter, "Kindvriendelijk");
        assertEquals("Rolstoeltoegankelijk[x]|Kindvriendelijk[x]|Rookvrij", SearchScreen.filterRows(filter));
        filter.findViewById(R.id.action_ok).performClick(); // up to the root
        Host.settle();
        filter.findViewById(R.id.action_results).performClick();
        Host.settle();
        assertTrue(filter.isFinishing());
        SearchScreen.backFromFilters(screen);
        assertEquals("101 103 104 105 108 107", SearchScreen.rows(list)); // wheelchair OR kids
        assertEquals("(6 B&B's)", SearchScreen.count(list));
        assertEquals("Rolstoeltoegankelijk, Kindvriendelijk", SearchScreen.text(list, R.id.filterBar));
        list.findViewById(R.id.switchViewButton).performClick();
        Host.settle();
        assertEquals("(6 B&B's)", SearchScreen.count(list));
        list.findViewById(R.id.switchViewButton).performClick();
        Host.settle();

        filter = SearchScreen.openFilters(screen);
        filter.findViewById(R.id.buttonResetHuidigeFilters).performClick();
        Host.settle();
        assertFalse(FilterActivity.hasSelectedFilters());
        SearchScreen.tapFilter(filter, "Activiteiten");
        assertEquals("Wandelroutes in de buurt|Fietsroutes in de buurt", SearchScreen.filterRows(filter));
        SearchScreen.tapFilter(filter, "Wandelroutes in de buurt");
        SearchScreen.tapFilter(filter, "Fietsroutes in de buurt");
        filter.findViewById(R.id.action_ok).performClick();
        Host.settle();
        filter.findViewById(R.id.buttonFilterOpslaan).performClick();
        field(Host.dialog().getWindow().getDecorView()).setText("Wandelen en fietsen");
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        Host.answer(DialogInterface.BUTTON_POSITIVE); // "saved"
        filter.findViewById(R.id.buttonResetHuidigeFilters).performClick();
        Host.settle();
        filter.findViewById(R.id.buttonOpenOpgeslagenFilters).performClick();
        Host.settle();
        assertEquals("Laatst gebruikte filter|Wandelen en fietsen", saved(filter));
        tapSaved(filter, 1, R.id.row_pressable_layout);
        assertFalse(filter.findViewById(R.id.saved_filters_layout).getVisibility() == View.VISIBLE);
        filter.findViewById(R.id.action_results).performClick();
        Host.settle();
        SearchScreen.backFromFilters(screen);
        assertEquals("101 103 108", SearchScreen.rows(list)); // walking AND cycling
        assertEquals("Wandelroutes in de buurt, Fietsroutes in de buurt", SearchScreen.text(list, R.id.filterBar));

        filter = SearchScreen.openFilters(screen);
        filter.findViewById(R.id.buttonOpenOpgeslagenFilters).performClick();
        Host.settle();
        tapSaved(filter, 1, R.id.clearFiltersButton);
        assertEquals("Laatst gebruikte filter", saved(filter));
        assertEquals(1, DBM.getFilterStateList(filter).size());
        filter.onBackPressed(); // leaves the filter screen without filters
        Host.settle();
        assertTrue(filter.isFinishing());
        SearchScreen.backFromFilters(screen);
        assertEquals("102 101 103 104 106 105 108 107", SearchScreen.rows(list));
        assertEquals(list.getString(R.string.search_filter_no_settings), SearchScreen.text(list, R.id.filterBar));
    }
}
