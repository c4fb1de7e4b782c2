package com.talsarel.BedAndBreakfast.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.talsarel.framework.utils.MpwUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Static accessors for app preferences. Most values live in the "settings" file (mode 0 is
 * Context.MODE_PRIVATE). The two image-download check timestamps live in
 * "CONTENT_DATABASE_HELPER", so each key must be read from the file it was written to. Every
 * setter uses commit(), which writes before returning.
 */
public class Settings {
	
	/**
	 * Epoch milliseconds returned by getLastImageCheck while no check has been stored.
	 */
	private static final long DEFAULT_LAST_IMAGE_CHECK = 1393862400000l;
	
	
	/**
	 * Passing null removes the key, so getEndTrial falls back to its caller's default again.
	 */
	public static void setEndTrial(Context context, Calendar endTrial){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		if(endTrial != null){
			// Only the instant is stored as epoch milliseconds; the calendar's time zone is not
			// kept.
			editor.putLong("END_TRIAL", endTrial.getTimeInMillis());
		}else{
			editor.remove("END_TRIAL");
		}
		editor.commit();
	}
	
	/**
	 * When a value is stored, this returns a new Calendar in the GMT zone, so fields such as
	 * DAY_OF_MONTH read in GMT rather than the device zone. Otherwise it returns defEndTrial
	 * itself, which may be null.
	 */
	public static Calendar getEndTrial(Context context, Calendar defEndTrial){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		Calendar endTrial;
		if(settings.contains("END_TRIAL")){
			endTrial = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			// getLong needs a default even after contains(); a null defEndTrial gives 0.
			long defValue = 0;
			if(defEndTrial != null) defValue = defEndTrial.getTimeInMillis();
			endTrial.setTimeInMillis(settings.getLong("END_TRIAL", defValue));
		}else{
			endTrial = defEndTrial;
		}
		return endTrial;
	}
	
	public static void setTrialEnded(Context context, boolean ended){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("TRIAL_ENDED", ended);
		editor.commit();
	}
	
	public static boolean getTrialEnded(Context context){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		return settings.getBoolean("TRIAL_ENDED", false);
	}
	
	/**
	 * Stores whether the last trial message was shown
	 * @param context
	 * @param shown
	 */
	public static void setLastTrialShown(Context context, boolean shown){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("LAST_TRIAL_SHOWN", shown);
		editor.commit();
	}
	
	/**
	 * Returns whether the last trial message was shown
	 * @param context
	 * @return
	 */
	public static boolean getLastTrialShown(Context context){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		return settings.getBoolean("LAST_TRIAL_SHOWN", false);
	}
	
	/**
	 * Stores whether the map overlays need to be updated
	 * @param context
	 * @param updateMapOverlays
	 */
	public static void setUpdateMapOverlays(Context context, boolean updateMapOverlays){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("UPDATE_MAP_OVERLAYS", updateMapOverlays);
		editor.commit();
	}
	
	/**
	 * Returns whether the map overlays need to be updated
	 * @param context
	 * @param defaultValue
	 * @return
	 */
	public static boolean getUpdateMapOverlays(Context context, boolean defaultValue){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		// Unlike the other flags here, the fallback comes from the caller.
		return settings.getBoolean("UPDATE_MAP_OVERLAYS", defaultValue);
	}
	
	/**
	 * Stores whether data may be sent on all connection types
	 * @param context
	 * @param sendOnAllConnections
	 */
	public static void setSendOnAllConnections(Context context, boolean sendOnAllConnections){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("SEND_ON_ALL_CONNECTIONS", sendOnAllConnections);
		editor.commit();
	}
	
	/**
	 * Returns whether data may be sent on all connection types
	 * @param context
	 * @return
	 */
	public static boolean getSendOnAllConnections(Context context){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		return settings.getBoolean("SEND_ON_ALL_CONNECTIONS", false);
	}
	
	/**
	 * Stores whether the database is updated automatically
	 * @param context
	 * @param autoUpdateDb
	 */
	public static void setAutoUpdateDb(Context context, boolean autoUpdateDb){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("AUTO_UPDATE_DB", autoUpdateDb);
		editor.commit();
	}
	
	/**
	 * Returns whether the database is updated automatically, true by default
	 * @param context
	 * @return
	 */
	public static boolean getAutoUpdateDb(Context context){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		return settings.getBoolean("AUTO_UPDATE_DB", true);
	}
	
