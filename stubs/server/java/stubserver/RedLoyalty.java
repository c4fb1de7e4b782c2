// Stand-in for the maker's servers: the RedLoyalty order service (services.redloyalty.example/order/create).
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class RedLoyalty {

	static final String FRAME_URL = "https://services.redloyalty.example/order/frame/";

	private RedLoyalty() {
	}

	/**
	 * The form must name an offer of redloyalty-offers.json and carry the customer's name, a valid
	 * e-mail address, gender, postcode and house number; otherwise the reply lists the errors.
	 */
	static void createOrder(HttpExchange exchange, String form) throws Exception {
		Map<String, Object> fields = new ConcurrentHashMap<String, Object>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		JSONArray errors = new JSONArray();
		JSONObject offer = null;
		JSONArray offers = Data.array("redloyalty-offers.json");
		for (int i = 0; i < offers.length(); i++) {
			if (String.valueOf(offers.getJSONObject(i).getInt("OfferId")).equals(fields.get("offer_id"))) {
				offer = offers.getJSONObject(i);
			}
		}
		if (offer == null) {
			errors.put("Unknown offer_id");
		}
		for (String required : new String[] { "firstname", "lastname", "postcode", "housenumber" }) {
			if (((String) fields.getOrDefault(required, "")).trim().isEmpty()) {
				errors.put("Missing " + required);
			}
		}
		if (!((String) fields.getOrDefault("email", "")).matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}")) {
			errors.put("Invalid email");
		}
		if (!"female".equals(fields.get("gender")) && !"male".equals(fields.get("gender"))) {
			errors.put("Invalid gender");
		}

		JSONObject reply = new JSONObject().put("errors", errors);
		if (errors.length() == 0) {
			String orderKey = UUID.randomUUID().toString();
			String orderId;
			synchronized (ReplacementServer.list("redloyalty")) {
				orderId = "RL" + (1001 + ReplacementServer.list("redloyalty").size());
				fields.put("order_id", orderId);
				fields.put("order_key", orderKey);
				fields.put("offer_title", offer.getString("Title"));
				ReplacementServer.list("redloyalty").add(fields);
			}
			reply.put("order_key", orderKey);
			reply.put("order_id", orderId);
			reply.put("frame_url", FRAME_URL + orderKey);
		}
		Router.sendJson(exchange, 200, reply);
	}
}
