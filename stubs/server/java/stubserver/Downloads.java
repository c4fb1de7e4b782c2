// Stand-in for the maker's servers: the files the app fetches with GET (content database, photos,
// offline map archives, product and app images, the app list, order pages).
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

final class Downloads {

	static final String MAPS_URL = "http://services.mpw.example/maps/";

	private Downloads() {
	}

	static void get(HttpExchange exchange, String path) throws Exception {
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (path.startsWith("/files/images/") && name.matches("[\\w-]+\\.png")) {
			Router.send(exchange, 200, "image/png", placeholderPng(name, 96, 96));
		} else if (path.equals("/files/" + Data.object("database-info.json").getString("File"))) {
			sendFile(exchange, Data.file(name), "application/octet-stream");
		} else if (path.equals("/Photos/all.zip")) {
			Router.send(exchange, 200, "application/zip", photosZip());
		} else if (path.startsWith("/Photos/") && name.matches("[\\w-]+\\.jpg")) {
			sendFile(exchange, new File(Data.file("photos"), name), "image/jpeg");
		} else if (path.startsWith("/maps/") && mapListed(name)) {
			Router.send(exchange, 200, "application/zip", mapArchive(name));
		} else if (path.equals("/app_webservices/applist/applist.aspx")) {
			String query = exchange.getRequestURI().getQuery();
			if (query != null && query.equalsIgnoreCase("type=XML")) {
				Router.send(exchange, 200, "text/xml", Data.text("applist.xml"));
			} else {
				Router.send(exchange, 400, "text/plain", "type=XML only");
			}
		} else if (path.startsWith("/order/frame/")) {
			redLoyaltyFrame(exchange, name);
		} else if (path.startsWith("/order/") || path.equals("/ShowSuccessPage") || path.equals("/ShowBackPage")) {
			orderPage(exchange, path);
		} else {
			Router.send(exchange, 404, "text/plain", "not found: " + path);
		}
	}

	private static void sendFile(HttpExchange exchange, File file, String contentType) throws IOException {
		if (file.isFile()) {
			Router.send(exchange, 200, contentType, Files.readAllBytes(file.toPath()));
		} else {
			Router.send(exchange, 404, "text/plain", "not found: " + file.getName());
		}
	}

	// ---------------------------------------------------------------- photos

