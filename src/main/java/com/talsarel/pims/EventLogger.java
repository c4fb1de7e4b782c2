package com.talsarel.pims;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton event queue. Events stay in memory, are written to a private file on timer ticks when
 * newer ones exist, and are posted as one gzipped JSON batch at most once per send interval unless
 * a start event forces a send. It also receives passive location fixes.
 */
public class EventLogger implements LocationListener, Runnable {
	// *************************************************************************************************
	// ** private constants
	private static final String MPW_STOREFILE = "evntlg.ser";
	private static final String MPW_LOGURL = "https://services.eventlog.example/pims/api/log/logevent";
	
	/**
	 * All intervals are in seconds and are multiplied by 1000 where they are compared with
	 * millisecond timestamps.
	 */
	private static final int MPW_LOCLOG_INTERVAL = 600;
	private static final int MPW_LOGCHK_INTERVAL = 10;
	private static final int MPW_LOGSND_INTERVAL = 900;
	/**
	 * Queue cap: log() drops the oldest events beyond this, so at most 2500 are saved or sent.
	 */
	private static final int MPW_MAXEVENTS = 2500;
	
	
	// ** private fields
	private boolean logLoc;	
	private Context context;
	private ScheduledThreadPoolExecutor tpe;
	private ArrayList<LogEvent> events;
	private LocationManager locManager;
	private boolean sendNow;
	private final String MPW_PIMS_LOGPREFS = "pimlogprefs";
	private final String MPW_PIMS_LOGSEND_KEY = "MPW_PIMS_LOGSEND_KEY";
	private final String MPW_PIMS_LOGSAVE_KEY = "MPW_PIMS_LOGSAVE_KEY";
	private long lastLocDate = 0;

	// *************************************************************************************************
	// ** constructor
	public EventLogger(Context context) {
		super();
		events = new ArrayList<LogEvent>();
		// The application context is held because the singleton outlives any activity that created
		// it.
		this.context = context.getApplicationContext();
		// Restores the saved queue before the timer starts, so the first tick sees it.
		this.loadEvents();
		sendNow = false;
		// start timer to write created events to storage
		tpe = new ScheduledThreadPoolExecutor(1);
		// Pending delayed runs are dropped on shutdown, so no new tick starts after stopLogging.
		tpe.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		// The first run is after 10 s, then every 10 s on the single pool thread. run() both saves
		// and sends.
		tpe.scheduleAtFixedRate(this, MPW_LOGCHK_INTERVAL, MPW_LOGCHK_INTERVAL, TimeUnit.SECONDS);
	}
	
	// *************************************************************************************************
	// ** methods
	public void setLogLoc(boolean logLoc) {
		this.logLoc = logLoc;
		if (this.logLoc)
			startLocationHandling();
		else
			stopLocationHandling();
	}

	public boolean logLoc() {
		return logLoc;
	}

	/**
	 * Any failure, such as no file yet or unreadable data, gives an empty queue instead of an
	 * error.
	 */
	private void loadEvents() {
		//read events from file
        try {
           FileInputStream fis = context.openFileInput(MPW_STOREFILE);
           ObjectInputStream in = new ObjectInputStream(fis);
           events = (ArrayList<LogEvent>) in.readObject();
           in.close();
           fis.close();
        } catch(Exception ex) {
        	events = new ArrayList<LogEvent>();
        }
	}
	