	/**
	 * Stores whether the offline map is shown on a 3G connection
	 */
	public static void setShowOfflineMapAt3G(Context context, boolean autoUpdateDb){
		// The autoUpdateDb parameter carries the 3G flag here and is stored under
		// SHOW_OFFLINEMAP_3G.
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("SHOW_OFFLINEMAP_3G", autoUpdateDb);
		editor.commit();
	}
	
	/**
	 * Returns whether the offline map is shown on a 3G connection
	 * @param context
	 * @return
	 */
	public static boolean getShowOfflineMapAt3G(Context context){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		return settings.getBoolean("SHOW_OFFLINEMAP_3G", false);
	}
	
	/**
	 * Set current number of startups.
	 * @param context
	 * @param nrStartups
	 */
	public static void setNrOfStartUps(Context context,int nrStartups){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("NR_OF_STARTUPS", nrStartups);
		editor.commit();
	}
	
	/**
	 * Get number of startups.
	 * @param context
	 * @return
	 */
	public static int getNrOfStartUps(Context context){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		return settings.getInt("NR_OF_STARTUPS", 0);//We need a default value, so second parameter is 0
	}
	
	/**
	 * Increment current number of startups.
	 * @param context
	 */
	public static void incrementNrOfStartUps(Context context){
		// Read and write are two separate steps. The first launch stores 1, since a missing value
		// reads as 0.
		setNrOfStartUps(context,(getNrOfStartUps(context) + 1));
	}
	
	/**
	 * lastImageCheck must be non-null; it is stored as epoch milliseconds.
	 */
	public static void setLastImageCheck(Context context,Date lastImageCheck){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("LAST_IMAGE_CHECK", lastImageCheck.getTime());
		editor.commit();
	}
	
	public static Date getLastImageCheck(Context context){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		return new Date(settings.getLong("LAST_IMAGE_CHECK", DEFAULT_LAST_IMAGE_CHECK));
	}
	
	/**
	 * Reads false until the THUMBS_UNZIPPED key is stored; this class has no setter for it.
	 */
	public static boolean getThumbsUnzipped(Context context){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		return settings.getBoolean("THUMBS_UNZIPPED", false);
	}
	
	/**
	 * A null dir removes the key, as putString with null does, and the getter then returns null
	 * again.
	 */
	public static void setDownloadedImagesDir(Context context,String dir){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("DOWNLOADED_IMAGES_DIR", dir);
		editor.commit();
	}
	
	/**
	 * Null when no directory has been stored.
	 */
	public static String getDownloadedImagesDir(Context context){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		return settings.getString("DOWNLOADED_IMAGES_DIR", null);
	}
	
	public static void setFirstImagesDownloaded(Context context,boolean imagesUpdated){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("FIRST_IMAGES_DOWNLOADED", imagesUpdated);
		editor.commit();
	}
	
	public static boolean getFirstImagesDownloaded(Context context){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		return settings.getBoolean("FIRST_IMAGES_DOWNLOADED", false);
	}
	
	/**
	 * Get timestamp of the next check for new images to download;
	 * defaults to one week after the first call
	 * @param context
	 * @return
	 */
	public static Calendar getNextNewImagesDownloadCheck(Context context){
		// Reads the CONTENT_DATABASE_HELPER file, not settings. The first call stores the default,
		// so the check comes due one week after it.
		SharedPreferences settings = context.getSharedPreferences("CONTENT_DATABASE_HELPER", 0);
		Calendar nextNewImagesCheck = Calendar.getInstance();
		Calendar defaultNextNewImagesCheck = Calendar.getInstance();
		defaultNextNewImagesCheck.add(Calendar.WEEK_OF_YEAR, 1);
		if (!settings.contains("NEXT_NEW_IMAGE_CHECK_TIMESTAMP")) {
			setNextNewImagesDownloadCheck(context, defaultNextNewImagesCheck);
		}
		nextNewImagesCheck.setTimeInMillis(settings.getLong("NEXT_NEW_IMAGE_CHECK_TIMESTAMP", defaultNextNewImagesCheck.getTimeInMillis()));
		return nextNewImagesCheck;
	}
	
