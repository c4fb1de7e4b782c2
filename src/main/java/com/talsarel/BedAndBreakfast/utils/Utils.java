/*
 * Static helpers for the app: intents for calls, mail, SMS and the browser; connectivity checks
 * and what traffic the user's settings allow; freeing and downsampling bitmaps; trial bookkeeping;
 * POI distances; a newest-first comparator; and storage directory lookup. A static
 * ConnectivityManager cm is shared by the connection checks and is filled either by the
 * constructor or lazily on first use. registerFencingReceiver and unregisterFencingReceiver toggle
 * two static flags, one of which FencingReceiver reads and writes to allow only one dialog at a
 * time. Trial end times and directory paths are stored through Settings, so later calls reuse what
 * the first call decided.
 */
package com.talsarel.BedAndBreakfast.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.model.Poi;
import com.talsarel.BedAndBreakfast.model.Settings;
import com.talsarel.BedAndBreakfast.model.Uitgelicht;
import com.talsarel.BedAndBreakfast.service.FencingService;
import com.talsarel.framework.draw.MpwDrawingUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

public class Utils {
	/**
	 * Class.toString yields "class " followed by the full class name, so log lines carry that text
	 * as their tag.
	 */
	private final static String LOG_TAG = Utils.class.toString();
	public final static int TRIAL_PRODUCT_ID = 10100;
	private static final String CALL_FAILED = "Call failed";
	private static final String SMS_BODY = "sms_body";
	private static final String LABEL_EMAIL_VERZENDEN = "Email verzenden...";
	private static final String TYPE_TEXT_HTML = "text/html";
	private static final String TYPE_VND_ANDROID_DIR_MMS_SMS = "vnd.android-dir/mms-sms";
	private static final String TEL = "tel:";
	private static final double DEGREES_PER_RADIAN = 57.295827908797776; // 180 / 3.14159
	private static final double EARTH_RADIUS_METERS = 6366000; // 6366 km
	private static final String HTTP = "http://";
	private static final String HTTPS = "https://";
	public final static String GEEN_DATAVERBINDING = "Geen dataverbinding";
	public final static String ER_IS_GEEN_DATAVERBINDING_BESCHIKBAAR_VOOR_HET_GEBRUIK_VAN_DEZE_APP_IS_EEN_WIFI_OF_3G_VERBINDING_MET_HET_INTERNET_NOODZAKELIJK_WILT_U_DE_NETWERKINSTELLINGEN_WIJZIGEN = 
		"Er is geen dataverbinding beschikbaar. Voor het gebruik van deze app is een wifi of 3g verbinding met het internet noodzakelijk. Wil je de netwerkinstellingen wijzigen?";
	public final static String INSTELLINGEN = "Instellingen";
	public final static String GA_DOOR = "Ga door";
	public static final double _999999D = 999999;
	public final static String COM_ANDROID_PHONE = "com.android.phone";
	public final static String COM_ANDROID_PHONE_SETTINGS = "com.android.phone.Settings";
	public final static String DIR_ANDROID_DATA = "/Android/data/";
	public final static String DIR_APP_FILES = "/files";
	public final static String DIR_APP_SETTINGS = "/settings";
	public final static String DIR_APP_IMAGES = "/images";

	/**
	 * Cache for getAppId; null means the resource has not been read yet.
	 */
	private static String appID = null;
	
