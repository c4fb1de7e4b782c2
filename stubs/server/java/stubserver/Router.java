// Stand-in for the maker's servers: sends each request to its endpoint by path, whatever the host name.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paths (the same on every host name of stubs/server/hosts, on HTTP and HTTPS):
 * POST /service/&lt;Operation&gt; and /appupdater/update/checkforappupdate (ServiceOperations),
 * POST /pims/api/ItemInfo/GetInfo, /pims_prelive/api/ItemInfo/GetInfo, /pims/api/log/logevent (Pims),
 * POST /order/create (RedLoyalty), GET /files/..., /Photos/..., /maps/..., /app_webservices/...,
 * /order/..., /ShowSuccessPage, /ShowBackPage (Downloads).
 */
final class Router implements HttpHandler {

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		try {
			if (path.startsWith("/service/") || path.equalsIgnoreCase("/appupdater/update/checkforappupdate")) {
				if (!post(exchange)) {
					return;
				}
				JSONObject request = new JSONObject(bodyText(exchange));
				JSONObject reply = ServiceOperations.answer(path, request);
				if (reply == null) {
					send(exchange, 404, "text/plain", "unknown operation " + path);
				} else {
					sendJson(exchange, 200, reply);
				}
			} else if (path.matches("/pims(_prelive)?/api/ItemInfo/GetInfo")) {
				if (post(exchange)) {
					Pims.getInfo(exchange, new JSONObject(bodyText(exchange)));
				}
			} else if (path.equals("/pims/api/log/logevent")) {
				if (post(exchange)) {
					Pims.logEvents(exchange, new JSONObject(bodyText(exchange)));
				}
			} else if (path.equals("/order/create")) {
				if (post(exchange)) {
					RedLoyalty.createOrder(exchange, bodyText(exchange));
				}
			} else if (method.equals("GET") || method.equals("HEAD")) {
				Downloads.get(exchange, path);
			} else {
				send(exchange, 405, "text/plain", method + " not allowed on " + path);
			}
		} catch (JSONException e) {
			send(exchange, 400, "text/plain", "bad JSON: " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	private static boolean post(HttpExchange exchange) throws IOException {
		if (exchange.getRequestMethod().equals("POST")) {
			return true;
		}
		send(exchange, 405, "text/plain", "POST only");
		return false;
	}

	/** The request body as text, un-gzipped when sent with Content-Encoding: gzip. */
	static String bodyText(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
				body = in.readAllBytes();
			}
		}
		return new String(body, StandardCharsets.UTF_8);
	}

	static void sendJson(HttpExchange exchange, int status, JSONObject reply) throws IOException {
		send(exchange, status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		send(exchange, status, contentType.startsWith("text/") ? contentType + "; charset=utf-8" : contentType,
				text.getBytes(StandardCharsets.UTF_8));
	}

	/** Sends the whole body with its real Content-Length (DownloadTask refuses a length of 0). */
	static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		System.out.println("stubserver: " + exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
				+ exchange.getRequestURI() + " -> " + status + " (" + body.length + " bytes)");
		exchange.getResponseHeaders().set("Content-Type", contentType);
		if (exchange.getRequestMethod().equals("HEAD")) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
