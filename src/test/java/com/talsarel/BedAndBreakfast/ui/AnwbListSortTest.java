package com.talsarel.BedAndBreakfast.ui;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnwbListSortTest {

    private static void sortBy(AnwbList list, int row) {
        list.findViewById(R.id.sortButton).performClick();
        AlertDialog dialog = (AlertDialog) Host.dialog();
        dialog.getListView().performItemClick(null, row, row);
        Host.settle();
    }

    /** The sort button orders the list by price (B&Bs without a price last) and back by distance. */
    @Test
    public void sortsByPriceAndByDistance() {
        AnwbList list = SearchScreen.open(52.37, 4.89).get();

        sortBy(list, 1);
        assertEquals("104 102 101 106 105 108 103 107", SearchScreen.rows(list));
        assertEquals("(8 B&B's)", SearchScreen.count(list));

        sortBy(list, 0);
        assertEquals("102 101 103 104 106 105 108 107", SearchScreen.rows(list));
    }
}
