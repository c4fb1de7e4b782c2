package com.talsarel.framework.redloyalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talsarel.framework.redloyalty.model.OrderData;
import com.talsarel.framework.redloyalty.model.RL_CreateResponse;
import com.talsarel.host.Host;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class WebServiceRedLoyaltyTest {

    /** The order form is posted; the reply's errors, or its order key and frame URL, reach the callback. */
    @Test
    public void createOrderPostsTheFormAndMapsTheReply() throws Exception {
        Host.startServer();
        WebServiceRedLoyalty.setBaseUrl("https://services.redloyalty.example");
        OrderData data = new OrderData();
        data.firstname = "Anna";
        data.tussenvoegsel = "de";
        data.lastname = "Vries";
        data.emailaddress = "anna.devries@mail.example";
        data.isVrouw = true;
        data.zipcode = "1234 AB";
        data.streetnumber = "12";
        data.streetnumberAddition = "a";
        data.telephone = "0201234567";

        RL_CreateResponse refused = create(data, 999);
        assertEquals(Arrays.asList("Unknown offer_id"), Arrays.asList(refused.errors));
        assertNull(refused.order_key);

        RL_CreateResponse created = create(data, 501);
        assertEquals(0, created.errors.length);
        List<Map<String, Object>> orders = ReplacementServer.redLoyaltyOrders();
        Map<String, Object> posted = orders.get(orders.size() - 1);
        assertEquals(posted.get("order_key"), created.order_key);
        assertEquals(posted.get("order_id"), created.order_id);
        assertTrue(created.frame_url.endsWith("/order/frame/" + created.order_key));
        assertEquals("de", posted.get("lastname_prefix"));
        assertEquals("female", posted.get("gender"));
        assertEquals("12", posted.get("housenumber"));
    }

    private static RL_CreateResponse create(OrderData data, int offerId) throws InterruptedException {
        final BlockingQueue<Object> reply = new ArrayBlockingQueue<Object>(2);
        WebServiceRedLoyalty.createOrder(RuntimeEnvironment.getApplication(), data, offerId,
                response -> reply.add(response == null ? "no reply" : response));
        Object response = reply.poll(30, TimeUnit.SECONDS);
        assertTrue(String.valueOf(response), response instanceof RL_CreateResponse);
        return (RL_CreateResponse) response;
    }
}
