// Stand-in for the maker's servers: the PIMS item-feature service (services.itemsvc.example) and
// event log (services.eventlog.example).
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Pims {

	private Pims() {
	}

	/**
	 * GetInfo: the Features of pims-features.json for an API key listed there (HTTP 403 for any
	 * other key), the DateFrom/DateTo of each item as "/Date(ms)/".
	 */
	static void getInfo(HttpExchange exchange, JSONObject request) throws Exception {
		JSONObject data = Data.object("pims-features.json");
		if (!contains(data.getJSONArray("ApiKeys"), request.optString("k"))) {
			Router.send(exchange, 403, "text/plain", "unknown API key");
			return;
		}
		JSONArray features = data.getJSONArray("Features");
		for (int i = 0; i < features.length(); i++) {
			JSONArray items = features.getJSONObject(i).getJSONArray("Items");
			for (int j = 0; j < items.length(); j++) {
				JSONObject item = items.getJSONObject(j);
				for (Iterator<String> keys = item.keys(); keys.hasNext();) {
					String key = keys.next();
					if (key.startsWith("Date") && item.get(key) instanceof String) {
						item.put(key, Data.jsonDate(Data.millis(item.getString(key))));
					}
				}
			}
		}
		Router.sendJson(exchange, 200, new JSONObject().put("Features", features));
	}

	/** LogEvent: keeps each event of "e" (JSON text) for an API key of pims-features.json. */
	static void logEvents(HttpExchange exchange, JSONObject request) throws Exception {
		JSONObject data = Data.object("pims-features.json");
		if (!contains(data.getJSONArray("ApiKeys"), request.optString("k"))) {
			Router.send(exchange, 403, "text/plain", "unknown API key");
			return;
		}
		JSONArray events = request.getJSONArray("e");
		for (int i = 0; i < events.length(); i++) {
			ReplacementServer.list("events").add(events.get(i).toString());
		}
		Router.sendJson(exchange, 200, new JSONObject().put("Received", events.length()));
	}

	private static boolean contains(JSONArray values, String value) throws JSONException {
		for (int i = 0; i < values.length(); i++) {
			if (values.getString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}
}
