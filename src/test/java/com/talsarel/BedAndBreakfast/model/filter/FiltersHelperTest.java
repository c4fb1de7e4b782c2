package com.talsarel.BedAndBreakfast.model.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.db.DBM;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FiltersHelperTest {

    private static FilterState state(String name, String option) {
        FilterState state = new FilterState();
        state.name = name;
        state.selectedAndItems = new HashMap<String, Boolean>();
        state.selectedAndItems.put(option, true);
        return state;
    }

    private static String names(ArrayList<FilterState> states) {
        StringBuilder sb = new StringBuilder();
        for (FilterState s : states) sb.append(sb.length() > 0 ? "|" : "").append(s.name).append(s.selectedAndItems.keySet());
        return sb.toString();
    }

    /**
     * Saved filters are kept in a file: a name is saved once (overwriting replaces it), the last-used
     * filter comes back first, and a removed filter is gone from the file.
     */
    @Test
    public void savedFiltersRoundTripThroughTheFile() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        String lastUsed = activity.getString(R.string.filter_save_box_use_last_filter_1);

        assertTrue(FiltersHelper.addFilterState(activity, state("Fietsen", "20001")));
        assertFalse(FiltersHelper.addFilterState(activity, state("Fietsen", "800")));
        FiltersHelper.overwriteFilterStateByName(activity, "Fietsen", state("Fietsen", "802"));
        assertTrue(FiltersHelper.addFilterState(activity, state(lastUsed, "20000")));
        assertEquals(lastUsed + "[20000]|Fietsen[802]", names(DBM.getFilterStateList(activity)));

        FiltersHelper.removeFilterState(activity, state("Fietsen", "802"));
        assertEquals(lastUsed + "[20000]", names(DBM.getFilterStateList(activity)));
    }
}
