package com.talsarel.pims;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.Locale;
import java.util.UUID;

import junit.framework.Assert;

/**
 * Static helpers that keep settings in the "apiprefs" preferences file and read device and app
 * info for events.
 */
public class PIMSHelper {
	// *********************************************************************************
	// * some functions for internal use
	private static final String MPW_PIMS_APIPREFS = "apiprefs";
	private static final String MPW_PIMS_APIKEY = "apikey";
	private static final String MPW_PIMS_VENDORKEY = "vendorkey";
	private static final String MPW_PIMS_PRELIVE_KEY = "prelive";
	private static final String MPW_PIMS_ALLOW_BACKGROUND = "allowBackground";

	public static void setApiKey(Context context, String apiKey) {
		// Assert throws on a null or empty key, so nothing is stored in that case.
		Assert.assertFalse("No apikey provided", apiKey == null || apiKey.length() == 0);
		SharedPreferences settings = context.getSharedPreferences(MPW_PIMS_APIPREFS, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(MPW_PIMS_APIKEY, apiKey);
		// commit writes synchronously, so the key is stored before logging starts.
		editor.commit();
	}
	
	public static String getApiKey(Context context) {
		SharedPreferences settings = context.getSharedPreferences(MPW_PIMS_APIPREFS, 0);
		String ret = settings.getString(MPW_PIMS_APIKEY, null);
		return ret;
	}
	
	public static void setAllowBackgoundCommunication(Context context, boolean allowBackground) {
		SharedPreferences settings = context.getSharedPreferences(MPW_PIMS_APIPREFS, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(MPW_PIMS_ALLOW_BACKGROUND, allowBackground);
		editor.commit();
	}
	
	/*
	 * @param context Context
	 * @return whether background communication is allowed, true by default
	 */
	public static boolean getAllowBackgoundCommunication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(MPW_PIMS_APIPREFS, 0);
		// Defaults to true when the setting was never written.
		boolean ret = settings.getBoolean(MPW_PIMS_ALLOW_BACKGROUND, true);
		return ret;
	}
	
	public static String getPlatform() {
		return "Android";
	}

	public static String getDeviceID(Context context) {
		String id = null;
		try {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (id != null && id.equalsIgnoreCase("9774d56d682e549c")) {
				id = null; // Android ID is buggy, device id undetectable
			}
		} catch (Exception e) {}
		return id;
	}

	public static String getVendorID(Context context) {
		SharedPreferences settings = context.getSharedPreferences(MPW_PIMS_APIPREFS, 0);
		String vid = settings.getString(MPW_PIMS_VENDORKEY, null);
		// The first call generates and persists a random UUID. Later calls return the same value
		// until the app data is cleared.
		if (vid == null) {
			vid = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(MPW_PIMS_VENDORKEY, vid);
			editor.commit();
		}
		return vid;
	}
	
	public static String getDeviceModel() {
		String device = Build.MODEL;
		// Prefixes the manufacturer unless the model already starts with it, e.g. "Maker" and "X1"
		// give "Maker X1", while "Maker X1" stays unchanged.
		if (!device.startsWith(Build.MANUFACTURER)) {
			device = Build.MANUFACTURER + " " + device;
		}
		return device;
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}
	
	public static String getAppName(Context context) {
		return context.getPackageName();
	}
	
	public static String getAppVersion(Context context) {
		String appversion = "";
		try {
			PackageInfo pInfo;
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appversion = pInfo.versionName;
		} catch (Exception e) {
		}
		return appversion;
	}

	public static String getLanguage() {
		// Three-letter ISO 639-2 code, e.g. "eng". getLocale returns the readable name, e.g.
		// "English (United States)".
		return Locale.getDefault().getISO3Language();
	}

	public static String getLocale() {
		return Locale.getDefault().getDisplayName();
	}

	public static void setPrelive(Context context, boolean prelive) {
		// set prelive flag
		SharedPreferences settings = context.getSharedPreferences(MPW_PIMS_APIPREFS, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(MPW_PIMS_PRELIVE_KEY, prelive);
		editor.commit();
	}
	
	public static boolean getPrelive(Context context) {
		SharedPreferences settings = context.getSharedPreferences(MPW_PIMS_APIPREFS, 0);
		return settings.getBoolean(MPW_PIMS_PRELIVE_KEY, false);
	}
	
	public static void stopPims(Context context) {
		Log.e("PIMSHelper", "#### stopPims");
		Services s = Services.getInstance(context);
		s.stopService();
		EventLogger e = EventLogger.getInstance(context);
		e.stopLogging();
	}
	
	/**
	 * stopLogging cleared the singleton, so resume() creates a fresh logger that reloads the saved
	 * queue. Location logging stays off until start or logLoc is called again.
	 */
	public static void startPims(Context context) {
		Log.e("PIMSHelper", "#### startPims");
		Services.getInstance(context);
		Services.start(context);
		EventLogger.resume(context);
	}
}
