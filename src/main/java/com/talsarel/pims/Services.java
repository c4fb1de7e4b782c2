/*
 * Keeps a local copy of feature items fetched from a remote JSON service and answers queries about
 * them by feature name, item id, validity date, repeat limit and distance. A single instance,
 * created lazily by getInstance, loads the last serialized copy from private storage, rebuilds an
 * index by item id, then schedules run on one background thread. run fetches only once the stored
 * interval has passed since the last successful fetch. A successful fetch replaces the data under
 * the instance lock, rewrites the file, rebuilds the index, records the time and sends a local
 * broadcast. Shared preferences hold the last-update time, the interval and the per-item shown
 * times, which both the scheduler and the query methods read; most static methods forward to the
 * singleton's underscore-prefixed counterparts.
 */
package com.talsarel.pims;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The annotation silences the lint hint about HashMap with Integer keys, which poiData uses.
 */
@SuppressLint("UseSparseArrays")
public class Services implements Runnable {
	/**
	 * Returned by getInstance; stopService resets it to null, so the next call builds a fresh
	 * instance that reloads the file and schedules runs again.
	 */
	private static Services services;
	
	/**
	 * Default minimum age, in seconds, of the last successful fetch before run fetches again; used
	 * until _setRefreshInterval stores another value.
	 */
	private final int MPW_PIMS_DEFAULT_UPDATE_INTERVAL = 3 * 60 * 60; // 3 hours
	/**
	 * Period in seconds of the scheduled run; since the last-update time is written only after a
	 * successful fetch, a failed fetch is retried on the next tick, about two minutes later.
	 */
	private final int MPW_PIMS_RETRY_INTERVAL = 2 * 60; // 2 minutes

	/**
	 * Used by retrieveData unless PIMSHelper.getPrelive returns true, in which case the prelive
	 * address below is used.
	 */
	private final String MPW_PIMS_URL = "https://services.itemsvc.example/pims/api/ItemInfo/GetInfo";
	private final String MPW_PIMS_PRELIVE_URL = "https://services.itemsvc.example/pims_prelive/api/ItemInfo/GetInfo";
	/**
	 * Name of the private file holding the serialized attData; storeData writes a ".tmp" sibling
	 * first and renames it to this name.
	 */
	private final String MPW_PIMS_FILE = "pims";
	private final String MPW_PIMS_PREFS = "pimprefs";

	/**
	 * Preference keys: the last successful fetch time in milliseconds, the refresh interval in
	 * seconds, and the prefix of per-item shown times, built as prefix + feature name + "_" + item
	 * id.
	 */
	private final String MPW_PIMS_LU_KEY= "MPW_PIMS_LU_KEY";
	private final String MPW_PIMS_UI_KEY = "MPW_PIMS_UI_KEY";
	private final String MPW_PIMS_ATT_KEYPREFIX = "MPW_ATT_";

	private Context context;
	/**
	 * Single-thread scheduler; _refresh replaces it and stopService shuts it down.
	 */
	private ScheduledThreadPoolExecutor tpe;
	// Only one fetch runs at a time, across executors and instances.
	private static final Object fetchLock = new Object();
	// feature name -> list of items
	private HashMap<String, ArrayList<HashMap<String, Object>>> attData;
	// item id -> (feature name -> list of items)
	private HashMap<Integer, HashMap<String, Object>> poiData;
	
	/**
	 * Data is loaded before scheduling, so queries answer from the stored copy at once; the first
	 * run comes one second later.
	 */
	public Services(Context c) {
		// Keeps the application context rather than the caller's, since the instance outlives any
		// single caller.
		context = c.getApplicationContext();
		
		poiData = new HashMap<Integer, HashMap<String, Object>>();
		attData = new HashMap<String, ArrayList<HashMap<String, Object>>>();
		loadData();
		
		tpe = new ScheduledThreadPoolExecutor(1);
		tpe.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		tpe.scheduleAtFixedRate(this, 1, MPW_PIMS_RETRY_INTERVAL, TimeUnit.SECONDS);
	}
	
