package com.talsarel.BedAndBreakfast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.host.Host;
import com.talsarel.host.HostGeocoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class AnwbListAroundTest {

    /** The B&Bs within 25 km of a typed (geocoded) place, then of a picked B&B (its "in de buurt" button). */
    @Test
    public void listsBandBsWithin25KmOfPlaceOrPickedBandB() {
        AnwbList list = SearchScreen.open(52.37, 4.89).get();
        HostGeocoder.place("maastricht", 50.85, 5.69);

        SearchScreen.type(list, "Maastricht");
        SearchScreen.pick(list, "Zoek B&B's rond maastricht");
        assertTrue(AnwbList.inAroundLocation);
        assertEquals("105", SearchScreen.rows(list)); // Valkenburg, 10 km
        assertEquals("(1 B&B's)", SearchScreen.count(list));

        SearchScreen.type(list, "duin");
        SearchScreen.pick(list, "De Duinhoeve");
        assertEquals("101", SearchScreen.rows(list));
        int rows = list.listView.getAdapter().getCount();
        View nearby = list.listView.getAdapter().getView(rows - 1, null, list.listView); // the "in de buurt" row under it
        nearby.findViewById(R.id.text).performClick(); // its button "Toon B&B's in de buurt"
        Host.settle();
        assertEquals("102 101", SearchScreen.rows(list)); // Egmond aan Zee is 6 km away
        assertEquals("(2 B&B's)", SearchScreen.count(list));
    }
}
