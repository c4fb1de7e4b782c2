// Stand-in for the maker's servers: reads the replacement server's data files (stubs/server/data).
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data files are JSON with a leading "//" comment (org.json skips comments). Dates in the data
 * are ISO strings ("2014-06-02" or "2014-06-02T08:00:00Z"); replies carry them as "/Date(ms)/".
 */
final class Data {

	private Data() {
	}

	/** The data folder sits beside the hosts file given to the JVM; else stubs/server/data under the working dir. */
	static File dir() {
		String hosts = System.getProperty("jdk.net.hosts.file");
		if (hosts != null) {
			File dir = new File(new File(hosts).getAbsoluteFile().getParentFile(), "data");
			if (dir.isDirectory()) {
				return dir;
			}
		}
		return new File("stubs/server/data").getAbsoluteFile();
	}

	static File file(String name) {
		return new File(dir(), name);
	}

	static String text(String name) throws IOException {
		return new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8);
	}

	static JSONObject object(String name) throws IOException, JSONException {
		return new JSONObject(text(name));
	}

	static JSONArray array(String name) throws IOException, JSONException {
		return new JSONArray(text(name));
	}

	static long millis(String isoDate) {
		if (isoDate.length() == 10) {
			return LocalDate.parse(isoDate).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
		}
		return Instant.parse(isoDate).toEpochMilli();
	}

	static String jsonDate(long millis) {
		return "/Date(" + millis + ")/";
	}

	/** Reads "/Date(ms)/" (an offset such as "+0200" after the digits is ignored); -1 if absent or malformed. */
	static long parseJsonDate(String value) {
		if (value == null || !value.startsWith("/Date(")) {
			return -1;
		}
		int end = 6;
		if (end < value.length() && value.charAt(end) == '-') {
			end++;
		}
		while (end < value.length() && Character.isDigit(value.charAt(end))) {
			end++;
		}
		try {
			return Long.parseLong(value.substring(6, end));
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
