/*
 * Writes each event to logcat and passes it to EventLogger, either with an item ID and raw params
 * or with params folded into a key/value map.
 */
package com.talsarel.framework.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.talsarel.pims.EventLogger;

import java.util.HashMap;
import java.util.Map;

public class MpwPimsUtils {
	public static String LOG_TAG = MpwPimsUtils.class.toString();

	public static void logEvent(Context ctx, String eventName, int itemID, String ... params) {
		Log.d(LOG_TAG, "logEvent: " + eventName + "; " + itemID + "; " + TextUtils.join(",", params));
		EventLogger.logEvent(ctx, eventName, itemID, params);
	}

	public static void logEvent(Context ctx, String eventName, String ...  params) {
		Log.d(LOG_TAG, "logEvent: " + eventName + "; " + TextUtils.join(",", params));
		Map<String, String> hm = new HashMap<String, String>();
			
		// params are key/value pairs
		for (int i=0; i<params.length/2;i++)
			hm.put(params[i*2], params[i*2+1]);
		
		EventLogger.logEvent(ctx, eventName, hm);
	}

}
