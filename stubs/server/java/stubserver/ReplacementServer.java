// Stand-in for the maker's servers: one small HTTP (port 80) and HTTPS (port 443) server on 127.0.0.1
// that answers every web call of the app and its libraries from the data in stubs/server/data.
package stubserver;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Start with {@link #start()} before the first HTTPS connection of the JVM (the JVM reads its trust
 * store once, lazily). Host names reach 127.0.0.1 through -Djdk.net.hosts.file=stubs/server/hosts.
 * <p>
 * Robolectric loads this class again in each sandbox class loader, so nothing is kept in static
 * fields: the running servers and all server state sit in one map of JDK types stored in the
 * system properties (a non-String value, invisible to getProperty), and the System property
 * "stubserver.running" guards the ports against a second bind.
 */
public final class ReplacementServer {

	static final String RUNNING_PROPERTY = "stubserver.running";
	private static final String STATE_KEY = "stubserver.state";
	static final String STORE_PASSWORD = "changeit";
	private static final String DEFAULT_TRUST_STORE = "target/stub-tls/truststore.p12";

	private ReplacementServer() {
	}

	// ---------------------------------------------------------------- start / stop

	public static void start() {
		synchronized (lock()) {
			if (System.getProperty(RUNNING_PROPERTY) != null) {
				return;
			}
			try {
				System.setProperty("java.awt.headless", "true");
				seed();
				SSLContext tls = prepareTls();
				ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
					Thread t = new Thread(runnable, "stubserver");
					t.setDaemon(true);
					return t;
				});
				Router router = new Router();

				HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
				http.createContext("/", router);
				http.setExecutor(executor);

				HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
				https.setHttpsConfigurator(new HttpsConfigurator(tls));
				https.createContext("/", router);
				https.setExecutor(executor);

				http.start();
				https.start();
				state().put("servers", new Object[] { http, https, executor });
				System.setProperty(RUNNING_PROPERTY, "true");
				if (state().putIfAbsent("shutdownHook", Boolean.TRUE) == null) {
					Runtime.getRuntime().addShutdownHook(new Thread(ReplacementServer::stop, "stubserver-stop"));
				}
				System.out.println("stubserver: listening on 127.0.0.1:80 and :443, data " + Data.dir());
			} catch (Exception e) {
				throw new IllegalStateException("replacement server did not start", e);
			}
		}
	}

	public static void stop() {
		synchronized (lock()) {
			Object[] servers = (Object[]) state().remove("servers");
			if (servers != null) {
				((HttpServer) servers[0]).stop(0);
				((HttpServer) servers[1]).stop(0);
				((ExecutorService) servers[2]).shutdownNow();
			}
			System.clearProperty(RUNNING_PROPERTY);
		}
	}

	/** Starts the server and waits (manual runs); stop with Ctrl-C. */
	public static void main(String[] args) throws InterruptedException {
		start();
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- calls for tests

	/**
	 * Marks a store product bought now (GetInAppProducts then answers IsBought/IsUnlocked true, valid
	 * for a year from now).
	 */
	public static void markBought(int productId) {
		map("bought").putIfAbsent(String.valueOf(productId), System.currentTimeMillis());
	}

	/** Adds an activation code that unlocks the product on up to maxDevices devices (RegisterProduct). */
	public static void addActivationCode(String code, int productId, int maxDevices) {
		Map<String, Object> entry = new ConcurrentHashMap<String, Object>();
		entry.put("ProductId", productId);
		entry.put("MaxDevices", maxDevices);
		entry.put("Devices", ConcurrentHashMap.newKeySet());
		map("codes").put(code.trim().toUpperCase(), entry);
	}

	/** Completes the payment of an order made by InitializeOrder: CheckStatusForOrder answers Ok and the product is bought. */
	public static void completeOrder(String orderNr) {
		Map<String, Object> order = order(orderNr);
		order.put("State", "paid");
		markBought((Integer) order.get("ProductId"));
	}

	/** Makes an order fail: CheckStatusForOrder answers Error. */
	public static void failOrder(String orderNr) {
		order(orderNr).put("State", "failed");
	}

	/** The order numbers handed out by InitializeOrder, oldest first. */
	public static List<String> orderNumbers() {
		return new ArrayList<String>(orderedKeys("orders"));
	}

	/** Makes the update check (CheckForAppUpdate) report this version instead of the data's. */
	public static void publishAppVersion(String version, boolean mandatory) {
		state().put("appVersion", version);
		state().put("appVersionMandatory", mandatory);
	}

	/** Photos uploaded with AddImage: maps with poiId (Integer), fileName, deviceId (String), image (byte[] JPEG). */
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> uploadedImages() {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (Object upload : list("uploads")) {
			result.add((Map<String, Object>) upload);
		}
		return result;
	}

	/** Events received by the event log, each one event's JSON text, in arrival order. */
	public static List<String> loggedEvents() {
		List<String> result = new ArrayList<String>();
		for (Object event : list("events")) {
			result.add((String) event);
		}
		return result;
	}

	/** E-mail addresses signed up for the newsletter (seeded from users.json, lower case). */
	public static Set<String> newsletterSignUps() {
		Set<String> result = new TreeSet<String>();
		for (Object email : set("newsletter")) {
			result.add((String) email);
		}
		return result;
	}

	/** Registered accounts: e-mail (lower case) to password. */
	public static Map<String, String> users() {
		Map<String, String> result = new java.util.TreeMap<String, String>();
		for (Map.Entry<String, Object> user : map("users").entrySet()) {
			result.put(user.getKey(), (String) ((Map<?, ?>) user.getValue()).get("Password"));
		}
		return result;
	}

	/** RedLoyalty orders received by /order/create: the posted form fields plus order_id and order_key. */
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> redLoyaltyOrders() {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (Object order : list("redloyalty")) {
			result.add((Map<String, Object>) order);
		}
		return result;
	}

	// ---------------------------------------------------------------- shared state (JDK types only)

	@SuppressWarnings("unchecked")
	static Map<String, Object> state() {
		Properties properties = System.getProperties();
		synchronized (properties) {
			Object state = properties.get(STATE_KEY);
			if (state == null) {
				state = new ConcurrentHashMap<String, Object>();
				properties.put(STATE_KEY, state);
			}
			return (Map<String, Object>) state;
		}
	}

	/** One lock for start and stop in every class loader. */
	private static Object lock() {
		return state().computeIfAbsent("lock", k -> new Object());
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(String key) {
		return (Map<String, Object>) state().computeIfAbsent(key, k -> Collections.synchronizedMap(new java.util.LinkedHashMap<String, Object>()));
	}

	@SuppressWarnings("unchecked")
	static Set<Object> set(String key) {
		return (Set<Object>) state().computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
	}

	@SuppressWarnings("unchecked")
	static List<Object> list(String key) {
		return (List<Object>) state().computeIfAbsent(key, k -> new CopyOnWriteArrayList<Object>());
	}

	private static List<String> orderedKeys(String key) {
		Map<String, Object> map = map(key);
		synchronized (map) {
			return new ArrayList<String>(map.keySet());
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> order(String orderNr) {
		Map<String, Object> order = (Map<String, Object>) map("orders").get(orderNr);
		if (order == null) {
			throw new IllegalArgumentException("no order " + orderNr);
		}
		return order;
	}

	/** Users, newsletter sign-ups and activation codes come from the data once per JVM. */
	private static void seed() throws Exception {
		if (state().putIfAbsent("seeded", Boolean.TRUE) != null) {
			return;
		}
		JSONArray users = Data.array("users.json");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			String email = user.getString("Email").toLowerCase();
			Map<String, Object> entry = new ConcurrentHashMap<String, Object>();
			entry.put("Password", user.getString("Password"));
			entry.put("Newsletter", user.getBoolean("Newsletter"));
			map("users").put(email, entry);
			if (user.getBoolean("Newsletter")) {
				set("newsletter").add(email);
			}
		}
		JSONArray codes = Data.array("activation-codes.json");
		for (int i = 0; i < codes.length(); i++) {
			JSONObject code = codes.getJSONObject(i);
			Map<String, Object> entry = new ConcurrentHashMap<String, Object>();
			entry.put("ProductId", code.getInt("ProductId"));
			entry.put("MaxDevices", code.getInt("MaxDevices"));
			Set<Object> devices = ConcurrentHashMap.newKeySet();
			JSONArray used = code.getJSONArray("Devices");
			for (int j = 0; j < used.length(); j++) {
				devices.add(used.getString(j));
			}
			entry.put("Devices", devices);
			map("codes").put(code.getString("Code").trim().toUpperCase(), entry);
		}
	}

	// ---------------------------------------------------------------- TLS

	/** The host names of the hosts file (the one given to the JVM, else stubs/server/hosts). */
	static List<String> hostNames() throws IOException {
		String path = System.getProperty("jdk.net.hosts.file", "stubs/server/hosts");
		List<String> names = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8)) {
			String[] fields = line.replaceAll("#.*", "").trim().split("\\s+");
			for (int i = 1; i < fields.length; i++) {
				if (!names.contains(fields[i])) {
					names.add(fields[i]);
				}
			}
		}
		return names;
	}

	/**
	 * Makes (once; existing files are reused) a key pair whose certificate names every host of the
	 * hosts file, in server.p12 beside the trust store, and puts the certificate into the trust store
	 * at javax.net.ssl.trustStore (set here to target/stub-tls/truststore.p12 when not given).
	 */
	private static SSLContext prepareTls() throws Exception {
		if (System.getProperty("javax.net.ssl.trustStore") == null) {
			System.setProperty("javax.net.ssl.trustStore", new File(DEFAULT_TRUST_STORE).getAbsolutePath());
			System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		}
		File trustStore = new File(System.getProperty("javax.net.ssl.trustStore")).getAbsoluteFile();
		String trustPassword = System.getProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
		File dir = trustStore.getParentFile();
		dir.mkdirs();
		File keyStore = new File(dir, "server.p12");
		File certificate = new File(dir, "server.crt");

		if (!keyStore.exists()) {
			trustStore.delete();
			StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
			for (String host : hostNames()) {
				san.append(",dns:").append(host);
			}
			keytool("-genkeypair", "-alias", "stubserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=" + hostNames().get(0) + ", O=Replacement server", "-ext", san.toString(),
					"-keystore", keyStore.getPath(), "-storetype", "PKCS12",
					"-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
		}
		if (!trustStore.exists()) {
			keytool("-exportcert", "-rfc", "-alias", "stubserver", "-keystore", keyStore.getPath(), "-storetype", "PKCS12",
					"-storepass", STORE_PASSWORD, "-file", certificate.getPath());
			keytool("-importcert", "-noprompt", "-alias", "stubserver", "-file", certificate.getPath(),
					"-keystore", trustStore.getPath(), "-storetype", "PKCS12", "-storepass", trustPassword);
		}

		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			keys.load(in, STORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, STORE_PASSWORD.toCharArray());
		// The JVM's first TLS provider: under Robolectric that is Conscrypt, and SunJSSE then fails to
		// initialise (Conscrypt's EC parameters reject the binary curves SunJSSE sets up).
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	private static void keytool(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
		Collections.addAll(command, args);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) {
			throw new IOException("keytool " + args[0] + " failed: " + output);
		}
	}
}
