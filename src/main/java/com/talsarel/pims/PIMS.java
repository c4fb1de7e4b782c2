package com.talsarel.pims;

import android.content.Context;

import java.util.HashSet;

/**
 * Public entry points. Each activity must call onStartSession and onEndSession so the context
 * count decides when logging resumes and pauses.
 */
public class PIMS {
	public static final String PIMS_VERSION = "1.1";
	private static HashSet<Context> contextList = null; // tracks contexts that have started PIMS sessions
	
	public static void onCreateSession(Context context, String apiKey, boolean logLocation) {
		// Call when your application session is initiated, e.g. when your app's
		// launcher activity is created.
		// 
		// Stores the API key, starts event logging and the PIMS services.
		// 
		// @param context any valid context
		// @param apiKey a String key for PIMS usage tracking
		// @param logLocation set <code>logLocation</code> to TRUE to log location updates
		// 
		PIMSHelper.setApiKey(context, apiKey);
		EventLogger.start(context, logLocation);
		Services.start(context);
	}
	
	public static void onStartSession(Context context, String apiKey, boolean logLocation) {
		// Call when any of your activities gets started.
		// 
		// Keeps track of the started contexts. When the first context is started, logging is
		// resumed and information about the application and device is logged as an "AA" event.
		// 
		// @param context any valid context
		// @param apiKey a String key for PIMS usage tracking
		// @param logLocation set <code>logLocation</code> to TRUE to log location updates
		// 
		PIMSHelper.setApiKey(context, apiKey);
		if(PIMS.contextList == null)
			PIMS.contextList = new HashSet<Context>();
		// Resumes only for the first started context. The "AA" event is logged before start()
		// applies the location setting.
		if( PIMS.contextList.size() == 0 )
			EventLogger.resume(context);
		// Set semantics: starting the same context twice counts once.
		PIMS.contextList.add(context);
		EventLogger.start(context, logLocation);
		Services.start(context);
	}
	
	/**
	 * Must follow onStartSession, which creates contextList.
	 */
	public static void onEndSession(Context context) {
		// Call when any of your activities gets stopped.
		// 
		// When no started context remains, logging is paused and an "AB" event is logged.
		// 
		PIMS.contextList.remove(context);
		if(PIMS.contextList.size() == 0)
			EventLogger.pause(context);
	}
	
	public static void onDestroy(Context context) {
		// Call when the parent activity gets destroyed.
		// 
		// Stops event logging and the PIMS services.
		// 
		EventLogger.stop(context);
		// The logger is stopped first, so its final save happens before the services stop.
		Services.stop(context);
	}
	
	public static void setAllowBackgoundCommunication(Context context, boolean allowBackground) {
		// allow set communication for background events
		// true -- allow background communication
		// false -- stop background communcation
		PIMSHelper.setAllowBackgoundCommunication(context, allowBackground);
	}
	
	public static boolean getAllowBackgoundCommunication(Context context) {
		// get if background communication is allowed for services
		// true -- allow background communication
		// false -- stop background communcation
		return PIMSHelper.getAllowBackgoundCommunication(context);
	}
	
	/*
	 * @param context Context
	 * stop the PIMS services and event logging
	 */
	public static void stopPims(Context context) {
		PIMSHelper.stopPims(context);
	}
	
	/*
	 * @param context Context
	 * start the PIMS services and resume event logging
	 */
	public static void startPims(Context context) {
		PIMSHelper.startPims(context);
	}
	
}