	/**
	 * Overwrites the file with the whole current queue. Failures are swallowed, so callers cannot
	 * tell whether the write happened.
	 */
	private void saveEvents() {
		//store events to file
		try {
			FileOutputStream fos = context.openFileOutput(MPW_STOREFILE,Context.MODE_PRIVATE);
	    	ObjectOutputStream out;
            out = new ObjectOutputStream(fos);
            out.writeObject(events);
            out.close();
            fos.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Events are cleared only on HTTP 200. The finally block saves the queue in every case,
	 * including the early return for a missing key.
	 */
	private void sendEvents() {
		try {
			JSONArray sd = new JSONArray();
			for (LogEvent e : events) {
				sd.put(e.jsonMe());
			}
			String apikey = PIMSHelper.getApiKey(context);
			if(apikey == null || apikey.length() <= 0) {
				System.err.println("PIMS eventlogger error; API key not found");
				return;
			}
			
			JSONObject json = new JSONObject();
			json.put("k", apikey); // key
			json.put("d", PIMSHelper.getDeviceID(context)); // device id
			json.put("v", PIMSHelper.getVendorID(context)); // vendor id
			json.put("u", ""); // user
			json.put("p", PIMS.PIMS_VERSION);
			json.put("l", PIMSHelper.getAppVersion(context)); // app version
			json.put("s", PIMSHelper.getPlatform());
			json.put("e", sd);
			String jsonString = json.toString();
			
			// The 10 KiB buffer is only the starting size and grows as needed.
			ByteArrayOutputStream baos = new ByteArrayOutputStream( 10240 );
			GZIPOutputStream gout = new GZIPOutputStream( baos );
			gout.write( jsonString.getBytes( Charset.forName("UTF-8") ));
			// Closing finishes the gzip trailer, so baos must not be read before this.
			gout.close();		
			
			URL url = new URL(MPW_LOGURL);
			
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Encoding", "gzip");
			con.setRequestProperty("Content-Type", "application/json");
			// This is the compressed length in bytes.
			con.setRequestProperty("Content-Size", "" + baos.size());
			con.setRequestProperty("Accept", "application/json");
			con.setDoOutput(true);
			con.setDoInput(true);
			con.connect();
			
			BufferedOutputStream bos = new BufferedOutputStream(con.getOutputStream());
			bos.write(baos.toByteArray());
			bos.close();
		
			// Any other response code keeps the events for the next send.
			if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// only clear if events were successfully sent, otherwise store them for next try
				events.clear();
			}  
		} catch (Exception ex) {
			System.err.println("PIMS eventlogger error; exception in sendEvents: "+ex.getMessage());
		} finally {
			this.saveEvents();
		}
	}
	
	public void log(LogEvent event) {
		events.add(event);
		// An "AA" event makes the next timer tick send regardless of the send interval.
		if(event.getName().equals("AA")) // force event send when a start event is logged
			sendNow = true;
		// Trims from the front, e.g. with 2501 queued events the first one is removed.
		if(events.size() > MPW_MAXEVENTS) {
			while(events.size() > MPW_MAXEVENTS) {
				events.remove(0); //drop the oldest events if more than MPW_MAXEVENTS events are queued
			}
		}
	}
	
	public void startLocationHandling() {
		// Registers at most one listener. It does nothing when location logging is off or a
		// listener is already registered.
		if (this.logLoc() && locManager == null) {
			locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// The passive provider only delivers fixes that other apps request. With no minimum
			// time or distance, rate limiting happens in onLocationChanged. Fixes arrive on the
			// main looper, as sessions are also created from background threads.
			locManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, this, Looper.getMainLooper());
		}
	}
	
	public void stopLocationHandling() {
		if (locManager != null)
			locManager.removeUpdates(this);
		locManager = null;
	}

