package com.talsarel.BedAndBreakfast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ChangeEmailActivityTest {

    /** A wrong password or a taken address is refused; then the new address lands on the server and in mpw.db. */
    @Test
    public void changesTheEmailOnTheServerAndStoresIt() {
        Host.startServer();
        User user = new User();
        user.Email = "anna.devries@mail.example";
        user.LoggedIn = true;
        user.save(MpwDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()));

        ChangeEmailActivity activity = Robolectric.buildActivity(ChangeEmailActivity.class).setup().get();
        assertEquals("anna.devries@mail.example",
                ((EditText) activity.findViewById(R.id.account_change_email_old_email)).getText().toString());
        ((EditText) activity.findViewById(R.id.account_change_email_new_email)).setText("anna@mail.example");
        submit(activity, "fout");
        assertEquals(activity.getString(R.string.account_change_email_credentials_error), message());
        Host.answer(DialogInterface.BUTTON_POSITIVE);

        ((EditText) activity.findViewById(R.id.account_change_email_new_email)).setText("pieter.jansen@mail.example");
        submit(activity, "Tulp2014!");
        assertEquals(activity.getString(R.string.account_change_email_error), message());
        Host.answer(DialogInterface.BUTTON_POSITIVE);

        ((EditText) activity.findViewById(R.id.account_change_email_new_email)).setText("anna@mail.example");
        submit(activity, "Tulp2014!");
        assertEquals(activity.getString(R.string.account_change_email_success_message), message());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals("anna@mail.example", User.fromDatabase(1, MpwDatabaseHelper.getInstance(activity)).Email);
        assertEquals("Tulp2014!", ReplacementServer.users().get("anna@mail.example"));
    }

    private static void submit(ChangeEmailActivity activity, String password) {
        ((EditText) activity.findViewById(R.id.account_change_email_password)).setText(password);
        activity.findViewById(R.id.account_change_email_submit).performClick();
        Host.settle();
    }

    private static String message() {
        return shadowOf((AlertDialog) Host.dialog()).getMessage().toString();
    }
}
