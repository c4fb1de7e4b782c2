package com.talsarel.BedAndBreakfast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.framework.account.User;
import com.talsarel.framework.db.MpwDatabaseHelper;
import com.talsarel.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterNewsLetterTest {

    /**
     * The menu's newsletter screen shows the stored user's address locked; "change" unlocks it; an
     * address already signed up gets the server's error and is not stored, an empty or malformed one
     * is refused, a new one is signed up and stored as the user.
     */
    @Test
    public void anAddressIsCheckedSignedUpAndStored() {
        Host.startServer();
        Host.network(true, false);
        User stored = new User();
        stored.UserId = 1;
        stored.Email = "anna.devries@mail.example";
        stored.save(MpwDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()));

        RegisterNewsLetter screen = (RegisterNewsLetter) Host.fromMenu(R.id.newsLetterMenuButton);
        EditText email = (EditText) screen.findViewById(R.id.edittext_email);
        Button button = (Button) screen.findViewById(R.id.button_email);
        assertEquals("anna.devries@mail.example", email.getText().toString());
        assertFalse(email.isEnabled());
        button.performClick();
        assertTrue(email.isEnabled());

        assertEquals(screen.getString(R.string.registernewsletter_warning_errorServerMessage), send(button));
        email.setText("");
        assertEquals(screen.getString(R.string.registernewsletter_dialog_email_empty_message), send(button));
        email.setText("kees.bakker@mail");
        assertEquals(screen.getString(R.string.registernewsletter_dialog_email_not_valid_message), send(button));
        email.setText("kees.bakker@mail.example");
        assertEquals(screen.getString(R.string.registernewsletter_warning_successMessage), send(button));

        assertTrue(ReplacementServer.newsletterSignUps().contains("kees.bakker@mail.example"));
        User user = User.fromDatabase(1, MpwDatabaseHelper.getInstance(screen));
        assertEquals("kees.bakker@mail.example", user.Email);
        assertTrue(user.Newsletter);
        assertFalse(email.isEnabled());

        button.performClick();
        email.setText("anna.devries@mail.example");
        assertEquals(screen.getString(R.string.registernewsletter_warning_errorServerMessage), send(button));
        assertEquals("kees.bakker@mail.example", User.fromDatabase(1, MpwDatabaseHelper.getInstance(screen)).Email);
    }

    /** Taps the button and returns the message the user then sees, closing it. */
    private static String send(Button button) {
        button.performClick();
        Host.settle();
        String message = shadowOf((AlertDialog) Host.dialog()).getMessage().toString();
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        return message;
    }
}
