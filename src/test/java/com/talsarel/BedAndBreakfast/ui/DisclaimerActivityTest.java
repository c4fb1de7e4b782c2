package com.talsarel.BedAndBreakfast.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DisclaimerActivityTest {

    /** The menu's disclaimer shows its title and text. */
    @Test
    public void theDisclaimerIsShown() {
        Host.network(false, false);
        DisclaimerActivity screen = (DisclaimerActivity) Host.fromMenu(R.id.disclaimerMenuButton);
        assertEquals(screen.getString(R.string.disclaimer_title), screen.getTitle().toString());
        assertEquals(screen.getString(R.string.disclaimer_text), ((TextView) screen.findViewById(R.id.disclaimer_text)).getText().toString());
    }
}