	/**
	 * Fills the static cm used by isInternetConnected and isWifiConnected. An instance is also
	 * needed for the non-static helpers, such as doCreateHtmlEmail and the freeBitmap methods.
	 */
	public Utils(Context context) {
		cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	//	Gets the appID from the resources. Buffers the appID querying the res/values/strings.xml.
	public static String getAppId(final Context context) {
		if (appID != null) {
			return appID;
		} else {
			appID= context.getResources().getString(R.string.app_id);
			return appID;
		}
	}


	//	Starts a phone call to the given number
	public static void doPhoneCall(Context context, String phoneNumberString)
	{
		try {
			// ACTION_CALL places the call directly rather than opening the dialer. Only
			// ActivityNotFoundException is caught, so any other exception from startActivity
			// reaches the caller.
			Intent phoneCallIntent = new Intent(Intent.ACTION_CALL).setData(Uri.parse(TEL + phoneNumberString));
			context.startActivity(phoneCallIntent);
		}catch(android.content.ActivityNotFoundException activityException) {
			Log.e(LOG_TAG, CALL_FAILED , activityException);
		}	

	}
	
	/**
	 * Joins the entries with commas, keeping only the text after the last colon of each, e.g.
	 * ["a:b:c", "d"] gives "c,d". An empty list gives "" and a null list gives null.
	 */
	public static String getCommaSeperatedStringFromList(ArrayList<String> stringListArray) {
		
		if (stringListArray != null) {
			final StringBuilder stringBuilder = new StringBuilder();
			int index = 0;
			final int upperBoundIndex = stringListArray.size() - 1;
			
			for (String region : stringListArray) {
				Log.e(LOG_TAG, "region: " + region);
				String regionString = region;
				if (region.contains(":")) {
					String regionArray[] = region.split(":");
					regionString =  regionArray[regionArray.length - 1];
				}
				
				stringBuilder.append(regionString);
				// The index is compared with size minus one so that no comma follows the last
				// entry.
				if (index < upperBoundIndex) {
					stringBuilder.append(",");
				}
				index++;
			}
			return stringBuilder.toString();
		} else {
			return null;
		}
	}
	
/**
 * Same joining as the string version but without colon handling; a null element becomes "null"
 * through String.valueOf.
 */
public static String getCommaSeperatedStringFromIntegerList(ArrayList<Integer> stringListArray) {
		
		if (stringListArray != null) {
			StringBuilder stringBuilder = new StringBuilder();
			int index = 0;
			final int upperBoundIndex = stringListArray.size() - 1;
			
			for (Integer region : stringListArray) {
				String regionString = String.valueOf(region);
				
				
				stringBuilder.append(regionString);
				if (index < upperBoundIndex) {
					stringBuilder.append(",");
				}
				index++;
			}
			return stringBuilder.toString();
		} else {
			return null;
		}
	}

	//	Initiates the email client and puts the emailAddress address string in edit mode
	public void doCreateEmail(Context context, String emailAddressString) {
		// Delegates with a fixed subject and a null body.
		doCreateEmail(context, emailAddressString, "Informatie aanvraag Voorbeeld bed&breakfast", null);
	}  

	public void doCreateHtmlEmail(Context context, String emailAddressString, String emailSubject, String emailHtmlString) {

		final Intent emailIntent = new android.content.Intent(Intent.ACTION_SEND);
		emailIntent.setType(TYPE_TEXT_HTML);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {emailAddressString});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
		// Html.fromHtml turns the markup into styled text, so the mail app receives formatted text
		// rather than raw tags.
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailHtmlString));
		// The chooser asks the user to pick a mail app each time, titled with
		// LABEL_EMAIL_VERZENDEN.
		context.startActivity(Intent.createChooser(emailIntent, LABEL_EMAIL_VERZENDEN));

	}  

	public static void doCreateEmail(Context context, String emailAddressString, String emailSubject, String emailMsg) {

		final Intent emailIntent = new android.content.Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {emailAddressString});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailMsg);
		context.startActivity(Intent.createChooser(emailIntent, LABEL_EMAIL_VERZENDEN));

	}  

	//	Opens the SMS composer with an empty body
	public static void doCreateSMS(Context applicationContext)  {

		// The empty sms_body extra together with the mms-sms MIME type makes the view intent open
		// the messaging composer with no text.
		applicationContext.startActivity(new Intent(Intent.ACTION_VIEW)
														.putExtra(SMS_BODY, "")
														.setType(TYPE_VND_ANDROID_DIR_MMS_SMS));
	}

	public static void openLinkInBrowser(Context applicationContext, String activityLinkString) {

		String localURLString = activityLinkString;

		if (!localURLString.startsWith(HTTP) && !localURLString.startsWith(HTTPS)) {
			localURLString = HTTP + activityLinkString;
		}

		applicationContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(localURLString)));
	}

	// *****************************************
	// NETWERK ROUTINES
	// *****************************************

	public static boolean isNetworkAvailable(final Context context) {
		// Asks for a fresh ConnectivityManager instead of using the static cm. It returns true for
		// any active network without checking its state, whereas isInternetConnected requires
		// CONNECTED.
		ConnectivityManager localConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = localConnectivityManager.getActiveNetworkInfo();

		Log.e(LOG_TAG, "activeNetworkInfo: " + activeNetworkInfo);

		return activeNetworkInfo != null;
	}


	// *****************************************
	// IMAGE ROUTINES
	// *****************************************


	public void freeBitmapFromLinearLayout(Activity activity, int resourceID) {
		
		// The background must be a BitmapDrawable or the cast throws ClassCastException. After
		// recycle the bitmap can no longer be drawn, so the background is cleared next, and the
		// bitmap must not still be in use by another view.
		LinearLayout linearLayout = (LinearLayout) activity.findViewById(resourceID);
		Bitmap map = ((BitmapDrawable) linearLayout.getBackground()).getBitmap();
		if (map != null) {
			map.recycle();
		}
		MpwDrawingUtils.setBackground(linearLayout, null);
	}

	public void freeBitmapFromImageView(Activity activity, int resourceID) {
		
		ImageView imageView = (ImageView) activity.findViewById(resourceID);
		// Same recycle-then-clear order as the LinearLayout version, applied to the ImageView's
		// image.
		Bitmap map = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
		if (map != null) {map.recycle();}
		imageView.setImageBitmap(null);

	}

	public void freeBitmapFromImageButton(Activity activity, int resourceID) {
		
		ImageButton imageButton = (ImageButton) activity.findViewById(resourceID);
		// Same recycle-then-clear order for an ImageButton; a non-bitmap drawable makes the cast
		// fail.
		Bitmap map = ((BitmapDrawable) imageButton.getDrawable()).getBitmap();
		if (map != null) {map.recycle();}
		imageButton.setImageBitmap(null);

	}

	// ----------------------------
		// CHECK FOR CONNECTION
		// ----------------------------
		public static ConnectivityManager cm;

		
		/**
		 * When the constructor never ran, cm is filled from the context and an error is logged; a
		 * null context at that point gives false. The result is true only when there is an active
		 * network and either the mobile or the Wi-Fi network reports CONNECTED.
		 */
		static public boolean isInternetConnected(Context context) {
			boolean retVal = false;
			if (cm == null) {
				Log.e(LOG_TAG, "ERROR: Utils not instantiated");
				if (context == null) {
					return false;
				}
				cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			}
			if (cm == null) {
				retVal = false;
			} else {
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (ni == null) {
					retVal = false;
				} else {
		 			NetworkInfo mobile_info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					NetworkInfo wifi_info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					// Either radio being CONNECTED is enough; network types other than mobile and
					// Wi-Fi are never counted here.
					retVal = (mobile_info != null && mobile_info.getState() == NetworkInfo.State.CONNECTED)
          				 	|| (wifi_info != null && wifi_info.getState() == NetworkInfo.State.CONNECTED);
				}
			}
			return retVal;
		}
		
		/**
		 * Uses the same lazy cm setup as isInternetConnected, but only a CONNECTED Wi-Fi network
		 * counts.
		 */
		static public boolean isWifiConnected(Context context) {
			boolean retVal = false;
			if (cm == null) {
				Log.e(LOG_TAG, "ERROR: Utils not instantiated");
				if (context == null) {
					return false;
				}
				cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);		
			}
			if (cm == null) {
				retVal = false;
			} else {
				NetworkInfo ni = cm.getActiveNetworkInfo();
				if (ni == null) {
					retVal = false;
				} else {
					NetworkInfo wifi_info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					
					Log.e(LOG_TAG, "wifi_info: " + wifi_info);
					retVal = (wifi_info != null && wifi_info.getState() == NetworkInfo.State.CONNECTED);
				}
			}
			return retVal;
		}
		
		/**
		 * Wi-Fi always allows map traffic. On a connection other than Wi-Fi, traffic is allowed
		 * unless the show-offline-map-at-3G setting is on. With no connection the result is false.
		 */
		static public final boolean isMapInternetTrafficAllowed(Context context) {
			boolean returnValue = false;		
			
			if (isWifiConnected(context)) {
				returnValue = true;
			} else if (Utils.isInternetConnected(context) && !Utils.isWifiConnected(context)) {
				if (!Settings.getShowOfflineMapAt3G(context)) {
					returnValue = true;
				} 
			} 
			return returnValue;
		}


		// ----------------------------------------------------
		// CHECK INTERNETCONNECTION
		// ---------------------------------------------------
		public static final int NETWORK_TYPE_IDEN = 11;
		/**
		 * Like NETWORK_TYPE_IDEN above, these values equal the TelephonyManager constants of the
		 * same names. They serve as case labels in isConnectionFast next to the TelephonyManager
		 * ones.
		 */
		public static final int NETWORK_TYPE_EVDO_B = 12;
		public static final int NETWORK_TYPE_LTE = 13;
		public static final int NETWORK_TYPE_EHRPD = 14;
		public static final int NETWORK_TYPE_HSPAP = 15;

		public static boolean isConnectedFast(Context context){
			// This local cm shadows the static field, so the check works whether or not the
			// constructor ran.
			ConnectivityManager cm =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return (info != null && info.isConnected()
					&& isConnectionFast(info.getType(),info.getSubtype())
					);
		}


		/**
		 * Wi-Fi counts as fast, mobile is judged by subtype, and any other type counts as slow.
		 * For example, TYPE_MOBILE with NETWORK_TYPE_EDGE gives false, and with NETWORK_TYPE_LTE
		 * gives true.
		 */
		public static boolean isConnectionFast(int type, int subType){
			boolean final_result = true;

			if(type==ConnectivityManager.TYPE_WIFI){
				System.out.println("CONNECTED VIA WIFI");
			}else if(type==ConnectivityManager.TYPE_MOBILE){
				switch(subType){
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					final_result = false;
					break;
				case TelephonyManager.NETWORK_TYPE_CDMA:
					final_result = false;
					break;
				case TelephonyManager.NETWORK_TYPE_EDGE:
					final_result = false;
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					final_result = true;
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					final_result = true;
					break;
				case NETWORK_TYPE_EVDO_B:
					final_result = true;
					break;
				case TelephonyManager.NETWORK_TYPE_GPRS:
					final_result = false;
					break;
				case TelephonyManager.NETWORK_TYPE_HSDPA:
					final_result = true;
					break;
				case TelephonyManager.NETWORK_TYPE_HSPA:
					final_result = true;
					break;
				case TelephonyManager.NETWORK_TYPE_HSUPA:
					final_result = true;
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
					final_result = true;
					break;
				case NETWORK_TYPE_EHRPD:
					final_result = true;
					break;
				case NETWORK_TYPE_HSPAP:
					final_result = true;
					break;
				case NETWORK_TYPE_IDEN:
					final_result = false;
					break;
				case NETWORK_TYPE_LTE:
					final_result = true;
					break;
				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
					final_result = false;
					break;
				// Any subtype not listed above, including later ones, is treated as slow.
				default:
					final_result = false;
				}
			}else{
				final_result = false;
			}
			return final_result;
		}

		/**
		 * The positive button opens the Wi-Fi settings screen; the negative button only closes the
		 * dialog.
		 */
		public static void showNoConnectionDialog(final Activity activity) {

			new AlertDialog.Builder(activity)
			.setTitle(GEEN_DATAVERBINDING)
			.setMessage("Er is geen dataverbinding beschikbaar. Wil je de netwerkinstellingen wijzigen?")
			.setPositiveButton(INSTELLINGEN, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					System.gc();
					Intent networkSettingsIntent = new Intent();
					// FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own task.
					networkSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					networkSettingsIntent.setAction(android.provider.Settings.ACTION_WIFI_SETTINGS);
					activity.startActivity(networkSettingsIntent);
				}
			})
			.setNegativeButton(GA_DOOR, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
		}

		


		public static void showNoConnectionDialog(final Activity activity, String title, String message, String buttonText1) {

			// With a null button text the dialog is built with no buttons at all.
			if (buttonText1 != null) {
				new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(buttonText1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create().show();
			} else {
				new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.create().show();
			}
		}
		// -------------------------------------------------------------------
		// DIVERSEN
		// -------------------------------------------------------------------
		public static  float getPixelsFromDIP(Activity activityContext, int constantDPValue) {
			float returnValue = constantDPValue;

			
			// Scales the dp value by the display density, e.g. 10 dp at density 2.0 gives 20.0 px.
			returnValue = TypedValue.applyDimension(android.util.TypedValue.COMPLEX_UNIT_DIP, constantDPValue, activityContext.getResources().getDisplayMetrics());
			
			return returnValue;
		}

		/**
		 * Options must already hold outWidth and outHeight from an earlier decode. The method
		 * picks the rounded ratio of the axis that needs less shrinking: a 1000 high, 2000 wide
		 * image requested at 300x300 gives round(3.33)=3 and round(6.67)=7, so 3. An image no
		 * larger than requested gives 1.
		 */
		public static int calculateInSampleSize(
				BitmapFactory.Options options, int reqWidth, int reqHeight) {
			// Raw height and width of image
			final int height = options.outHeight;
			final int width = options.outWidth;
			int inSampleSize = 1;

			if (height > reqHeight || width > reqWidth) {
				final int halfHeight = Math.round((float)height / reqHeight);
				final int halfWidth = Math.round((float)width / reqWidth);

				if (halfHeight < halfWidth) {
					inSampleSize = halfHeight;
				} else {
					inSampleSize = halfWidth;
				}
			}

			return inSampleSize;
		}

		/**
		 * Decodes in two passes: the first reads only the dimensions, the second decodes with a
		 * power-of-two inSampleSize. The stream is closed and reopened between passes because the
		 * first decode has consumed it.
		 */
		public final static Bitmap decodeFile(File f, int maxDim) {

			Bitmap b = null;

			FileInputStream  fis = null;
			try {
				fis = new FileInputStream(f);
				
				//Decode image size
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;

				BitmapFactory.decodeStream(fis, null, o);

				int width_tmp=o.outWidth
						, height_tmp=o.outHeight;
				int scale=1;

				while(true){
					// Halving stops as soon as either halved side would fall below maxDim. For
					// 2000x1500 with maxDim 400, the first halving gives 1000x750 at scale 2; the
					// next check finds 375 < 400 and stops, so scale stays 2.
					if(width_tmp/2<maxDim || height_tmp/2<maxDim) {
						break;
					}
					width_tmp/=2;
					height_tmp/=2;
					scale *= 2;
				}

				//decode with current scale values
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize=scale;
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				fis = new FileInputStream(f);
				b = BitmapFactory.decodeStream(fis, null, o2);

			} catch (FileNotFoundException e) {
				// no file: return what was decoded so far
			} finally {
				// Closes whichever stream fis last referred to. A missing file leaves b null, so
				// null is returned.
				if (fis != null){
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return b;
		}

		// -------------------------------------------
		// DE TRIAL HANDLING
		// -------------------------------------------
		public static float trialPeriodRemaining(Context context) {
			// Returns the hours left as a fraction. The first call with no stored end time stores
			// now plus 24 hours, so it starts near 24.0. Milliseconds become seconds and then
			// hours: 5,400,000 ms left gives 5400 s, which gives 1.5. A past end time gives 0.
			float returnValue = 0;
			Calendar expires = Settings.getEndTrial(context, null);
			if (expires == null) {
				expires = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				expires.add(Calendar.HOUR,24);
				Settings.setEndTrial(context, expires);
			}
			float remaining = (expires.getTimeInMillis() - new Date().getTime()) / 1000.0F;
			returnValue = remaining / 60 / 60;
			
			if (returnValue < 0) {
				returnValue = 0;
			}
			
			return returnValue; 
		}
		
		/**
		 * Only ever sets the ended flag, never clears it, and does nothing while no end time is
		 * stored. Calendar.after compares instants, so the GMT zone here does not affect the
		 * result.
		 */
		public static void updateTrialExpiration(Context context) {
			Calendar expires = Settings.getEndTrial(context, null);
			if (expires != null) {
				Calendar currentTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				if(currentTime.after(expires)) {
					Settings.setTrialEnded(context, true);
				}
			}
		}

		/**
		 * Sets on every Poi in the list its distance in meters from the given point.
		 * Without a valid position every distance is set to Integer.MAX_VALUE.
		 * 
		 * @param latitude
		 * @param longitude
		 * @param theList list of Poi objects
		 */
		public static void setPoiDistancesFromListItem(double latitude, double longitude, ArrayList<Object> theList) {
			// A position counts as valid only when both coordinates are above zero. Otherwise
			// every item gets Integer.MAX_VALUE, which exceeds any real distance.
			if (latitude > 0 && longitude > 0) {

				double lat1, lon1;

				lat1 = latitude / DEGREES_PER_RADIAN;
				lon1 = longitude / DEGREES_PER_RADIAN;
				float lat0 = (float) lat1;
				float lon0 = (float) lon1;


				int i = theList.size() - 1;
				for(;i>=0;i--) {
					// Every element must be a Poi, or the cast throws ClassCastException.
					Poi locItem = (Poi) theList.get(i);

					double lat2, lon2;

					lat2 = locItem.lat / DEGREES_PER_RADIAN;
					lon2 = locItem.lon / DEGREES_PER_RADIAN;

					// Spherical law of cosines: the first two terms expand cos lat0 · cos lat2 ·
					// cos(lon2 − lon0), and acos gives the central angle in radians, which the
					// radius turns into meters. Two points one degree of latitude apart on the
					// same meridian come out at about 111,100 m.
					double distance = Math.acos(
							Math.cos(lat2)*Math.cos(lon2)*Math.cos(lat0)*Math.cos(lon0) +
							Math.cos(lat2)*Math.sin(lon2)*Math.cos(lat0)*Math.sin(lon0) +
							Math.sin(lat2)*Math.sin(lat0)
							) * EARTH_RADIUS_METERS;
					// The distance is truncated to whole meters.
					locItem.distanceFromCurrentPosition =  (int)distance;

				}
			}else {
				for(Object obj: theList) {
					Poi locItem = (Poi) obj;
					locItem.distanceFromCurrentPosition = Integer.MAX_VALUE;
				}
			}
		}

		
		// ------------------------------------------------------
		// Data upload
		// -----------------------------------------------------
		public static boolean isDataInternetTrafficAllowed(Context context) {
			// With the send-on-all-connections setting on, any CONNECTED mobile or Wi-Fi network
			// allows upload; with it off, only Wi-Fi does.
			return (Settings.getSendOnAllConnections(context) && isInternetConnected(context))
					|| (!Settings.getSendOnAllConnections(context) && isWifiConnected(context));
		}

		/**
		 * Set true by registerFencingReceiver and false by unregisterFencingReceiver; read through
		 * getIsActivityVisible.
		 */
		private static boolean _isActivityVisible = false;
		/**
		 * Package-private so FencingReceiver can read and set it. It is true while a fencing
		 * dialog is up, which makes further broadcasts show nothing.
		 */
		static boolean _messageShowing = false;
		
		static public boolean getIsActivityVisible() {
			return _isActivityVisible;
		}

		/**
		 * Sorts newest first, because a later dateAdded compares as smaller. A null dateAdded on
		 * either side throws NullPointerException.
		 */
		public static final Comparator<Uitgelicht> UITGELICHT_LATEST_DATE_SORT_COMPARATOR = new Comparator<Uitgelicht>() {
			@Override
			public int compare(Uitgelicht lhs, Uitgelicht rhs) {
				Date lhsDate = lhs.dateAdded;
				Date rhsDate = rhs.dateAdded;
				if (lhsDate.before(rhsDate)) {
					return 1;
				} else if (lhsDate.after(rhsDate)) {
					return -1;
				} else {
					return 0;
				}
				
			}
        };

		/**
		 * Marks the activity visible, clears any leftover dialog flag, listens for
		 * ACTION_SHOW_FENCING_POI and starts FencingService. The caller must keep the returned
		 * receiver to pass to unregisterFencingReceiver.
		 */
		static public BroadcastReceiver registerFencingReceiver(Context context) {
			_isActivityVisible = true;
			_messageShowing = false;
			BroadcastReceiver fencingReceiver = new FencingReceiver();
			context.registerReceiver(fencingReceiver, new IntentFilter(FencingService.ACTION_SHOW_FENCING_POI));
			
			// Now start a Fencing Service to display notifications
			context.startService(new Intent(context, FencingService.class));
	        
			return fencingReceiver;
		}
		
		static public void unregisterFencingReceiver(Context context, BroadcastReceiver fencingReceiver) {

			// unregisterReceiver throws IllegalArgumentException for a receiver not registered on
			// this context, so each call must pair with registerFencingReceiver on the same
			// context.
			context.unregisterReceiver(fencingReceiver);
			// Clearing the flag lets the next registration show dialogs again, even if a dialog
			// was left open.
			_messageShowing = false;
			_isActivityVisible = false;
		}

		
		/**
		 * The path is decided once and stored in Settings; later calls return the stored value
		 * without checking that the directory still exists. The first call prefers external app
		 * storage and falls back to the internal files directory when mkdirs fails.
		 */
		public static String getDownloadedImagesDir(Context context) {
			String path = Settings.getDownloadedImagesDir(context); 
			if (path == null) {
				// External private, will be removed with the Application
				path = Environment.getExternalStorageDirectory().getAbsolutePath() + DIR_ANDROID_DATA + context.getPackageName() + DIR_APP_FILES;
				File fdir = new File(path);
				boolean success = true;
				if(!fdir.exists() ) {
					success = fdir.mkdirs();
				}
				// success stays true when the external directory already exists, so the external
				// path is kept.
				if (!success) {
					// internal private, will be removed with the Application
					path = context.getFilesDir().getAbsolutePath() + DIR_APP_FILES;
					fdir = new File(path);
					fdir.mkdirs();
				}
				// The chosen path is stored even if the fallback mkdirs also failed.
				Settings.setDownloadedImagesDir(context, path);
			}
			return path;
		}
		
		/**
		 * Resolves the path the same way as getDownloadedImagesDir, using a /thumbs folder under
		 * the package directory.
		 */
		public static String getThumbImagesDir(Context context) {
			final String thumbDirName = "/thumbs";
			String path = Settings.getThumbsImagesDir(context); 
			if (path == null) {
				// External private, will be removed with the Application
				path = Environment.getExternalStorageDirectory().getAbsolutePath() + DIR_ANDROID_DATA + context.getPackageName() + thumbDirName;
				File fdir = new File(path);
				boolean success = true;
				if(!fdir.exists() ) {
					success = fdir.mkdirs();
				}
				if (!success) {
					// internal private, will be removed with the Application
					path = context.getFilesDir().getAbsolutePath() + thumbDirName;
					fdir = new File(path);
					fdir.mkdirs();
				}
				// Stored so that later calls skip the directory checks.
				Settings.setThumbsImagesDir(context, path);
			}
			return path;
		}
		
		/**
		 * Same resolve-once pattern for the /settings folder.
		 */
		public static String getSettingsDir(Context context) {
			String path = Settings.getSettingsDir(context); 
			if (path == null) {
				// External private, will be removed with the Application
				path = Environment.getExternalStorageDirectory().getAbsolutePath() + DIR_ANDROID_DATA + context.getPackageName() + DIR_APP_SETTINGS;
				File fdir = new File(path);
				boolean success = true;
				if(!fdir.exists() ) {
					success = fdir.mkdirs();
				}
				if (!success) {
					// internal private, will be removed with the Application
					path = context.getFilesDir().getAbsolutePath() + DIR_APP_SETTINGS;
					fdir = new File(path);
					fdir.mkdirs();
				}
				Settings.setSettingsDir(context, path);
			}
			return path;
		}

		private static File rootFileDir;
		/**
		 * Same resolve-once pattern for the /pending_images folder, stored through
		 * setPendingImagesDir.
		 */
		public static String getPendingImagesDir(Context context) {
			final String pendingImagesDirName = "/pending_images";
			String path = Settings.getPendingImagesDir(context);
			if (path == null) {
				// External private, will be removed with the Application
				path = Environment.getExternalStorageDirectory().getAbsolutePath() + DIR_ANDROID_DATA + context.getPackageName() + pendingImagesDirName;
				File fdir = new File(path);
				boolean success = true;
				if(!fdir.exists() ) {
					success = fdir.mkdirs();
				}
				if (!success) {
					// internal private, will be removed with the Application
					path = context.getFilesDir().getAbsolutePath() + pendingImagesDirName;
					fdir = new File(path);
					fdir.mkdirs();
				}
				// Once stored, the path is returned unchanged on every later call.
				Settings.setPendingImagesDir(context, path);
			}
			return path;
		}
		
}
