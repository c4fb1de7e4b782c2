package com.talsarel.framework.account.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;

import com.talsarel.BedAndBreakfast.ui.ChangeEmailActivity;
import com.talsarel.BedAndBreakfast.ui.ForgotPasswordActivity;
import com.talsarel.framework.R;
import com.talsarel.framework.account.User;
import com.talsarel.framework.db.MpwDatabaseHelper;
import com.talsarel.framework.iap.ProductList;
import com.talsarel.framework.settings.MpwSettings;
import com.talsarel.host.FrameworkViewsHost;
import com.talsarel.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class LoginViewTest {

    private SQLiteDatabase db;
    private Activity host;

    @Before
    public void setUp() {
        Host.startServer();
        // mpw.db is a static singleton: each test starts from its own User row.
        db = MpwDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        db.execSQL("DELETE FROM User");
        db.execSQL("DELETE FROM Product");
    }

    /** Wrong password, then no server, then the right one: the stored user ends logged in, the products read. */
    @Test
    public void loginRefusesBadCredentialsAndFailureThenLogsIn() {
        start();
        click(R.id.login_registered);
        type(R.id.login_email, "anna.devries@mail.example");
        type(R.id.login_password, "Tulp2013!");
        click(R.id.login_submit);
        assertEquals(host.getString(R.string.account_invalid_credentials_error), error(R.id.login_email));

        type(R.id.login_password, "Tulp2014!");
        ReplacementServer.stop();
        try {
            click(R.id.login_submit);
        } finally {
            ReplacementServer.start();
        }
        assertEquals(host.getString(R.string.account_login_error), error(R.id.login_email));
        assertFalse(User.fromDatabase(1, db) != null && User.fromDatabase(1, db).LoggedIn);

        click(R.id.login_submit);
        User user = User.fromDatabase(1, db);
        assertTrue(user.LoggedIn);
        assertEquals("anna.devries@mail.example", user.Email);
        assertEquals(View.VISIBLE, host.findViewById(R.id.login_logout).getVisibility());
        assertEquals(3, ProductList.fromDatabase(db, ProductList.Show.ALL, false, false, false).size());
    }

    /** Registering a known address is refused; a new one makes the account and logs it in. */
    @Test
    public void registerRefusesExistingAccountThenRegisters() {
        start();
        type(R.id.login_email, "anna.devries@mail.example");
        type(R.id.login_password, "geheim1");
        type(R.id.login_password_repeat, "geheim1");
        click(R.id.login_submit);
        assertEquals(host.getString(R.string.account_email_exists_error), error(R.id.login_email));

        type(R.id.login_email, "nieuw@mail.example");
        click(R.id.login_newsletter_checkbox);
        click(R.id.login_submit);
        assertEquals("geheim1", ReplacementServer.users().get("nieuw@mail.example"));
        assertTrue(ReplacementServer.newsletterSignUps().contains("nieuw@mail.example"));
        User user = User.fromDatabase(1, db);
        assertTrue(user.LoggedIn && user.Newsletter);
        assertEquals("nieuw@mail.example", user.Email);
    }

    /** Logout asks first, then only clears the logged-in flag. */
    @Test
    public void logoutAfterConfirm() {
        storeUser("anna.devries@mail.example");
        start();
        assertEquals(View.GONE, host.findViewById(R.id.account_button_delete).getVisibility());
        click(R.id.login_logout);
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        User user = User.fromDatabase(1, db);
        assertFalse(user.LoggedIn);
        assertEquals("anna.devries@mail.example", user.Email);
        assertTrue(host.isFinishing());
    }

    /** In developer mode the account can be deleted on the server; the stored e-mail is cleared. */
    @Test
    public void deleteInDeveloperMode() {
        storeUser("pieter.jansen@mail.example");
        MpwSettings.accountTestFunctions = true;
        try {
            start();
        } finally {
            MpwSettings.accountTestFunctions = false;
        }
        click(R.id.account_button_delete);
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ReplacementServer.users().containsKey("pieter.jansen@mail.example"));
        User user = User.fromDatabase(1, db);
        assertFalse(user.LoggedIn);
        assertEquals("", user.Email);
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.isFinishing());
    }

    /** The forgot-password link (login mode) and the change-e-mail button (logged in) reach their screens. */
    @Test
    public void linksOpenForgotPasswordAndChangeEmail() {
        start();
        click(R.id.login_registered);
        click(R.id.account_button_forgot_password);
        assertEquals(ForgotPasswordActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        storeUser("anna.devries@mail.example");
        start();
        click(R.id.login_change_email);
        assertEquals(ChangeEmailActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    private void start() {
        host = Robolectric.buildActivity(FrameworkViewsHost.class, FrameworkViewsHost.intent("LoginView")).setup().get();
    }

    private void storeUser(String email) {
        User user = new User();
        user.Email = email;
        user.LoggedIn = true;
        user.save(db);
    }

    private void type(int id, String text) {
        ((EditText) host.findViewById(id)).setText(text);
    }

    private void click(int id) {
        host.findViewById(id).performClick();
        Host.settle();
    }

    private String error(int id) {
        CharSequence error = ((EditText) host.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