	@Override
	public void onLocationChanged(Location location) {
		long timestamp = location.getTime();
		// Logs "UL" only when the fix is more than 600000 ms newer than the last logged one.
		// Because lastLocDate starts at 0, the first fix with a positive time is logged.
		if (lastLocDate + MPW_LOCLOG_INTERVAL * 1000 < timestamp) {
			LogEvent e = new LogEvent();
			e.setLatitude(location.getLatitude());
			e.setLongitude(location.getLongitude());
			e.setName("UL");
			e.setTimestamp(timestamp);
			this.log(e);
			lastLocDate = timestamp;
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	public void pauseLogging() {
		// Saving right away persists the pause event without waiting for the next tick.
		logEvent(context, "AB"); // add pause event to logfile
		this.saveEvents();
	}

	/**
	 * The "AA" event sets sendNow, so this device info goes out on the next tick.
	 */
	public void resumeLogging() {
		startLocationHandling();
		Map<String,String> d = new HashMap<String,String>();
		d.put("pl", PIMSHelper.getPlatform());
		d.put("dm", PIMSHelper.getDeviceModel());
		d.put("os", PIMSHelper.getOSVersion());
		d.put("an", PIMSHelper.getAppName(context));
		d.put("av", PIMSHelper.getAppVersion(context));
		d.put("lc", PIMSHelper.getLanguage());
		d.put("lo", PIMSHelper.getLocale());		
		logEvent(context, "AA", d); // add start event to logfile
	}
	
	public void stopLogging() {
		// Stops new ticks; a tick already running may still finish.
		tpe.shutdown();		
		stopLocationHandling();
		this.saveEvents();
		// The next getInstance builds a new logger that reloads the saved file.
		mpwEventLogger = null;
	}

	
	// *************************************************************************************************
	// ** runnable implementation for timer; write event storage
	@Override
	public void run() {
		// Save step: the file is rewritten only when the last event's timestamp is after the save
		// time stored in preferences.
		SharedPreferences settings = context.getSharedPreferences(MPW_PIMS_LOGPREFS, 0);
		long saveTime = settings.getLong(MPW_PIMS_LOGSAVE_KEY, 0);
		if (events.size() > 0 && events.get(events.size()-1).getTimestamp() > saveTime) {
			// only save if there are events and if there are events newer than last save time
			this.saveEvents();
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(MPW_PIMS_LOGSAVE_KEY, System.currentTimeMillis());
			editor.commit();
		}
		long sendTime = settings.getLong(MPW_PIMS_LOGSEND_KEY, 0);	
		// Send step: due when sendNow is set or more than 900000 ms have passed. The send time is
		// recorded even after a failed post, so a failed batch waits a full interval.
		if(sendNow || System.currentTimeMillis() - (MPW_LOGSND_INTERVAL * 1000) > sendTime) {
			if (events.size() > 0) {
				// only send if there are events
				this.sendEvents();
				SharedPreferences.Editor editor;
				editor = settings.edit();
				editor.putLong(MPW_PIMS_LOGSEND_KEY, System.currentTimeMillis());
				editor.commit();
			}
			// Cleared even when the queue was empty, so a forced send is not carried over.
			sendNow = false;
		}
	}
	
	// *************************************************************************************************
	// ** logEvent singleton functions
	
	@Override
	protected void finalize() throws Throwable {
		this.saveEvents();
		super.finalize();
	}
	
	private static EventLogger mpwEventLogger = null;
	
	/**
	 * Later contexts are ignored once an instance exists.
	 */
	public static synchronized EventLogger getInstance(Context context) {
		if (mpwEventLogger == null) {
			mpwEventLogger = new EventLogger(context);
		}
		return mpwEventLogger;
	}
	
	public static void start(Context context, boolean loc) {
		// only call this at startup of application
		EventLogger e = EventLogger.getInstance(context);
		e.setLogLoc(loc);
	}

	public static void stop(Context context) {
		// only call this at end of application life
		EventLogger e = EventLogger.getInstance(context);
		e.stopLogging();
	}
	
	public static void pause(Context context) {
		// only call this when using session calls instead of start()/stop()
		EventLogger e = EventLogger.getInstance(context);
		e.pauseLogging();
	}
	
	public static void resume(Context context) {
		// only call this when using session calls instead of start()/stop()
		EventLogger e = EventLogger.getInstance(context);
		e.resumeLogging();
	}
	
	public static void logLoc(Context context, boolean loc) {
		// set this at any time to enable or disable location logging, does not register a second location listener
		EventLogger e = EventLogger.getInstance(context);
		e.setLogLoc(loc);
	}
	
	public static void logLocEvent(Context context, String event, double lat, double lon, int itemID, Map<String,String> parameters) {
		LogEvent e = new LogEvent();
		e.setName(event);
		e.setLatitude(lat);
		e.setLongitude(lon);
		e.setItemID(itemID);
		e.setTimestamp(System.currentTimeMillis());
		e.setParameters(parameters);
		EventLogger logger = EventLogger.getInstance(context);
		logger.log(e);
	}
	
	public static void logLocEvent(Context context, String event, double lat, double lon, Map<String,String> parameters) {
		EventLogger.logLocEvent(context, event, lat, lon, 0, parameters);
	}

	public static void logEvent(Context context, String event, int itemID, Map<String,String> parameters) {
		EventLogger.logLocEvent(context, event, 0, 0, itemID, parameters);
	}

	/**
	 * Params are read as key/value pairs and an odd trailing element is ignored, e.g.
	 * ("a","1","b") gives {a=1}.
	 */
	public static void logEvent(Context context, String event, int itemID, String...params) {
		Map<String,String> hm = new HashMap<String,String>();
		for(int i=0;i<params.length/2;i++) {
			hm.put(params[i*2], params[i*2+1]);
		}
		EventLogger.logEvent(context, event, itemID, hm);
	}
	
	/**
	 * Overloads without coordinates or item id pass 0 for them.
	 */
	public static void logEvent(Context context, String event, Map<String,String> parameters) {
		EventLogger.logLocEvent(context, event, 0, 0, 0, parameters); // add MPW event with parameters to event list
	}
	
	public static void logEvent(Context context, String event, int itemID) {
		EventLogger.logLocEvent(context, event, 0, 0, itemID, null); // add MPW event to event list
	}
	
	public static void logEvent(Context context, String event) {
		EventLogger.logEvent(context, event, (Map<String,String>)null); // add MPW event to event list
	}
}