	/**
	 * Set timestamp of the next check for new images to download
	 * @param context
	 * @param nextNewImagesCheck
	 */
	public static void setNextNewImagesDownloadCheck(Context context, Calendar nextNewImagesCheck){
		// Must write the same file and key that getNextNewImagesDownloadCheck reads;
		// nextNewImagesCheck must be non-null.
		SharedPreferences settings = context.getSharedPreferences("CONTENT_DATABASE_HELPER", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("NEXT_NEW_IMAGE_CHECK_TIMESTAMP", nextNewImagesCheck.getTimeInMillis());
		editor.commit();
	}
	
	/**
	 * Get timestamp, that shows when the next check should be done for images still
	 * to download.
	 * @param context
	 * @return
	 */
	public static Calendar getNextImagesDownloadCheck(Context context){
		SharedPreferences settings = context.getSharedPreferences("CONTENT_DATABASE_HELPER", 0);
		Calendar nextImagesCheck = Calendar.getInstance();
		// A missing value gives epoch 0, which any comparison with the current time sees as past.
		nextImagesCheck.setTimeInMillis(settings.getLong("NEXT_IMAGES_DOWNLOAD_CHECK", 0));
		return nextImagesCheck;
	}
	
	/**
	 * Set timestamp, that shows when the next check should be done for images still
	 * to download.
	 * @param context
	 * @param nextImagesDownloadCheck
	 */
	public static void setNextImagesDownloadCheck(Context context, Calendar nextImagesDownloadCheck){
		SharedPreferences settings = context.getSharedPreferences("CONTENT_DATABASE_HELPER", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("NEXT_IMAGES_DOWNLOAD_CHECK", nextImagesDownloadCheck.getTimeInMillis());
		editor.commit();
	}

	/**
	 * A null thumbsImagesDir removes the key, so getThumbsImagesDir returns null again.
	 */
	public static void setThumbsImagesDir(Context context, String thumbsImagesDir){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("THUMB_IMAGES_DIR", thumbsImagesDir);
		editor.commit();
	}
	
	public static String getThumbsImagesDir(Context context){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		return settings.getString("THUMB_IMAGES_DIR", null);
	}
	
	public static void setSettingsDir(Context context, String settingsDir){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("SETTINGS_DIR", settingsDir);
		editor.commit();
	}
	
	public static String getSettingsDir(Context context){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		
		return (settings != null) ? settings.getString("SETTINGS_DIR", null): null;
	}
	
	public static void setPendingImagesDir(Context context, String pendingImagesDir){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("PENDING_IMAGES_DIR", pendingImagesDir);
		editor.commit();
	}
	
	public static String getPendingImagesDir(Context context){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		return settings.getString("PENDING_IMAGES_DIR", null);
	}
	
	/**
	 * Store the moment the user closed the campsite of the day
	 * @param context
	 */
	public static void setCampsiteOfTheDayClosed(Context context){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		// Stores the current device time, not a caller-supplied value.
		editor.putLong("CAMPSITE_OF_THE_DAY_CLOSED", Calendar.getInstance().getTimeInMillis());
		editor.commit();
	}
	
	/**
	 * Get the moment the user closed the campsite of the day
	 * @param context
	 * @return
	 */
	public static Calendar getCampsiteOfTheDayClosed(Context context){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		Calendar campsiteOfTheDayClosed = Calendar.getInstance();
		// Epoch 0 when the campsite of the day was never closed, earlier than any real close time.
		campsiteOfTheDayClosed.setTimeInMillis(settings.getLong("CAMPSITE_OF_THE_DAY_CLOSED", 0));
		return campsiteOfTheDayClosed;
	}
	
	@Override
	public String toString(){
    	return MpwUtils.objectToString(this);
    }

	/**
	 * Add to settings, if location dialog is shown/seen
	 * @param context
	 * @param locationIsShown
	 */
	public static void setShownLocationMessage(Context context, boolean locationIsShown){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("LOCATION_MESSAGE_SHOWN", locationIsShown);
		editor.commit();
	}
	
	/**
	 * Get from settings, if location dialog is shown/seen
	 * @param context
	 * @return
	 */
	
	public static Boolean getLocationMessageShown(Context context){
		SharedPreferences settings = context.getSharedPreferences("settings", 0);
		// The primitive result is boxed, so this Boolean is never null.
		return settings.getBoolean("LOCATION_MESSAGE_SHOWN", false);
	}
}
