package com.talsarel.BedAndBreakfast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.webkit.WebView;

import com.talsarel.framework.R;
import com.talsarel.framework.account.User;
import com.talsarel.framework.db.MpwDatabaseHelper;
import com.talsarel.framework.utils.MpwUtils;
import com.talsarel.host.FrameworkViewsHost;
import com.talsarel.host.Host;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineOrderActivityTest {

    private OnlineOrderActivity activity;
    private WebView webView;
    private String orderNr;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        User user = new User();
        user.Name = "Anna de Vries";
        user.Email = "anna.devries@mail.example";
        user.LoggedIn = true;
        user.save(MpwDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()));
        MpwUtils.UpdateUnlockedProducts(RuntimeEnvironment.getApplication());
    }

    /** The paid order ends in success, the failed one in failure, a pending one is checked again. */
    @Test
    public void orderEndsAsItsStatusSays() {
        order(10101);
        ReplacementServer.completeOrder(orderNr);
        finishPage("/ShowSuccessPage");
        assertEquals(OnlineOrderActivity.RESULTCODE_SUCCESS, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        order(10101);
        ReplacementServer.failOrder(orderNr);
        finishPage("/ShowBackPage");
        assertEquals(OnlineOrderActivity.RESULTCODE_FAILED, shadowOf(activity).getResultCode());

        order(10101);
        final String pending = orderNr;
        new Thread(() -> {
            MpwUtils.threadSleepIfNecessary(System.currentTimeMillis(), 4000);
            ReplacementServer.completeOrder(pending);
        }).start();
        finishPage("/ShowSuccessPage");
        assertEquals(OnlineOrderActivity.RESULTCODE_SUCCESS, shadowOf(activity).getResultCode());
    }

    /**
     * Still on the payment page after 30 s: timeout. Back on the payment page, or an order the server
     * refuses (its error answered, or closed and then back pressed): cancelled.
     */
    @Test
    public void orderTimesOutOrIsCancelled() {
        order(10101);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(OnlineOrderActivity.RESULTCODE_TIMEOUT, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        order(10101);
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());

        for (boolean answered : new boolean[] { true, false }) {
            int orders = ReplacementServer.orderNumbers().size();
            activity = Robolectric.buildActivity(OnlineOrderActivity.class,
                    new Intent().putExtra("productId", 10199)).setup().get();
            Host.settle();
            assertEquals(orders, ReplacementServer.orderNumbers().size());
            if (answered) {
                Host.answer(DialogInterface.BUTTON_POSITIVE);
            } else {
                Host.dialog().cancel();
                activity.onBackPressed();
            }
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            assertTrue(activity.isFinishing());
        }
    }

    /**
     * Bought from the example host's store detail: on the order's success the host fetches the
     * products again and shows the guide acquired, valid until a year on.
     */
    @Test
    public void paidOrderShowsProductAcquiredInStore() {
        Activity host = Robolectric.buildActivity(FrameworkViewsHost.class,
                FrameworkViewsHost.intent("ProductDetailView").putExtra("productId", 10100)).setup().get();
        Host.settle();
        host.findViewById(R.id.productdetail_buy).performClick();
        Intent request = shadowOf(host).peekNextStartedActivityForResult().intent;
        opened((OnlineOrderActivity) Host.follow(host));
        ReplacementServer.completeOrder(orderNr);
        finishPage("/ShowSuccessPage");
        shadowOf(host).receiveResult(request, shadowOf(activity).getResultCode(), null);
        Host.settle();

        assertEquals(View.GONE, host.findViewById(R.id.productdetail_buy).getVisibility());
        TextView validity = (TextView) host.findViewById(R.id.productdetail_validity_date);
        assertEquals(View.VISIBLE, validity.getVisibility());
        assertTrue(validity.getText().toString(), validity.getText().toString().endsWith(
                String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1)));
    }

    /** Opens the order screen for the product: the order is made on the server and its page loaded. */
    private void order(int productId) {
        opened(Robolectric.buildActivity(OnlineOrderActivity.class,
                new Intent().putExtra("productId", productId)).setup().get());
    }

    private void opened(OnlineOrderActivity order) {
        activity = order;
        Host.settle();
        List<String> orders = ReplacementServer.orderNumbers();
        orderNr = orders.get(orders.size() - 1);
        webView = (WebView) activity.findViewById(R.id.order_webview);
        assertEquals("https://services.mpw.example/order/" + orderNr, webView.getUrl());
    }

    /** The payment page's link leads to this end page, which the order view watches for. */
    private void finishPage(String page) {
        shadowOf(webView).getWebViewClient().onLoadResource(webView,
                "https://services.mpw.example" + page + "?order=" + orderNr);
        Host.settle();
    }
}
