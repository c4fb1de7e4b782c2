package com.talsarel.BedAndBreakfast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.talsarel.framework.R;
import com.talsarel.framework.account.User;
import com.talsarel.framework.db.MpwDatabaseHelper;
import com.talsarel.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

    /** Reached from the change-e-mail screen: an unknown address is refused, a known one gets its reset. */
    @Test
    public void resetsThePasswordOfAKnownAddress() {
        Host.startServer();
        User user = new User();
        user.Email = "anna.devries@mail.example";
        user.LoggedIn = true;
        user.save(MpwDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()));
        ChangeEmailActivity changeEmail = Robolectric.buildActivity(ChangeEmailActivity.class).setup().get();
        changeEmail.findViewById(R.id.account_change_email_forgot_password).performClick();
        Activity activity = Host.follow(changeEmail);
        assertTrue(activity instanceof ForgotPasswordActivity);

        submit(activity, "onbekend@mail.example");
        assertEquals(activity.getString(R.string.account_forgot_password_unknown_email), message());
        Host.answer(DialogInterface.BUTTON_POSITIVE);

        submit(activity, "anna.devries@mail.example");
        assertEquals(activity.getString(R.string.account_forgot_password_success), message());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    private static void submit(Activity activity, String email) {
        ((EditText) activity.findViewById(R.id.forgot_password_email)).setText(email);
        activity.findViewById(R.id.forgot_password_submit).performClick();
        Host.settle();
    }

    private static String message() {
        return shadowOf((AlertDialog) Host.dialog()).getMessage().toString();
    }
}
