// Stand-in for the maker's servers: the JSON operations of the service base URL
// (https://services.mpw.example/service/<Operation>) and the app-update service.
package stubserver;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each operation reads the request's fields and the data files (stubs/server/data) or the server
 * state kept in ReplacementServer; the reply has every key the calling code reads with get*().
 */
final class ServiceOperations {

	static final String FILES_URL = "http://services.mpw.example/files/";
	private static final String ORDER_URL = "https://services.mpw.example/order/";
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");

	private ServiceOperations() {
	}

	/** The reply for the operation at this path, or null for an unknown operation. */
	static JSONObject answer(String path, JSONObject request) throws Exception {
		if (path.equalsIgnoreCase("/appupdater/update/checkforappupdate")) {
			return checkForAppUpdate(request, "StatusCode");
		}
		switch (path.substring("/service/".length())) {
		case "CheckForAppUpdate":
			return checkForAppUpdate(request, "Status");
		case "GetDatabaseInfo":
			return getDatabaseInfo();
		case "RegisterUser":
			return registerUser(request);
		case "LoginUser":
			return loginUser(request);
		case "ResetPassword":
			return resetPassword(request);
		case "ChangeEmail":
			return changeEmail(request);
		case "DeleteUser":
			return deleteUser(request);
		case "GetInAppProducts":
			return getInAppProducts(request);
		case "RegisterProduct":
			return registerProduct(request);
		case "InitializeOrder":
			return initializeOrder(request);
		case "CheckStatusForOrder":
			return checkStatusForOrder(request);
		case "DeleteTrialProductPurchase":
			return deleteTrialProductPurchase(request);
		case "ExpireTrialProductPurchase":
			return expireTrialProductPurchase(request);
		case "GetOfflineMapsInfo":
			return getOfflineMapsInfo();
		case "GetPromotions":
			return getPromotions();
		case "GetCampsitesWithNewImages":
			return getCampsitesWithNewImages(request);
		case "AddImage":
			return addImage(request);
		case "RegisterNewsletter":
			return registerNewsletter(request);
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- app update and database

	/**
	 * The app-update service finds the app by its apiKey in app-update.json; CheckForAppUpdate (whose
	 * apiKey is the device's id) answers for the first app there. StatusCode/Status 1 when the data's version
	 * (or one a test published) is newer than currentAppVersion.
	 */
	private static JSONObject checkForAppUpdate(JSONObject request, String statusKey) throws Exception {
		JSONArray apps = Data.object("app-update.json").getJSONArray("Apps");
		JSONObject app = statusKey.equals("Status") ? apps.getJSONObject(0) : null;
		for (int i = 0; app == null && i < apps.length(); i++) {
			if (apps.getJSONObject(i).getString("ApiKey").equals(request.optString("apiKey"))) {
				app = apps.getJSONObject(i);
			}
		}
		JSONObject reply = new JSONObject();
		reply.put("UpdatedAppUrl", "");
		reply.put("Mandatory", false);
		if (app == null) {
			reply.put(statusKey, 2);
			reply.put("Message", "Unknown app " + request.optString("apiKey"));
			return reply;
		}
		String latest = (String) ReplacementServer.state().getOrDefault("appVersion", app.getString("LatestVersion"));
		boolean mandatory = (Boolean) ReplacementServer.state().getOrDefault("appVersionMandatory", app.getBoolean("Mandatory"));
		if (compareVersions(latest, request.optString("currentAppVersion", "0")) > 0) {
			JSONObject messages = app.getJSONObject("Messages");
			String message = messages.optString(request.optString("languageCode"), messages.getString("us"));
			reply.put(statusKey, 1);
			reply.put("Message", message.replace("#Version#", latest));
			reply.put("UpdatedAppUrl", app.getString("UpdatedAppUrl"));
			reply.put("Mandatory", mandatory);
		} else {
			reply.put(statusKey, 0);
			reply.put("Message", "");
		}
		return reply;
	}

	private static int compareVersions(String a, String b) {
		String[] left = a.split("[^0-9]+");
		String[] right = b.split("[^0-9]+");
		for (int i = 0; i < Math.max(left.length, right.length); i++) {
			long l = i < left.length && !left[i].isEmpty() ? Long.parseLong(left[i]) : 0;
			long r = i < right.length && !right[i].isEmpty() ? Long.parseLong(right[i]) : 0;
			if (l != r) {
				return l < r ? -1 : 1;
			}
		}
		return 0;
	}

	/** The served content database (database-info.json names the file and its date). */
	private static JSONObject getDatabaseInfo() throws Exception {
		JSONObject info = Data.object("database-info.json");
		String file = info.getString("File");
		JSONObject reply = new JSONObject();
		reply.put("ResultCode", Data.file(file).isFile() ? 0 : 1);
		reply.put("DatabaseLocation", FILES_URL + file);
		reply.put("LastModificationDate", Data.jsonDate(Data.millis(info.getString("LastModificationDate"))));
		return reply;
	}

	// ---------------------------------------------------------------- accounts (users.json, then in memory)

	private static JSONObject status(String key, int value) throws JSONException {
		return new JSONObject().put(key, value);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> user(String email) {
		return (Map<String, Object>) ReplacementServer.map("users").get(email.toLowerCase());
	}

	private static boolean wellFormed(String email) {
		return EMAIL.matcher(email).matches();
	}

	/** 1: the e-mail address has an account; 2: no valid address or no password; else 0. */
	private static JSONObject registerUser(JSONObject request) throws JSONException {
		String email = request.optString("email").trim();
		String password = request.optString("password");
		if (!wellFormed(email) || password.isEmpty()) {
			return status("StatusCode", 2);
		}
		Map<String, Object> entry = new ConcurrentHashMap<String, Object>();
		entry.put("Password", password);
		entry.put("Newsletter", request.optBoolean("newsletter"));
		if (ReplacementServer.map("users").putIfAbsent(email.toLowerCase(), entry) != null) {
			return status("StatusCode", 1);
		}
		if (request.optBoolean("newsletter")) {
			ReplacementServer.set("newsletter").add(email.toLowerCase());
		}
		return status("StatusCode", 0);
	}

	/** 1: unknown e-mail address or wrong password; 2: fields missing; else 0. */
	private static JSONObject loginUser(JSONObject request) throws JSONException {
		String email = request.optString("email").trim();
		String password = request.optString("password");
		if (email.isEmpty() || password.isEmpty()) {
			return status("StatusCode", 2);
		}
		Map<String, Object> user = user(email);
		return status("StatusCode", user != null && password.equals(user.get("Password")) ? 0 : 1);
	}

	/** 1: no account with this e-mail address; else 0. */
	private static JSONObject resetPassword(JSONObject request) throws JSONException {
		String email = request.optString("email").trim();
		if (email.isEmpty()) {
			return status("StatusCode", 2);
		}
		return status("StatusCode", user(email) != null ? 0 : 1);
	}

	/** 0: moved to the new address; 1: old address unknown or wrong password; 2: new address invalid or taken. */
	private static JSONObject changeEmail(JSONObject request) throws JSONException {
		String oldEmail = request.optString("oldEmail").trim().toLowerCase();
		String newEmail = request.optString("newEmail").trim().toLowerCase();
		Map<String, Object> users = ReplacementServer.map("users");
		synchronized (users) {
			Map<String, Object> user = user(oldEmail);
			if (user == null || !request.optString("password").equals(user.get("Password"))) {
				return status("StatusCode", 1);
			}
			if (!wellFormed(newEmail) || (users.containsKey(newEmail) && !newEmail.equals(oldEmail))) {
				return status("StatusCode", 2);
			}
			users.remove(oldEmail);
			users.put(newEmail, user);
			if (ReplacementServer.set("newsletter").remove(oldEmail)) {
				ReplacementServer.set("newsletter").add(newEmail);
			}
		}
		return status("StatusCode", 0);
	}

	private static JSONObject deleteUser(JSONObject request) throws JSONException {
		String email = request.optString("email").trim().toLowerCase();
		boolean deleted = ReplacementServer.map("users").remove(email) != null;
		return new JSONObject().put("Success", deleted);
	}

	// ---------------------------------------------------------------- store (products.json; all unpaid)

	/** When each product was unlocked on the device, by product id. */
	@SuppressWarnings("unchecked")
	private static Map<Object, Object> unlockedOn(String androidId) {
		return (Map<Object, Object>) ReplacementServer.map("unlocked").computeIfAbsent(androidId, k -> new ConcurrentHashMap<Object, Object>());
	}

	private static JSONObject product(int productId) throws Exception {
		JSONArray products = Data.array("products.json");
		for (int i = 0; i < products.length(); i++) {
			if (products.getJSONObject(i).getInt("ProductId") == productId) {
				return products.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * The products of products.json. IsBought only for products a test marked bought (or whose
	 * order a test completed); IsUnlocked also for products a test's activation code unlocked on
	 * this device. After ExpireTrialProductPurchase the trial products are expired for this device.
	 * A product bought or unlocked without an ExpirationDate of its own is valid for a year from
	 * when it was first acquired.
	 */
	private static JSONObject getInAppProducts(JSONObject request) throws Exception {
		String androidId = request.optString("androidId", "");
		Object trialExpired = ReplacementServer.map("trialExpired").get(androidId);
		JSONArray products = Data.array("products.json");
		JSONArray reply = new JSONArray();
		for (int i = 0; i < products.length(); i++) {
			JSONObject product = products.getJSONObject(i);
			int id = product.getInt("ProductId");
			Long bought = (Long) ReplacementServer.map("bought").get(String.valueOf(id));
			Long unlocked = (Long) unlockedOn(androidId).get(id);
			Long acquired = bought != null ? bought : unlocked;
			product.put("IsBought", bought != null);
			product.put("IsUnlocked", acquired != null);
			if (product.getBoolean("IsTrial") && trialExpired != null) {
				product.put("IsExpired", true);
				product.put("ExpirationDate", Data.jsonDate((Long) trialExpired));
			} else if (!product.isNull("ExpirationDate") || acquired != null) {
				long expires = product.isNull("ExpirationDate")
						? Instant.ofEpochMilli(acquired).atZone(ZoneOffset.UTC).plusYears(1).toInstant().toEpochMilli()
						: Data.millis(product.getString("ExpirationDate"));
				product.put("IsExpired", expires < System.currentTimeMillis());
				product.put("ExpirationDate", Data.jsonDate(expires));
			}
			reply.put(product);
		}
		return new JSONObject().put("Products", reply);
	}

	/**
	 * Codes of activation-codes.json (each already used on as many devices as it allows) and codes
	 * a test added. 0: registered on this device (unlocks its product here); 1: unknown code;
	 * 2: used on too many devices.
	 */
	@SuppressWarnings("unchecked")
	private static JSONObject registerProduct(JSONObject request) throws JSONException {
		String androidId = request.optString("androidId", "");
		Map<String, Object> code = (Map<String, Object>) ReplacementServer.map("codes").get(request.optString("activationCode").trim().toUpperCase());
		if (code == null) {
			return status("ResultCode", 1);
		}
		Set<Object> devices = (Set<Object>) code.get("Devices");
		synchronized (code) {
			if (!devices.contains(androidId)) {
				if (devices.size() >= (Integer) code.get("MaxDevices")) {
					return status("ResultCode", 2);
				}
				devices.add(androidId);
			}
		}
		unlockedOn(androidId).putIfAbsent(code.get("ProductId"), System.currentTimeMillis());
		return status("ResultCode", 0);
	}

	/** An order for a product of products.json, pending until a test completes or fails it. */
	private static JSONObject initializeOrder(JSONObject request) throws Exception {
		JSONObject reply = new JSONObject();
		JSONObject product = product(request.optInt("ProductId", -1));
		if (product == null || product.isNull("Price")) {
			reply.put("OrderNr", "");
			reply.put("OrderPurchaseUrl", "");
			reply.put("StatusCode", 1);
			return reply;
		}
		Map<String, Object> orders = ReplacementServer.map("orders");
		String orderNr;
		Map<String, Object> order = new ConcurrentHashMap<String, Object>();
		order.put("ProductId", product.getInt("ProductId"));
		order.put("ProductName", product.getString("ProductName"));
		order.put("Price", product.getDouble("Price"));
		order.put("UserId", request.optString("UserId", ""));
		order.put("Email", request.optString("Email", ""));
		order.put("CustomerName", request.optString("CustomerName", ""));
		order.put("State", "pending");
		synchronized (orders) {
			orderNr = String.format("%08d", 20140000 + orders.size() + 1);
			orders.put(orderNr, order);
		}
		reply.put("OrderNr", orderNr);
		reply.put("OrderPurchaseUrl", ORDER_URL + orderNr);
		reply.put("StatusCode", 0);
		return reply;
	}

	/** 0 paid, 1 pending, 2 failed or not this device's order. */
	@SuppressWarnings("unchecked")
	private static JSONObject checkStatusForOrder(JSONObject request) throws JSONException {
		Map<String, Object> order = (Map<String, Object>) ReplacementServer.map("orders").get(request.optString("orderId"));
		int result = 2;
		if (order != null && order.get("UserId").equals(request.optString("androidId", ""))) {
			result = order.get("State").equals("paid") ? 0 : order.get("State").equals("pending") ? 1 : 2;
		}
		return status("ResultCode", result);
	}

	private static JSONObject deleteTrialProductPurchase(JSONObject request) throws JSONException {
		boolean had = ReplacementServer.map("trialExpired").remove(request.optString("deviceId", "")) != null;
		return new JSONObject().put("Success", true).put("TrialWasExpired", had);
	}

	private static JSONObject expireTrialProductPurchase(JSONObject request) throws JSONException {
		ReplacementServer.map("trialExpired").put(request.optString("deviceId", ""), System.currentTimeMillis());
		return new JSONObject().put("Success", true);
	}

	// ---------------------------------------------------------------- offline maps (offline-maps.json)

	/** The maps of offline-maps.json; MapFile is the archive this server builds, MapFileSize its size. */
	private static JSONObject getOfflineMapsInfo() throws Exception {
		JSONArray maps = Data.array("offline-maps.json");
		JSONArray reply = new JSONArray();
		for (int i = 0; i < maps.length(); i++) {
			JSONObject map = maps.getJSONObject(i);
			String file = (String) map.remove("File");
			int bytes = Downloads.mapArchive(file).length;
			map.put("MapFile", Downloads.MAPS_URL + file);
			map.put("MapFileSize", bytes < 1024 * 1024 ? ((bytes + 1023) / 1024) + " KB"
					: String.format(java.util.Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0)));
			JSONArray countries = new JSONArray();
			JSONArray codes = (JSONArray) map.remove("Countries");
			for (int j = 0; j < codes.length(); j++) {
				countries.put(new JSONObject().put("CountryCode", codes.getString(j)));
			}
			map.put("Countries", countries);
			reply.put(map);
		}
		return new JSONObject().put("OffLineMaps", reply);
	}

	// ---------------------------------------------------------------- the app's own operations

	/** The promotions of promotions.json that have not ended yet. */
	private static JSONObject getPromotions() throws Exception {
		JSONArray promotions = Data.array("promotions.json");
		JSONArray reply = new JSONArray();
		long now = System.currentTimeMillis();
		for (int i = 0; i < promotions.length(); i++) {
			JSONObject promotion = promotions.getJSONObject(i);
			long end = Data.millis(promotion.getString("End"));
			if (end >= now) {
				promotion.put("Start", Data.jsonDate(Data.millis(promotion.getString("Start"))));
				promotion.put("End", Data.jsonDate(end));
				reply.put(promotion);
			}
		}
		return new JSONObject().put("StatusCode", 0).put("Promotions", reply);
	}

	/** The POIs whose photo (photo-dates.json) changed after "since". */
	private static JSONObject getCampsitesWithNewImages(JSONObject request) throws Exception {
		long since = Data.parseJsonDate(request.optString("since"));
		JSONObject dates = Data.object("photo-dates.json");
		List<Integer> ids = new ArrayList<Integer>();
		for (Iterator<String> keys = dates.keys(); keys.hasNext();) {
			String id = keys.next();
			if (Data.millis(dates.getString(id)) > since) {
				ids.add(Integer.valueOf(id));
			}
		}
		Collections.sort(ids);
		return new JSONObject().put("PoiIds", new JSONArray(ids));
	}

	/** Keeps a JPEG uploaded for a POI of photo-dates.json; Success false for anything else. */
	private static JSONObject addImage(JSONObject request) throws Exception {
		byte[] image;
		try {
			image = Base64.getMimeDecoder().decode(request.optString("image"));
		} catch (IllegalArgumentException e) {
			image = new byte[0];
		}
		int poiId = request.optInt("poiId", -1);
		boolean jpeg = image.length > 3 && (image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8;
		boolean knownPoi = Data.object("photo-dates.json").has(String.valueOf(poiId));
		if (jpeg && knownPoi) {
			Map<String, Object> upload = new ConcurrentHashMap<String, Object>();
			upload.put("poiId", poiId);
			upload.put("fileName", request.optString("fileName", ""));
			upload.put("deviceId", request.optString("deviceId", ""));
			upload.put("image", image);
			ReplacementServer.list("uploads").add(upload);
		}
		return new JSONObject().put("Success", jpeg && knownPoi);
	}

	/** OK for a well-formed address not yet signed up; ERROR otherwise. */
	private static JSONObject registerNewsletter(JSONObject request) throws JSONException {
		String email = request.optString("email").trim().toLowerCase();
		boolean added = wellFormed(email) && ReplacementServer.set("newsletter").add(email);
		return new JSONObject().put("Result", added ? "OK" : "ERROR");
	}
}
