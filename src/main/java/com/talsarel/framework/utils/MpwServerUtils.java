package com.talsarel.framework.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.google.gson.Gson;
import com.talsarel.framework.R;
import com.talsarel.framework.settings.MpwSettings;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Calls to the MPW web services (JSON or form POST over HttpURLConnection), file download and
 * network state. The web calls block, so run them off the UI thread.
 */
public class MpwServerUtils {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final int TIMEOUT_MILLIS = 90000;

	/**
	 * Base URL of the MPW JSON service from R.string.mpw_service_url; it ends in "/" so the
	 * operation name can be appended.
	 */
	public static String getServiceUrl(Context context) {
		return context.getString(R.string.mpw_service_url);
	}

	/**
	 * POSTs the body as JSON and parses the reply as a JSON object. Throws on I/O errors, a non-2xx
	 * reply or a reply that is not a JSON object.
	 */
	public static JSONObject executeHttpPost(String url, JSONObject body) throws Exception {
		return new JSONObject(executeHttpPostStringResult(url, body));
	}

	/**
	 * Same request as executeHttpPost; returns the reply body as it came.
	 */
	public static String executeHttpPostStringResult(String url, JSONObject body) throws Exception {
		return post(url, "application/json; charset=utf-8", body.toString());
	}

	/**
	 * POSTs the pairs form-urlencoded (UTF-8) and maps the JSON reply onto type with Gson.
	 */
	public static <T> T postDataForm(String url, List<NameValuePair> form, Class<T> type) throws Exception {
		String reply = post(url, "application/x-www-form-urlencoded; charset=utf-8", URLEncodedUtils.format(form, "UTF-8"));
		return new Gson().fromJson(reply, type);
	}

	/**
	 * Sends the request with HTTP Basic auth from MpwSettings and returns the reply body.
	 */
	private static String post(String url, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF8);
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", contentType);
			con.setRequestProperty("Accept", "application/json");
			String credentials = MpwSettings.serviceAuthenticationUser + ":" + MpwSettings.serviceAuthenticationPass;
			con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(UTF8), Base64.NO_WRAP));
			con.setConnectTimeout(TIMEOUT_MILLIS);
			con.setReadTimeout(TIMEOUT_MILLIS);
			con.setDoOutput(true);
			con.setFixedLengthStreamingMode(bytes.length);

			OutputStream os = con.getOutputStream();
			try {
				os.write(bytes);
			} finally {
				os.close();
			}

			int code = con.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			return new String(readAll(con.getInputStream()), UTF8);
		} finally {
			con.disconnect();
		}
	}

	private static byte[] readAll(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) != -1) {
				baos.write(buffer, 0, n);
			}
			return baos.toByteArray();
		} finally {
			is.close();
		}
	}

	/**
	 * GETs the URL into dest, replacing it. Throws on I/O errors or a non-2xx reply; a partly
	 * written file is deleted.
	 */
	public static void downloadFromUrl(String url, File dest, Context context) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(TIMEOUT_MILLIS);
			con.setReadTimeout(TIMEOUT_MILLIS);
			int code = con.getResponseCode();
			if (code < 200 || code > 299) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			InputStream is = con.getInputStream();
			OutputStream os = new FileOutputStream(dest, false);
			boolean complete = false;
			try {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = is.read(buffer)) != -1) {
					os.write(buffer, 0, n);
				}
				complete = true;
			} finally {
				os.close();
				is.close();
				if (!complete) {
					dest.delete();
				}
			}
		} finally {
			con.disconnect();
		}
	}

	/**
	 * True only with an active network and a CONNECTED mobile or wifi network.
	 */
	public static boolean isInternetConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null || cm.getActiveNetworkInfo() == null) {
			return false;
		}
		NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return (mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED)
				|| (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED);
	}

	/**
	 * True only with an active network and a CONNECTED wifi network.
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null || cm.getActiveNetworkInfo() == null) {
			return false;
		}
		NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED;
	}

	/**
	 * Any connection when MpwSettings.sendOnAllConnections is set, otherwise wifi only. The app's
	 * own setting (Settings.setSendOnAllConnections) does not change MpwSettings.
	 */
	public static boolean isInternetTrafficAllowed(Context context) {
		return MpwSettings.sendOnAllConnections ? isInternetConnected(context) : isWifiConnected(context);
	}
}
