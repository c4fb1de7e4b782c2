package com.talsarel.BedAndBreakfast.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.talsarel.BedAndBreakfast.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnwbListTest {

    /** The screen lists every B&B, nearest first, with the count and each one's distance. */
    @Test
    public void listsAllNearestFirstWithCountAndDistance() {
        AnwbList list = SearchScreen.open(52.37, 4.89).get(); // Amsterdam

        assertEquals("(8 B&B's)", SearchScreen.count(list));
        assertEquals("102 101 103 104 106 105 108 107", SearchScreen.rows(list));
        View first = list.listView.getAdapter().getView(0, null, list.listView);
        assertEquals("Logies Zeezicht", SearchScreen.text(first, R.id.toptext));
        assertEquals("(33,0 km)", SearchScreen.text(first, R.id.distancetext));
    }
}
