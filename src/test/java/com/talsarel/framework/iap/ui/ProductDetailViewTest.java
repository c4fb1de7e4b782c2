package com.talsarel.framework.iap.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.talsarel.BedAndBreakfast.ui.OnlineOrderActivity;
import com.talsarel.framework.R;
import com.talsarel.framework.account.User;
import com.talsarel.framework.db.MpwDatabaseHelper;
import com.talsarel.framework.utils.MpwUtils;
import com.talsarel.host.FrameworkViewsHost;
import com.talsarel.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailViewTest {

    /** Shows the stored product; buying asks to log in first, and once logged in opens the order. */
    @Test
    public void showsTheProductAndAsksToLogInBeforeBuying() throws Exception {
        Host.startServer();
        MpwUtils.UpdateUnlockedProducts(RuntimeEnvironment.getApplication());
        Activity host = Robolectric.buildActivity(FrameworkViewsHost.class,
                FrameworkViewsHost.intent("ProductDetailView").putExtra("productId", 10101)).setup().get();
        Host.settle();
        assertEquals("Offline kaart Nederland", text(host, R.id.productdetail_title));
        assertEquals("€ 1.99", text(host, R.id.productdetail_price));

        host.findViewById(R.id.productdetail_buy).performClick();
        assertEquals("LoginView", shadowOf(host).getNextStartedActivity().getStringExtra("view"));

        User user = new User();
        user.Email = "anna.devries@mail.example";
        user.LoggedIn = true;
        user.save(MpwDatabaseHelper.getInstance(host));
        host.findViewById(R.id.productdetail_buy).performClick();
        Intent order = shadowOf(host).getNextStartedActivity();
        assertEquals(OnlineOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(10101, order.getIntExtra("productId", 0));
    }

    private static String text(Activity host, int id) {
        return ((TextView) host.findViewById(id)).getText().toString();
    }
}
