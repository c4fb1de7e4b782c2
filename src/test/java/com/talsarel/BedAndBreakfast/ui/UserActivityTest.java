package com.talsarel.BedAndBreakfast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.talsarel.framework.R;
import com.talsarel.framework.account.User;
import com.talsarel.framework.db.MpwDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

    /** Save stores name, e-mail and newsletter in mpw.db's User 1 and closes with RESULT_OK. */
    @Test
    public void saveStoresTheUser() {
        UserActivity activity = Robolectric.buildActivity(UserActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.user_name)).setText("Anna de Vries");
        ((EditText) activity.findViewById(R.id.user_email)).setText("anna.devries@mail.example");
        activity.findViewById(R.id.user_newsletter_checkbox).performClick();
        activity.findViewById(R.id.user_save_button).performClick();

        User user = User.fromDatabase(1, MpwDatabaseHelper.getInstance(activity));
        assertEquals("Anna de Vries", user.Name);
        assertEquals("anna.devries@mail.example", user.Email);
        assertTrue(user.Newsletter);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