	/** thumb/&lt;id&gt;.jpg from data/photos/thumb and image/&lt;id&gt;.jpg from data/photos/&lt;id&gt;.jpg. */
	private static byte[] photosZip() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			addJpegs(zip, new File(Data.file("photos"), "thumb"), "thumb/");
			addJpegs(zip, Data.file("photos"), "image/");
		}
		return bytes.toByteArray();
	}

	private static void addJpegs(ZipOutputStream zip, File dir, String folder) throws IOException {
		File[] files = dir.listFiles((d, n) -> n.matches("\\d+\\.jpg"));
		Arrays.sort(files);
		for (File file : files) {
			zip.putNextEntry(new ZipEntry(folder + file.getName()));
			zip.write(Files.readAllBytes(file.toPath()));
			zip.closeEntry();
		}
	}

	// ---------------------------------------------------------------- offline maps

	private static boolean mapListed(String file) throws Exception {
		JSONArray maps = Data.array("offline-maps.json");
		for (int i = 0; i < maps.length(); i++) {
			if (maps.getJSONObject(i).getString("File").equals(file)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The osmdroid zip archive of a map of offline-maps.json (built once per JVM): placeholder PNG
	 * tiles Mapnik/&lt;z&gt;/&lt;x&gt;/&lt;y&gt;.png (the code's offline map views read the archive
	 * through osmdroid's tile source MAPNIK) covering the map's bounds at its zoom levels
	 * MinZoomLevel..MaxZoomLevel.
	 */
	static byte[] mapArchive(String file) throws Exception {
		Map<String, Object> archives = ReplacementServer.map("mapArchives");
		synchronized (archives) {
			byte[] archive = (byte[]) archives.get(file);
			if (archive == null) {
				archive = buildMapArchive(file);
				archives.put(file, archive);
			}
			return archive;
		}
	}

	private static byte[] buildMapArchive(String file) throws Exception {
		JSONObject map = null;
		JSONArray maps = Data.array("offline-maps.json");
		for (int i = 0; i < maps.length(); i++) {
			if (maps.getJSONObject(i).getString("File").equals(file)) {
				map = maps.getJSONObject(i);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int z = map.getInt("MinZoomLevel"); z <= map.getInt("MaxZoomLevel"); z++) {
				byte[] tile = placeholderPng(map.getString("MapName") + z, 256, 256);
				int west = tileX(map.getDouble("MapLeftBottomLon"), z);
				int east = tileX(map.getDouble("MapRightTopLon"), z);
				int north = tileY(map.getDouble("MapRightTopLat"), z);
				int south = tileY(map.getDouble("MapLeftBottomLat"), z);
				for (int x = west; x <= east; x++) {
					for (int y = north; y <= south; y++) {
						zip.putNextEntry(new ZipEntry("Mapnik/" + z + "/" + x + "/" + y + ".png"));
						zip.write(tile);
						zip.closeEntry();
					}
				}
			}
		}
		return bytes.toByteArray();
	}

	private static int tileX(double lon, int zoom) {
		return (int) Math.floor((lon + 180) / 360 * (1 << zoom));
	}

	private static int tileY(double lat, int zoom) {
		double rad = Math.toRadians(lat);
		return (int) Math.floor((1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2 * (1 << zoom));
	}

	/** A light solid-colour PNG with a darker border; the colour follows from the seed text. */
	private static byte[] placeholderPng(String seed, int width, int height) throws IOException {
		Color colour = Color.getHSBColor((seed.hashCode() & 0xffff) / 65536f, 0.35f, 0.95f);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, width, height);
		g.setColor(colour.darker());
		g.drawRect(0, 0, width - 1, height - 1);
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	// ---------------------------------------------------------------- order pages

	/**
	 * /order/&lt;OrderNr&gt;: the payment page of an order (its links lead to /ShowSuccessPage and
	 * /ShowBackPage, which the app's WebView watches for); those two pages show the order's state.
	 * Only a test's call completes the payment.
	 */
	@SuppressWarnings("unchecked")
	private static void orderPage(HttpExchange exchange, String path) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		String orderNr = path.startsWith("/order/") ? path.substring("/order/".length())
				: query != null && query.startsWith("order=") ? query.substring("order=".length()) : "";
		Map<String, Object> order = (Map<String, Object>) ReplacementServer.map("orders").get(orderNr);
		if (order == null) {
			Router.send(exchange, 404, "text/html", "<html><body><p>Onbekende bestelling</p></body></html>");
			return;
		}
		String body;
		if (path.startsWith("/order/")) {
			body = "<h1>Bestelling " + orderNr + "</h1><p>" + order.get("ProductName") + ": &euro; "
					+ String.format(java.util.Locale.US, "%.2f", (Double) order.get("Price")) + "</p>"
					+ "<p><a href=\"/ShowSuccessPage?order=" + orderNr + "\">Betalen</a></p>"
					+ "<p><a href=\"/ShowBackPage?order=" + orderNr + "\">Terug</a></p>";
		} else {
			body = "<h1>Bestelling " + orderNr + "</h1><p>Status: " + order.get("State") + "</p>";
		}
		Router.send(exchange, 200, "text/html", "<html><body>" + body + "</body></html>");
	}

	@SuppressWarnings("unchecked")
	private static void redLoyaltyFrame(HttpExchange exchange, String orderKey) throws IOException {
		for (Object entry : ReplacementServer.list("redloyalty")) {
			Map<String, Object> order = (Map<String, Object>) entry;
			if (orderKey.equals(order.get("order_key"))) {
				Router.send(exchange, 200, "text/html", "<html><body><h1>" + order.get("offer_title") + "</h1><p>Bestelling "
						+ order.get("order_id") + " voor " + order.get("firstname") + " " + order.get("lastname") + "</p></body></html>");
				return;
			}
		}
		Router.send(exchange, 404, "text/html", "<html><body><p>Onbekende bestelling</p></body></html>");
	}
}
