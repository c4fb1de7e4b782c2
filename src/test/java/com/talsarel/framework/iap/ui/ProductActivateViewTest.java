package com.talsarel.framework.iap.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;

import com.talsarel.framework.R;
import com.talsarel.framework.account.User;
import com.talsarel.framework.db.MpwDatabaseHelper;
import com.talsarel.framework.iap.Product;
import com.talsarel.framework.utils.MpwUtils;
import com.talsarel.host.FrameworkViewsHost;
import com.talsarel.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ProductActivateViewTest {

    /**
     * Logged out, the code asks for a login; logged in, an unknown code and a code used up on other
     * devices are refused, and a valid code unlocks its product in mpw.db.
     */
    @Test
    public void registersAnActivationCode() throws Exception {
        Host.startServer();
        Activity host = Robolectric.buildActivity(FrameworkViewsHost.class, FrameworkViewsHost.intent("ProductActivateView"))
                .setup().get();
        SQLiteDatabase db = MpwDatabaseHelper.getInstance(host);
        MpwUtils.UpdateUnlockedProducts(host);
        unlock(host, "BNB-TEST-0001");
        assertEquals("LoginView", shadowOf(host).getNextStartedActivity().getStringExtra("view"));

        User user = new User();
        user.Email = "anna.devries@mail.example";
        user.LoggedIn = true;
        user.save(db);
        unlock(host, "BNB-TEST-0001");
        assertEquals(host.getString(R.string.store_activate_invalid_code_error), message());
        Host.answer(DialogInterface.BUTTON_POSITIVE);

        unlock(host, "BNB-2014-7QX4");
        assertEquals(host.getString(R.string.store_activate_too_many_devices_error), message());
        Host.answer(DialogInterface.BUTTON_POSITIVE);

        assertFalse(Product.fromDatabase(10101, db).IsUnlocked);
        ReplacementServer.addActivationCode("BNB-TEST-0001", 10101, 1);
        unlock(host, " bnb-test-0001 ");
        assertEquals(host.getString(R.string.store_activate_success), message());
        assertTrue(Product.fromDatabase(10101, db).IsUnlocked);
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.isFinishing());
    }

    private static void unlock(Activity host, String code) {
        EditText field = (EditText) host.findViewById(R.id.productactivate_code);
        field.requestFocus();
        field.setText(code);
        assertEquals(View.VISIBLE, host.findViewById(R.id.productactivate_unlock).getVisibility());
        host.findViewById(R.id.productactivate_unlock).performClick();
        Host.settle();
    }

    private static String message() {
        return shadowOf((AlertDialog) Host.dialog()).getMessage().toString();
    }
}