	public void run() {
		synchronized(fetchLock) {
			SharedPreferences settings = context.getSharedPreferences(MPW_PIMS_PREFS, Context.MODE_PRIVATE);
			long od = settings.getLong(MPW_PIMS_LU_KEY, 0);
			int ri = settings.getInt(MPW_PIMS_UI_KEY, MPW_PIMS_DEFAULT_UPDATE_INTERVAL);
			// With the default 10800 s and a last fetch at od, the first tick after od +
			// 10,800,000 ms fetches; od = 0, before any fetch or after _refresh, fetches on the
			// next tick.
			if(System.currentTimeMillis() - (ri * 1000L) > od) {
				retrieveData();
			}
		}
	}
	
	/**
	 * Stops further scheduled runs; a fetch already in progress is not interrupted and still
	 * updates this instance.
	 */
	public void stopService() {
		if(tpe != null) tpe.shutdown();
		services = null;
	}
	
	/**
	 * Forces a fetch about one second from now: zeroing the last-update time makes the check in
	 * run pass, and the new executor restarts the schedule with a one-second delay instead of
	 * waiting for the current two-minute tick.
	 */
	public void _refresh() {
		try {
			SharedPreferences settings = context.getSharedPreferences(MPW_PIMS_PREFS, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(MPW_PIMS_LU_KEY, 0);
			editor.commit();
			// shutdown lets a running fetch finish; fetchLock keeps the new executor's first run
			// waiting until it ends, and that run then sees the time the finished fetch recorded.
			tpe.shutdown();
			tpe = new ScheduledThreadPoolExecutor(1);
			tpe.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
			tpe.scheduleAtFixedRate(this, 1, MPW_PIMS_RETRY_INTERVAL, TimeUnit.SECONDS);
		}
		catch(Exception ex) {
			System.err.println("Error in PIMS services refresh: " + ex.getMessage());
		}
	}
	
	/**
	 * The interval is in seconds, as run multiplies it by 1000; it takes effect on the next tick
	 * without rescheduling.
	 */
	public void _setRefreshInterval(int interval) {
		SharedPreferences settings = context.getSharedPreferences(MPW_PIMS_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(MPW_PIMS_UI_KEY, interval);
		editor.commit();
	}

	public int _refreshInterval() {
		SharedPreferences settings = context.getSharedPreferences(MPW_PIMS_PREFS, Context.MODE_PRIVATE);
		int ri = settings.getInt(MPW_PIMS_UI_KEY, MPW_PIMS_DEFAULT_UPDATE_INTERVAL);
		return ri;
	}

	/**
	 * Any failure, including the missing file before the first fetch or content that does not
	 * deserialize, leaves attData empty; buildData then rebuilds poiData from whatever was loaded.
	 */
	private void loadData() {
		attData.clear();
		try {
			FileInputStream fis = context.openFileInput(MPW_PIMS_FILE);
			try {
				ObjectInputStream in = new ObjectInputStream(fis);
			    attData = (HashMap<String, ArrayList<HashMap<String, Object>>>) in.readObject();
				in.close();
			} 
			finally {
				fis.close();
			}
		}
		catch(Exception ex) {
			attData = new HashMap<String, ArrayList<HashMap<String, Object>>>();
			System.err.println("PIMS services error; exception loading data: " + ex.getMessage());
		}
		buildData();
	}
	
	/**
	 * The finished copy replaces the stored file only after it has been fully written. Errors are
	 * only logged, and the in-memory data stays in use.
	 */
	private void storeData() {
		try {
			FileOutputStream fos = context.openFileOutput(MPW_PIMS_FILE + ".tmp", Context.MODE_PRIVATE);
			try {
				ObjectOutputStream out = new ObjectOutputStream(fos);  
				out.writeObject(attData);  
				out.close();
			}
			finally {
				fos.close();
			}
			context.getFileStreamPath(MPW_PIMS_FILE + ".tmp").renameTo(context.getFileStreamPath(MPW_PIMS_FILE));
		}
		catch(Exception ex) {
			System.err.println("PIMS services error; exception storing data: " + ex.getMessage());
		}
	}
	
	/**
	 * Inverts attData into poiData, adding each item map itself, not a copy, under its ItemId and
	 * feature name. One id can therefore hold several items per feature: feature "A" with two
	 * items both carrying ItemId 7 gives poiData[7]["A"] as a list of both.
	 */
	private void buildData() {
		poiData.clear();
		
		try {
			for(String attName: attData.keySet()) {
				ArrayList<HashMap<String, Object>> vData = attData.get(attName);
				for(Iterator<HashMap<String, Object>> i = vData.iterator(); i.hasNext();) {
					HashMap<String, Object> d = i.next();
					
					if(d.containsKey("ItemId")) {
						// The cast requires ItemId to be an Integer; any exception is caught below
						// and ends the build, leaving poiData holding only the items handled so
						// far.
						Integer poiid = (Integer) d.get("ItemId");
						
						HashMap<String, Object> pd;
						ArrayList<Object> pp;
						
						if(poiData.containsKey(poiid)) {
							pd = poiData.get(poiid);
						}
						else {
							pd = new HashMap<String, Object>();
							poiData.put(poiid, pd);
						}
						
						if(pd.containsKey(attName)) {
							pp = (ArrayList<Object>) pd.get(attName);
						}
						else {
							pp = new ArrayList<Object>();
							pd.put(attName, pp);
						}
						
						pp.add(d);
					}
					else {
						System.err.println("PIMS services error; missing ItemId in data");
					}
				}
			}
		}
		catch(Exception ex) {
			System.err.println("PIMS services error; exception in buildData: " + ex.getMessage());
		}
	}
	
	/**
	 * Recursively turns org.json values into HashMap, ArrayList, Number, Boolean, String and Date
	 * values, the form storeData serializes. Object members that are JSON null become Java null;
	 * any other value type throws, which aborts retrieveData through its catch.
	 */
	private Object unJson(Object j) throws Exception {
		Object o;
		
		if(j instanceof JSONObject) {
			HashMap<String,Object> ht = new HashMap<String, Object>();

			JSONObject jo = (JSONObject) j;
			Iterator<String> i = jo.keys();
			while(i.hasNext()) {
				String key = i.next();
				if(jo.isNull(key)) ht.put(key, null);
				else ht.put(key, unJson(jo.get(key)));
			}
			
			return ht;
		}
		else if(j instanceof JSONArray) {
			ArrayList<Object> al = new ArrayList<Object>();
			
			JSONArray ja = (JSONArray) j;
			for(int i = 0; i < ja.length(); i++) {
				al.add(unJson(ja.get(i)));
			}
			
			return al;
		}
		else if(j instanceof Number) {
			return (Number) j;
		}
		else if(j instanceof Boolean) {
			return (Boolean) j;
		}
		else if(j instanceof String) {
			String t = (String) j;
			// "/Date(millis[+-hhmm])/" strings become Date objects
			if(t.length() > 10 && t.startsWith("/Date(")) {
				if(t.endsWith(")/")) {
					String di = t.substring(6, t.length() - 2);
					int offset = 0;
					// Example: "/Date(1500000000000+0200)/" gives di "1500000000000+0200"; the
					// fifth character from the end is '+', so hours 2 and minutes 0 are read,
					// giving offset 120, and di is cut to "1500000000000" before Long.parseLong.
					// Without a sign there, di is parsed whole.
					char c = di.charAt(di.length() - 5);
					if(c == '+' || c == '-') {
						int hours = Integer.parseInt(di.substring(di.length() - 4, di.length() - 2));
						int minutes = Integer.parseInt(di.substring(di.length() - 2));
						offset = (hours * 60 + minutes);
						if(c == '-') offset = -offset;
						di = di.substring(0, di.length() - 5);
					}
					long timestamp = Long.parseLong(di);
					// The milliseconds are UTC; the offset only names the sender's zone.
					o = new Date(timestamp);
				}
				else {
					o = t;
				}
			}
			else {
				o = t;
			}
		}
		else {
			throw new Exception("Unexpected item in json: " + j + "[" + j.getClass().getName() + "]");
		}

		return o;
	}
	
	/**
	 * Posts a JSON description of the device and app, and on HTTP 200 replaces all features with
	 * the reply's "Features" array. Any other status code or any exception leaves the data and the
	 * last-update time untouched, so the next tick tries again; the connection is disconnected in
	 * finally.
	 */
	private void retrieveData() {
		HttpURLConnection con = null;
		try {
			String apikey = PIMSHelper.getApiKey(context);
			// With no API key nothing is sent, and run calls again on every due tick until a key
			// is available.
			if(apikey == null || apikey.length() <= 0) {
				System.err.println("PIMS services error; API key not found.");
				return;
			}

			// prepare json container
			JSONObject d = new JSONObject();
			d.put("k", apikey);
			d.put("d", PIMSHelper.getDeviceID(context));
			d.put("v", PIMSHelper.getVendorID(context));
			d.put("u", "");
			
			JSONObject o = new JSONObject();
			o.put("pl", PIMSHelper.getPlatform());
			o.put("dm", PIMSHelper.getDeviceModel());
			o.put("os", PIMSHelper.getOSVersion());
			o.put("an", PIMSHelper.getAppName(context));
			o.put("av", PIMSHelper.getAppVersion(context));
			o.put("lc", PIMSHelper.getLanguage());
			o.put("lo", PIMSHelper.getLocale());
			o.put("pv", "1.1");
			
			d.put("o", o);
			
			// encode json container to string and to byte array
			String jsonString = d.toString();
			// The body is encoded as UTF-8 once, so Content-Size carries its byte count, which
			// differs from the string length for non-ASCII text.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			baos.write(jsonString.getBytes(Charset.forName("UTF-8")));
			baos.close();

			URL url = new URL(PIMSHelper.getPrelive(context) ? MPW_PIMS_PRELIVE_URL : MPW_PIMS_URL);
			con = (HttpURLConnection) url.openConnection(); 
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json"); 
			con.setRequestProperty("Content-Size", "" + baos.size());
			con.setRequestProperty("Accept", "application/json");

			// Connecting and reading may each wait up to 90 seconds, and fetchLock stays held
			// meanwhile.
			con.setConnectTimeout(90000);
			con.setReadTimeout(90000);
			
			con.setDoOutput(true);
			con.setDoInput(true);
			con.connect();
			
			// send json container
			BufferedOutputStream bos = new BufferedOutputStream(con.getOutputStream());
			bos.write(baos.toByteArray());
			bos.close();
			
			if(con.getResponseCode() == 200) {
				StringBuffer sb = new StringBuffer();
		        BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
		        while(true) {
		            String line = br.readLine();
		            if(line == null) break;
		            sb.append(line);
		        }
		        br.close();
				String retjson = sb.toString();
				
				JSONObject js = new JSONObject(retjson);
				HashMap<String, ArrayList<HashMap<String,Object>>> features = attData;
				if(js != null) {
					// A 200 reply whose "Features" member is missing or null yields an empty map,
					// which then replaces all stored features.
					features = new HashMap<String, ArrayList<HashMap<String,Object>>>();
					if(!js.isNull("Features")) {
						JSONArray fs = js.getJSONArray("Features");
						for(int i = 0; i < fs.length(); i++) {
							JSONObject f = fs.getJSONObject(i);
							String featureName = f.getString("Feature");
							JSONArray items = f.getJSONArray("Items");
							
							// Each feature's items must be a JSON array of objects, so unJson
							// returns an ArrayList of HashMaps; a later feature with the same name
							// replaces an earlier one.
							features.put(featureName, (ArrayList<HashMap<String, Object>>) unJson(items));
						}
					}
				}
				
				// Swapping, storing and rebuilding under the instance lock keeps the synchronized
				// readers from seeing the new attData alongside the old poiData.
				synchronized(this) {
					attData = features;
					storeData();
					buildData();
				}
				
				SharedPreferences settings = context.getSharedPreferences(MPW_PIMS_PREFS, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				// Recorded only after the new data is in place; run compares this time against the
				// interval.
				editor.putLong(MPW_PIMS_LU_KEY, System.currentTimeMillis());
				editor.commit();
				
				android.support.v4.content.LocalBroadcastManager lbcm = LocalBroadcastManager.getInstance(context);
				// Receivers registered with LocalBroadcastManager for "MPW_PIMS_REFRESH" are told
				// that new data is available.
				lbcm.sendBroadcast(new Intent("MPW_PIMS_REFRESH"));		
			}
			else {
				System.err.println("PIMS services error; response code in retrieveData: " + con.getResponseCode());
			}
		}
		catch(Exception ex) {
			System.err.println("PIMS services error; exception in retrieveData: " + ex);
		}
		finally {
			if(con != null) con.disconnect();
		}
	}
	
	/**
	 * Returns the live inner map for the id, or null for an unknown id; a later fetch builds new
	 * maps rather than changing this one.
	 */
	public synchronized HashMap<String, Object> _getFeaturesForPOI(int poi) {
		return poiData.get(poi);
	}

	/**
	 * Returns the list for one feature at one item id, or null when either the id or the feature
	 * is absent.
	 */
	public ArrayList<HashMap<String,Object>> _getFeature(String name, int poi) {
		HashMap<String, Object> d = _getFeaturesForPOI(poi);
		if(d == null) return null;
		return (ArrayList<HashMap<String, Object>>) d.get(name);
	}

	public synchronized ArrayList<HashMap<String,Object>> _getPOIsForFeature(String name) {
		return attData.get(name);
	}
	
	/**
	 * Sorts the stored list in place, so the new order also shows through _getPOIsForFeature and
	 * _getAllData until a fetch replaces the list. Items sort by Group, then Order, both
	 * ascending, and a missing or non-Integer value counts as 0.
	 */
	public synchronized ArrayList<HashMap<String,Object>> _getSortedPOIsForFeature(String name) {
		ArrayList<HashMap<String, Object>> arr = _getPOIsForFeature(name);
		if(arr != null) {
			Collections.sort(arr, new Comparator<HashMap<String, Object>>() {
				@Override
				public int compare(HashMap<String, Object> d1, HashMap<String, Object> d2) {
					int ret = -1;
					
					int group1 = 0;
					int group2 = 0;
					if(d1.containsKey("Group")) {
						Object obj = d1.get("Group");
						if(obj != null && obj instanceof Integer) {
							group1 = (Integer) obj;
						}
					}
					if(d2.containsKey("Group")) {
						Object obj = d2.get("Group");
						if(obj != null && obj instanceof Integer) {
							group2 = (Integer) obj;
						}
					}
					
					int order1 = 0;
					int order2 = 0;
					if(d1.containsKey("Order")) {
						Object obj = d1.get("Order");
						if(obj != null && obj instanceof Integer) {
							order1 = (Integer) obj;
						}
					}
					if(d2.containsKey("Order")) {
						Object obj = d2.get("Order");
						if(obj != null && obj instanceof Integer) {
							order2 = (Integer) obj;
						}
					}
					
					// Example: {Group 1, Order 5} against {Group 1, Order 2} gives 1, so the
					// second sorts first; {Group 0} against {Group 1} gives -1 whatever the
					// orders.
					ret = (group1 == group2) ? (order1 == order2 ? 0 : (order1 >= order2 ? 1 : -1)) : (group1 >= group2) ? 1 : -1;

					return ret;
				}				
			});
		}
		return arr;
	}
	
	/**
	 * Keeps items whose DateFrom is not after date and whose DateTo is not before it, so both
	 * bounds are inclusive and each is ignored when absent or not a Date; then applies the
	 * shown-time limit. An unknown feature gives an empty list, not null.
	 */
	public ArrayList<HashMap<String,Object>> _getSortedPOIsForFeatureAndValidForDate(String name, Date date) {
		ArrayList<HashMap<String, Object>> arr = _getSortedPOIsForFeature(name);
		ArrayList<HashMap<String, Object>> ret = new ArrayList<HashMap<String,Object>>();
		if(arr != null) {
			for(Iterator<HashMap<String, Object>> i = arr.iterator(); i.hasNext();) {
				HashMap<String, Object> d = i.next();
				Date df = null, dt = null;
				int repeatPeriod = -1;
				if(d.containsKey("DateFrom")) {
					Object dfo = d.get("DateFrom");
					if(dfo instanceof Date) {
						df = (Date) dfo;
					}
				}
				if(d.containsKey("DateTo")) {
					Object dto = d.get("DateTo");
					if(dto instanceof Date) {
						dt = (Date) dto;
					}
				}
				if(d.containsKey("RepeatPeriod")) {
					Object drp = d.get("RepeatPeriod");
					if(drp instanceof Number) {
						repeatPeriod = ((Number) drp).intValue();
					}
				}

				boolean include = true;
				if(df != null && df.after(date)) {
					include = false;
				}
				if(dt != null && dt.before(date)) {
					include = false;
				}
				
				// a repeat period of 0 means show only once, otherwise wait that many seconds after last shown
				if(repeatPeriod >= 0 && d.containsKey("ItemId")) {
					int poiid = -1;
					Object dit = d.get("ItemId");
					
					if(dit instanceof Number) {
						poiid = ((Number) dit).intValue();
					}
					
					// An ItemId that is absent, negative or not a Number skips the shown-time
					// limit.
					if(poiid >= 0) {
						SharedPreferences settings = context.getSharedPreferences(MPW_PIMS_PREFS, Context.MODE_PRIVATE);
						// The time comes from _markFeatureForPOIAsShown, or is -1 if never
						// recorded, and it is checked against the current clock, not date. With
						// RepeatPeriod 3600 and a shown time T, the item is hidden until T +
						// 3,600,000 ms; never shown, it is included.
						long attTimestamp = settings.getLong(MPW_PIMS_ATT_KEYPREFIX + name + "_" + poiid, -1);
						if(repeatPeriod == 0 && attTimestamp >= 0) {
							include = false;
						}
						else if((repeatPeriod * 1000L) + attTimestamp > System.currentTimeMillis()) {
							include = false;
						}
					}
				}
				
				if(include) {
					ret.add(d);
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Narrows the sorted, date-filtered list to items with numeric Lat, Lon and Radius whose
	 * distance from location, in metres from Location.distanceTo, is at most Radius; items lacking
	 * any of the three are dropped.
	 */
	public ArrayList<HashMap<String,Object>> _getPOIsInRangeForFeatureValidForDate(String name, Location location, Date date) {
		ArrayList<HashMap<String, Object>> arr = _getSortedPOIsForFeatureAndValidForDate(name, date);
		ArrayList<HashMap<String, Object>> ret = new ArrayList<HashMap<String,Object>>();
		if(arr != null) {
			for(Iterator<HashMap<String, Object>> i = arr.iterator(); i.hasNext();) {
				HashMap<String, Object> d = i.next();
				
				Number nlat = null, nlon = null, nrad = null;

				if(d.containsKey("Lat")) {
					Object nolat = d.get("Lat");
					if(nolat != null && nolat instanceof Number) {
						nlat = (Number) nolat;
					}
				}
				if(d.containsKey("Lon")) {
					Object nolon = d.get("Lon");
					if(nolon != null && nolon instanceof Number) {
						nlon = (Number) nolon;
					}
				}
				if(d.containsKey("Radius")) {
					Object norad = d.get("Radius");
					if(norad != null && norad instanceof Number) {
						nrad = (Number) norad;
					}
				}
				
				boolean include = true;
				if(nlat == null || nlon == null || nrad == null) {
					include = false;
				}
				else {
					double lat = nlat.doubleValue();
					double lon = nlon.doubleValue();
					float radius = nrad.floatValue();
					
					// The provider name is only a label; this Location serves just to measure
					// distance.
					Location l = new Location("thepoi");
					l.setLatitude(lat);
					l.setLongitude(lon);
					
					float distance = location.distanceTo(l);
					if(distance > radius) {
						include = false;
					}
				}
				if(include) {
					ret.add(d);
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Passes the current time as the date; the shown-time limit reads the current clock in either
	 * case.
	 */
	public ArrayList<HashMap<String,Object>> _getPOIsInRangeForFeatureValidNow(String name, Location location) {
		return _getPOIsInRangeForFeatureValidForDate(name, location, new Date());
	}
	
	/**
	 * The stored time makes _getSortedPOIsForFeatureAndValidForDate hide this item until its
	 * RepeatPeriod has passed, or for good when the period is 0.
	 */
	public void _markFeatureForPOIAsShown(String name, int poiId) {
		SharedPreferences settings = context.getSharedPreferences(MPW_PIMS_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(MPW_PIMS_ATT_KEYPREFIX + name + "_" + poiId, System.currentTimeMillis());
		editor.commit();
	}
	
	/**
	 * Returns the live map of all features; each successful fetch replaces it rather than changing
	 * it.
	 */
	public synchronized HashMap<String,ArrayList<HashMap<String,Object>>> _getAllData(){
		return attData;
	}
	
	
	/**
	 * Only the context passed on the first call creates the instance; later contexts are ignored
	 * until stopService clears it.
	 */
	public static synchronized Services getInstance(Context context) {
		if(services == null) {
			services = new Services(context);
		}
		return services;
	}
	
	public static void start(Context context) {
		Services.getInstance(context);
	}
	
	/**
	 * Creates an instance if none exists, which loads data and schedules runs, and then stops
	 * those runs.
	 */
	public static void stop(Context context) {
		Services.getInstance(context).stopService();
	}
	
	public static HashMap<String, Object> getFeaturesForPOI(Context context, int poi) {
		return Services.getInstance(context)._getFeaturesForPOI(poi);
	}
	
	/**
	 * Returns only the first item for the feature at that id, or null when there is none;
	 * getMultipleFeature returns the whole list.
	 */
	public static HashMap<String, Object> getFeature(Context context, String name, int poi) {
		ArrayList<HashMap<String, Object>> list = Services.getInstance(context)._getFeature(name, poi);
		return list != null && list.size() != 0 ? list.get(0) : null;
	}
	
	public static ArrayList<HashMap<String, Object>> getMultipleFeature(Context context, String name, int poi) {
		return Services.getInstance(context)._getFeature(name, poi);
	}
	
	public static ArrayList<HashMap<String,Object>> getPOIsForFeature(Context context, String name) {
		return Services.getInstance(context)._getPOIsForFeature(name);
	}
	
	public static ArrayList<HashMap<String,Object>> getSortedPOIsForFeature(Context context, String name) {
		return Services.getInstance(context)._getSortedPOIsForFeature(name);
	}

	public static ArrayList<HashMap<String,Object>> getSortedPOIsForFeatureAndValidForDate(Context context, String name, Date date) {
		return Services.getInstance(context)._getSortedPOIsForFeatureAndValidForDate(name, date);
	}

	public static ArrayList<HashMap<String,Object>> getPOIsInRangeForFeatureValidForDate(Context context, String name, Location location, Date date) {
		return Services.getInstance(context)._getPOIsInRangeForFeatureValidForDate(name, location, date);
	}

	public static ArrayList<HashMap<String,Object>> getPOIsInRangeForFeatureValidNow(Context context, String name, Location location) {
		return Services.getInstance(context)._getPOIsInRangeForFeatureValidNow(name, location);
	}
	
	public static void markFeatureForPOIAsShown(Context context, String name, int poiId) {
		Services.getInstance(context)._markFeatureForPOIAsShown(name, poiId);
	}

	public static void refresh(Context context) {
		Services.getInstance(context)._refresh();
	}

	public static void setRefreshInterval(Context context, int interval) {
		Services.getInstance(context)._setRefreshInterval(interval);
	}
	
	public static int refreshInterval(Context context) {
		return Services.getInstance(context)._refreshInterval();
	}
	
	public static HashMap<String,ArrayList<HashMap<String,Object>>> getAllData(Context context){
		return Services.getInstance(context)._getAllData();
	}
	
}
