/*
 * Shows the detail screen for one point of interest (POI). onCreate starts a background task that
 * loads the POI named by the intent's "id" extra into the shared AnwbList.currentPoi. The task's
 * onPostExecute fills the text, price, contact, favorite, promotion and map sections from database
 * rows keyed by the POI id. A separate thread then builds the photo URL list and posts the
 * creation of two image flippers (inline and fullscreen) with dot indicators to the UI thread;
 * images come from a memory map, a disk cache or the network. The small map runs online on a
 * GoogleMap or offline on a downloaded osmdroid map inside MpwMapHalfh, and a connectivity
 * receiver switches between the two while the activity is resumed.
 */
package com.talsarel.BedAndBreakfast.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.applicationActivity.AbstractActionBarActivity;
import com.talsarel.BedAndBreakfast.db.ContentDatabaseHelper;
import com.talsarel.BedAndBreakfast.db.DBM;
import com.talsarel.BedAndBreakfast.db.SettingsDatabaseHelper;
import com.talsarel.BedAndBreakfast.model.Favorite;
import com.talsarel.BedAndBreakfast.model.Poi;
import com.talsarel.BedAndBreakfast.model.PoiValue;
import com.talsarel.BedAndBreakfast.model.PromotionsList;
import com.talsarel.BedAndBreakfast.model.Settings;
import com.talsarel.BedAndBreakfast.model.flurry.FlurryConsts;
import com.talsarel.BedAndBreakfast.model.promotions.Promotion;
import com.talsarel.BedAndBreakfast.uiparts.DelegatingScrollView;
import com.talsarel.BedAndBreakfast.uiparts.IdRangedViewFlipper;
import com.talsarel.BedAndBreakfast.utils.Utils;
import com.talsarel.framework.db.MpwDatabaseHelper;
import com.talsarel.framework.draw.MpwDrawingUtils;
import com.talsarel.framework.maps.LocationHelper;
import com.talsarel.framework.maps.OfflineMap;
import com.talsarel.framework.maps.OfflineMapList;
import com.talsarel.framework.maps.listener.model.MpwMapStatus;
import com.talsarel.framework.misc.MpwEventListener;
import com.talsarel.framework.mpwmaps.listener.MpwMapListener;
import com.talsarel.framework.mpwmaps.ui.MpwMap;
import com.talsarel.framework.mpwmaps.ui.MpwMapHalfh;
import com.talsarel.framework.utils.MpwDialogs;
import com.talsarel.framework.utils.MpwStringUtils;
import com.talsarel.framework.utils.MpwUtils;
import com.talsarel.pims.EventLogger;
import com.talsarel.pims.PIMS;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;

public final class AnwbDetail extends 	AbstractActionBarActivity 
								implements View.OnClickListener {

	// Views
	private LinearLayout map_detail;

	// Viewflipper
	private IdRangedViewFlipper flipper = null;						
	/**
	 * Fullscreen counterpart of flipper. Both get one item per photo URL and are advanced together
	 * on every fling, so their displayed index stays the same.
	 */
	private IdRangedViewFlipper flipperFs = null;

	// The filePathList (of images)
	private ArrayList<String> filePathList;

	// A map for caching; used in the ImageViewFlipper
	private Map<String, Drawable> drawableMap = null;

	/**
	 * Downloaded offline maps filtered to the POI's country; rebuilt by initMap and again by
	 * setOfflineMap.
	 */
	private OfflineMapList offlineMaps;
	/**
	 * Map chosen by setOfflineMap: the last entry of offlineMaps whose CountryCodes contain the
	 * POI's country code, or null when none does.
	 */
	private OfflineMap selectedOfflineMap;
	/**
	 * First downloaded map for the country, found by initMap when map internet traffic is not
	 * allowed; also handed to maphh as its selectedOfflineMapFile.
	 */
	private OfflineMap selectedOfflineMapFile;
	
	private TextView descriptionArrowRight;
	/**
	 * Shown only in the expanded state; setLongDescription and setShortDescription swap visibility
	 * between it and descriptionTextView.
	 */
	private TextView description_longTextView;
	private TextView descriptionTextView;
	/**
	 * True while the long text is shown; toggleDescription reads it to choose the next state.
	 */
	private boolean longDescription;
	private LinearLayout current_image_indicator_layout;
	/**
	 * Observer and one-shot listener that switch the description to its short form after the first
	 * layout pass; the listener removes itself when it runs.
	 */
	private ViewTreeObserver descriptionTextViewVTO;
	private ViewTreeObserver.OnGlobalLayoutListener descriptionTextViewReadyListener;

	/**
	 * Value of attribute 3110, read once and reused by both description setters and
	 * setDescriptionText; null means it has not been read yet.
	 */
	private String voorzieningen;
	private String longDescriptionString;
	/**
	 * Inflates flipper items and promotion rows; setPromotions recreates it if it is null.
	 */
	private LayoutInflater mInflater;
	
	private RelativeLayout imageLayout;
	
	// Settings for the GestureDetector
	private android.view.GestureDetector gestureDetector;
	/**
	 * Listeners handed to the inline and fullscreen flipper items. Both forward to the same
	 * gestureDetector, so a fling on either screen drives both flippers.
	 */
	private android.view.View.OnTouchListener gestureListener;
	private android.view.View.OnTouchListener gestureListenerFs;

	/**
	 * Created on first use in showOfflineMarker and passed to maphh when the offline overlays are
	 * drawn.
	 */
	private ResourceProxyImpl resourceProxy;

	/**
	 * Each online marker added by createSelectedPoiMarkerOnline or
	 * createDeselectedMarkerFromPoiOnline is stored here; entries are only added while the
	 * activity lives.
	 */
	private HashMap<String, Poi> mapPois;			// All the POIs on the map, by marker id
	/**
	 * Normal marker icon, set by initCampingPoiMarker. initMap calls initCampingPoiMarker before
	 * its own call to setOnlineMap, which builds MarkerOptions with this icon.
	 */
	private BitmapDescriptor poiIconCamping;			// Accommodation
	private BitmapDescriptor poiIconCampingSelected;
	protected LinearLayout ratingLayout;


	/**
	 * Offline-map marker drawables, decoded once from resources and reused by showOfflineMarker
	 * and the marker creators.
	 */
	private Drawable selectedDrawable;
	private Drawable deselectedDrawable;

	private static final String FORWARD_SLASH = "/";
	/**
	 * Runs getImageContent on the plain thread started at the end of setInnerContent, so URL
	 * building stays off the UI thread.
	 */
	private final Runnable getImagesContentRunnable = new Runnable() { public void run() { getImageContent(); }};

	// The Caller
	private static String mCaller = ""; 

	private static final String LOG_TAG = AnwbDetail.class.toString();

	private static final String JPG = ".jpg";
	private static final String DEEL = "Deel ";
	private static final String MET = " met: ";
	/**
	 * Euro sign used when the POI's currency code is EUR, and also when the POI has no currency at
	 * all.
	 */
	private static final String EUR = "\u20ac";
	private static final String HTTP_WWW_ANWBCAMPING_NL = "http://www.booking-site.example/";
	/**
	 * Attribute value that switches a detail icon on in setDetailIcons. Any other value, a missing
	 * row or a null value hides the icon.
	 */
	private static final String STRING_1 = "1";

	/**
	 * Directory of the disk image cache, set to getCacheDir() in setInnerContent; getImageFile
	 * builds every cached file path inside it.
	 */
	private File secondLevelCacheDir;
	private StringBuilder sb;
	private DelegatingScrollView scrollview;
	/**
	 * Last file written by put; overwritten on each save.
	 */
	private File imageFile;

	/**
	 * Makes toggleActie log the poi.action event only once per activity instance.
	 */
	private boolean poiActionShown;
	/**
	 * Half-height map view holding both the online GoogleMap and the offline osmdroid map. It is
	 * created in initMap, or in setOnlineMap if still null; the connectivity receiver ignores
	 * broadcasts while it is null.
	 */
	private MpwMapHalfh maphh;
	/**
	 * Placeholders for setMainImage: list_no_image when the downloaded file exists but cannot be
	 * decoded, detail_no_photo when no image file exists at all.
	 */
	private Drawable geenFotoListDrawable;
	private Drawable detailDrawableNoImage;

	// Fonts
	private Typeface antsanor;
	/**
	 * Loaded from assets in onCreate before setMainContent, because setMainContent and every later
	 * setter apply them.
	 */
	private Typeface antsabol;
	
	
	//																								Dots individual images
	private int dip3 = 0;
	/**
	 * Bullet padding in pixels, computed on the first addBulletToCurrentImageIndicator call; 0
	 * means not yet computed.
	 */
	private int dip5 = 0;
	//																								State of the Layout
	private boolean inFullscreenImageViewer;

	private LocationHelper locationHelper;

	/**
	 * Zoom used by setOfflineMap when the chosen map has no positive MaxZoomLevel.
	 */
	private final int DEFAULT_OFFLINE_ZOOM_LEVEL = 8;

	/**
	 * Looked up lazily in onBackPressed.
	 */
	private View fullscreen_imageviewer;

	private int currentViewType;

	/**
	 * The field initializer runs during construction, so MyGestureDetector can load its animations
	 * from this context as soon as an instance is created.
	 */
	private Context currentContext = this;

	/**
	 * Switches the map between online and offline as the device's connectivity changes; registered
	 * in onResume and unregistered in onPause.
	 */
	private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(maphh == null)
				return;
			
			// Broadcasts without extras are ignored; the NetworkInfo is read from the
			// EXTRA_NETWORK_INFO extra.
			if (intent.getExtras() != null) {
				NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
				// Only a CONNECTED state can switch the map online, and only when map internet
				// traffic is allowed. Any other state, including a missing NetworkInfo, forces
				// offline.
				if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
					Log.e(LOG_TAG, "############### NETWORK WENT ONLINE");
					if(Utils.isMapInternetTrafficAllowed(AnwbDetail.this))
						maphh.setOnline();

				} else {
					Log.e(LOG_TAG, "############### NETWORK WENT OFFLINE; There's no network connectivity");
					maphh.setOffline();

				} 
			}
		}
	};

	private Button button_map_sat;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fonts and the LocationHelper are set up before setMainContent, because the code after
		// execute in setMainContent applies antsanor at once.
		mInflater = LayoutInflater.from(this);

		setContentView(R.layout.campings_detail);
		
		voorzieningen = null;
		longDescriptionString = null;
		poiActionShown = false;
		
		                             
		antsabol = Typeface.createFromAsset(this.getAssets(),"fonts/antsabol.ttf");
		antsanor = Typeface.createFromAsset(this.getAssets(),"fonts/antsanor.ttf");

		locationHelper = new LocationHelper(this);
		
		// Initialize the Google Play Services maps
        try {
			// Any exception is caught and ignored, so a failure here does not stop the screen from
			// being built.
			MapsInitializer.initialize(getApplicationContext());
		} catch (Exception e) {
		}		

        setMainContent();
	}

	@Override
	protected void onStart() {
	  super.onStart();
		// The PIMS session is opened in onStart and closed in onStop, so it matches the visible
		// lifetime of the screen.
		PIMS.onStartSession(this, "YOUR_PIMS_APP_ID",true);
	}

	@Override
	protected void onStop() {
		PIMS.onEndSession(this);
	  super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		
		// Clears the offline map's tile cache to release tile memory, as onPause also does.
		if(maphh != null && maphh.mapOffline != null && maphh.mapOffline.getTileProvider() != null) {
			maphh.mapOffline.getTileProvider().clearTileCache();
			System.gc();
		}
		
		FlurryAgent.onEndSession(this);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
			
		// Only the POI id is stored. onRestoreInstanceState reloads the POI from the content
		// database if the static currentPoi was lost.
		outState.putInt("POIID", AnwbList.currentPoi.id);
		outState.putBoolean("inFullscreenImageViewer", inFullscreenImageViewer);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// The saved values are used only when the static currentPoi is null, as after the process
		// was recreated; otherwise the existing POI and fullscreen flag stand.
		if (AnwbList.currentPoi == null) {
			if (savedInstanceState != null) {
				int poiId = savedInstanceState.getInt("POIID");
				AnwbList.currentPoi = Poi.fromDatabase(ContentDatabaseHelper.getInstance(this), poiId);
			}	
			inFullscreenImageViewer = savedInstanceState.getBoolean("inFullscreenImageViewer");
		}
	}

	@Override
	public void onReturnFromBackground() {
		super.onReturnFromBackground();
		
	}

	@Override
	protected void onResume() {

		super.onResume();
		
		// onPause always unregisters, so registering again on each onResume keeps the receiver
		// active exactly while the activity is in the foreground.
		registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		
		DBM.currentCampingImageFile = null;
	}

	@Override
	protected void onPause() {
		if(maphh != null && maphh.mapOffline != null && maphh.mapOffline.getTileProvider() != null) {
			maphh.mapOffline.getTileProvider().clearTileCache();
			System.gc();
		}
		
		if ( mConnReceiver != null ) {
			try {
				// unregisterReceiver throws IllegalArgumentException when the receiver is not
				// registered; catching it lets onPause always reach super.onPause().
				unregisterReceiver(mConnReceiver);
			} catch (IllegalArgumentException e) {
		
			}
		}

		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	
        getMenuInflater().inflate(R.menu.campings_detail_actionbars_menu, menu);
		
		return true;
	}

	/**
	 * Stores the screen that opened the detail. The field is static, so the caller must set it
	 * before starting the activity, and it stays until changed; LogEvent sends it as the source
	 * value.
	 */
	public static void setCaller(String detailCaller) {
		mCaller = detailCaller;
	}

	public static String getCaller_2() {
		return mCaller;
	}


	/**
	 * Sends an EventLogger event for the current POI id with the caller as source; needs
	 * AnwbList.currentPoi to be set.
	 */
	private final void LogEvent(String eventName)
	{
		Hashtable<String, String> values = new Hashtable<String, String>();
		values.put("source", mCaller);
		EventLogger.logEvent(this, eventName, AnwbList.currentPoi.id,values);
	}
	
	private final void setMainContent() 
	{
		// doInBackground starts the analytics sessions, loads the POI from the intent's id extra
		// (0 when the extra lacks a value) and logs poi.detail; onPostExecute then builds the UI
		// on the main thread.
		AsyncTask<Integer, Void, Integer> requestAsyncPostTask = new AsyncTask<Integer, Void, Integer>() {
			@Override
			protected Integer doInBackground(Integer... params) {

				try {
					FlurryAgent.onStartSession(AnwbDetail.this, "YOUR_FLURRY_API_KEY");
					PIMS.onCreateSession(AnwbDetail.this, "YOUR_PIMS_APP_ID",true);
					
					
					// Without the id extra, the POI already in AnwbList.currentPoi, set by the
					// calling screen, is kept.
					if(getIntent().hasExtra("id")) {
						AnwbList.currentPoi = Poi.fromDatabase(ContentDatabaseHelper.getInstance(AnwbDetail.this), getIntent().getIntExtra("id", 0));
					}
					

					LogEvent("poi.detail");	
				} catch (Exception e) {
					// A failure returns null, but onPostExecute ignores its argument and still
					// calls setInnerContent, which skips the POI sections when currentPoi is null.
					return null;
				}
				return params[0];
			}



			@Override
			protected void onPostExecute(Integer value) {
				setInnerContent();
			}
		};

		// execute returns at once and onPostExecute is queued to the UI thread, which is still
		// inside onCreate, so the lines below always run before setInnerContent.
		requestAsyncPostTask.execute(0);

		
		// Init all the iconographics
		filePathList = new ArrayList<String>();
	
		
		// Set custom font
		//																															Facilities
		((TextView)findViewById(R.id.facilitiesText)).setTypeface(antsanor);
		((TextView)findViewById(R.id.delenText)).setTypeface(antsanor);	
	}

	/**
	 * Runs on a worker thread. It builds the URL list, then hands view creation to the UI thread,
	 * since views may only be touched there.
	 */
	protected void getImageContent() {

			if(AnwbList.currentPoi == null)
				return;

			// Only load the images when data traffic is allowed
			if(Utils.isDataInternetTrafficAllowed(AnwbDetail.this)) {		
				// Without permission for data traffic the list stays empty, so
				// createImageViewsAndBullets falls back to the single main image.
				getExtraImageUrls();
			}
			
			Log.e(LOG_TAG, "#### getImageContent; filePathList: "+filePathList);

			runOnUiThread(new Runnable() {
			    public void run() {

			    	createImageViewsAndBullets();
			    }
			});

	}

	protected void setView() {
		
		// Reopens the fullscreen image viewer when the restored state says it was open.
		if(inFullscreenImageViewer) {
			showFullscreenImageviewer();
		}
		
	}

	
	public void toggleActie(View v) {
		
		// Button handler that shows or hides the promotion list and swaps the button label;
		// setPromotions leaves the list GONE, so the first tap opens it.
		LinearLayout promotions_list_layout = (LinearLayout)findViewById(R.id.promotions_list_layout);
		Button actie_button = (Button)findViewById(R.id.actie_button);
		
		Log.e(LOG_TAG, "#### toggleActie promotions_list_layout.getVisibility() VISIBILITY: "+ promotions_list_layout.getVisibility());
		if (promotions_list_layout.getVisibility() == View.GONE) {
			promotions_list_layout.setVisibility(View.VISIBLE);
			actie_button.setText(R.string.detail_button_actie_hide);
		}  else if (promotions_list_layout.getVisibility() == View.VISIBLE) {
			promotions_list_layout.setVisibility(View.GONE);
			promotions_list_layout.invalidate();
			actie_button.setText(R.string.detail_button_actie);
		}
		
		if(poiActionShown == false) {
			EventLogger.logEvent(this, "poi.action");
			poiActionShown = true;
		}
		
	}

	
	//																							EXTRAGET: Build the filepaths for the requested images
	private final void getExtraImageUrls() {
		// Cleared first so a repeated call does not append duplicates.
		filePathList.clear();
		
		
		if (AnwbList.currentPoi.photoUrl != null) {
			for (int i = 0; i < AnwbList.currentPoi.maxPhotos; i++) {
					// photoUrl is a format pattern filled with the 1-based photo number: with
					// maxPhotos 3 it yields three URLs for 1, 2 and 3; maxPhotos of 0 or less
					// yields none.
					String photoUrl = String.format(AnwbList.currentPoi.photoUrl, i+1);
					filePathList.add(photoUrl);
					Log.e(LOG_TAG, "##### ADD photoUrl: "+photoUrl);
			}
			
		}
		

	}

	//																									Create the flippers
	private final void initViewFlipper() {
		flipper = (IdRangedViewFlipper) findViewById(R.id.image_flipper);
		flipperFs = (IdRangedViewFlipper) findViewById(R.id.image_flipper_fullscreen);
		
		// The two flippers get different incId values, 10 and 1000.
		flipper.incId = 10;
		flipperFs.incId = 1000;
		
		// Gesture detection
		gestureDetector = new GestureDetector(this, new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
	        }
	    };
	    
	    gestureListenerFs = new View.OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
	        }
	    };
        
	    // Touches on the flipper containers go to the same detector as touches on their items.
	    flipper.setOnTouchListener(new View.OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
	        }
	    });
	    
	    flipperFs.setOnTouchListener(new View.OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
	        }
	    });

	}



	//																									Create all the necessary elements 
	protected void addImageViewToFlipper(boolean setHalfHeight,
										int index,
										ViewFlipper flipper,
										android.view.View.OnTouchListener gestureListener,
										boolean user) {
		
		//																											Creates a nested layout for every item
		View flipperItem = (View)mInflater.inflate(R.layout.imageflipper_item, null);
		
		
		
		
		// Show a user-mark on user photos
		View userImageOverlay = flipperItem.findViewById(R.id.userImageOverlay);
		// Each item is inflated from imageflipper_item with an empty ImageView; setImageByIndex
		// loads the picture later, when the item is shown. The overlay marks photos that
		// createImageViewsAndBullets recognized as user photos.
		if(user)
			userImageOverlay.setVisibility(View.VISIBLE);
		else
			userImageOverlay.setVisibility(View.GONE);
		
		
		// Clicks go to this activity's onClick; touches go to the given gesture listener, so
		// swipes on an item move the flippers.
		flipperItem.setOnClickListener(this);
		flipperItem.setOnTouchListener(gestureListener);
		
		//																											Add the view to the flipper
		flipper.addView(flipperItem);
		
	}

	protected void addBulletToCurrentImageIndicator(LinearLayout current_image_indicator_layout, int index) {
		// picture_selector_layout
		ImageView bullet = new ImageView(this);
		// Adds one dot per image with id index+101, so the first dot gets 101. Dots start at half
		// alpha and setImageByIndex raises the shown one to full.
		bullet.setId(index+101);
		ViewGroup.LayoutParams layoutParams = bullet.getLayoutParams();
		// A new ImageView usually has no layout params yet, so the else branch builds WRAP_CONTENT
		// params.
		if(layoutParams != null) {
			layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else {
			layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		bullet.setLayoutParams(layoutParams);
	
		bullet.setAdjustViewBounds(false);
		
		bullet.setBackgroundColor(Color.TRANSPARENT);
		
		// left;top;right;bottom
		if(dip3 == 0)
			dip3 = MpwUtils.dpToPx(this, 3);
		if(dip5 == 0)
			dip5 = MpwUtils.dpToPx(this, 5);
		
		bullet.setPadding(dip5, 0, dip5, dip3);
		MpwUtils.setAlpha(bullet, 0.5f);
	
		bullet.setImageResource(R.drawable.photo_circle);
		
		current_image_indicator_layout.addView(bullet);
		
	}

	
	//
	//	FETCH Image from internet
	//
	public void fetchDrawableOnThread(final String urlString, final ImageView imageView, final boolean fitCenter) {
		
		// A cached drawable is shown at once. The thread below still runs and fetchDrawable
		// answers from the same map, so the image is set a second time, this time with the scale
		// type applied.
		if(drawableMap != null && drawableMap.containsKey(urlString)) {						//																		Retrieve from cache
			imageView.setImageDrawable(drawableMap.get(urlString));
		} 
		
		// Created on the calling thread, which is the UI thread for every caller of
		// setImageByIndex, so handleMessage may touch the ImageView. A null drawable from a failed
		// fetch clears the image.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageView.setImageDrawable((Drawable) message.obj);
				
				if(fitCenter)
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				else
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		};

		Thread thread = new Thread() {
			@Override
			public void run() {															//																			Retrieve from web
				Drawable drawable = fetchDrawable(urlString);
				Message message = handler.obtainMessage(1, drawable);
				handler.sendMessage(message);
			}
		};

		thread.start();
	}

	/**
	 * Shared by all fetch threads; holds the last connection opened by fetchDrawable.
	 */
	private URLConnection connection;
	/**
	 * Looks up an image in three tiers: the memory map, a file under secondLevelCacheDir, then the
	 * network. A network result goes into the map and, as a JPEG, onto disk through put. Returns
	 * null when cleanup has dropped the map or the fetch fails.
	 */
	public Drawable fetchDrawable(String urlString) {
		// Local copy, so a concurrent cleanup that nulls the field does not change the map used
		// during this call.
		final Map<String, Drawable> drawableMap = this.drawableMap;
		if(drawableMap == null)
			return null;
		
		// Locking the map makes fetch threads run one at a time, so two threads asking for the
		// same URL download it once; the second finds it in the map.
		synchronized (drawableMap) {
			
			Drawable drawable = null;
			
			if(drawableMap.containsKey(urlString)) {
				drawable = drawableMap.get(urlString);
			} else {
				
				File f1 = getImageFile(urlString);
				if(f1.exists()) {
					// Disk hits are decoded through MpwDrawingUtils.decodeFile with the arguments
					// 400 and false, then cached in memory as well.
					Bitmap bm = MpwDrawingUtils.decodeFile(f1, 400, false);
					drawable = new BitmapDrawable(getResources(), bm);	
					drawableMap.put(urlString, drawable);
		
				} else {
					try {
						final URL url = new URL(urlString);		
						connection = url.openConnection();
						connection.setUseCaches(true);
						
						InputStream inputStream = connection.getInputStream();
						try {
							drawable = Drawable.createFromStream(inputStream, "src");
						} finally {
							inputStream.close();
						}
						
						if(drawable != null)
							drawableMap.put(urlString, drawable);
						
						// Only bitmap-backed drawables are written to disk; put skips a null
						// bitmap.
						if(drawable instanceof BitmapDrawable)
							this.put(urlString,((BitmapDrawable) drawable).getBitmap());
			
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
						drawable = null;
					} catch (IOException e) {
						e.printStackTrace();
						drawable = null;
					} catch (OutOfMemoryError t){
						// On OutOfMemoryError any decoded bitmap is recycled and null is returned,
						// so the view gets no image instead of the error propagating.
						if(drawable != null && ((BitmapDrawable)drawable).getBitmap() != null)
							((BitmapDrawable)drawable).getBitmap().recycle();
						
						t.printStackTrace();
						drawable = null;
					}
				}
			}
			
			return drawable;
		}
	}

	/**
	 * Writes the bitmap as a JPEG at quality 60 to the cache file for the URL, overwriting any
	 * existing file; I/O errors are only printed.
	 */
	public void put( String url, Bitmap bm) {
    	
        if (bm == null) {
        	return;
        }
        
		imageFile = getImageFile(url);

		try {
			// file creation
			imageFile.createNewFile();
			FileOutputStream ostream;
			ostream = new FileOutputStream(imageFile);
			bm.compress(Bitmap.CompressFormat.JPEG, 60, ostream);
			ostream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}	

	private final File getImageFile(String imageUrl) {
		// The file name is the URL's hashCode in hex plus the enum name JPEG: a hash of 255 gives
		// ff.JPEG. URLs with equal hash codes share one file.
		String fileName = Integer.toHexString(imageUrl.hashCode()) + "." + Bitmap.CompressFormat.JPEG.name();
		return new File(secondLevelCacheDir + "/" + fileName);
	}

	// 																								General init
	private final void setInnerContent()
	{
		// Runs on the UI thread from onPostExecute. It resets the URL list and memory cache, fills
		// every section from currentPoi in a fixed order and finally starts the image thread; the
		// POI sections are skipped when no POI could be loaded.
		filePathList = new ArrayList<String>();
		
		// ConcurrentHashMap, because the UI thread reads it in fetchDrawableOnThread while fetch
		// threads write it.
		drawableMap = new ConcurrentHashMap<String, Drawable>();
		
		
		// Init the Cache
		secondLevelCacheDir = getCacheDir();
		
		// Find the scrollview
		scrollview = (DelegatingScrollView) findViewById(R.id.scrollview);
		
		if (imageLayout == null)						
			imageLayout = ((RelativeLayout)findViewById(R.id.imageLayout));
		
		resetScrollPosition();
		
		if(AnwbList.currentPoi != null) {
		
			setPromoText(getIntent());										// Set PromoText at the top
			setTitle(AnwbList.currentPoi.formattedName());

			// ID=3010 URL + label
			setWebsiteInfo(AnwbList.currentPoi);
		
			// Contactgegevens ID=3030 (Bel) en ID=3020 (Email)
			setContactButtons(AnwbList.currentPoi);
			
			// ID=3110 Voorzieningen --> Enable the button
			setVoorzieningenInfo(AnwbList.currentPoi);
			
			// Adres, plaats
			setAddressInfo(AnwbList.currentPoi);
			
			// Prijsgegevens > PriceEuro ID=4301,4302,4303,4304
			setPriceInfo(AnwbList.currentPoi);
			
			// Icons for Walking, Cycling, Wheelchair, Dogs, Kids, Smoking
			setDetailIcons(AnwbList.currentPoi);
	
			// Beschrijving
			setDescriptionText(AnwbList.currentPoi);
	
			// setViewType uses scrollview, so it must come after the lookup above.
			setViewType(AnwbList.currentPoi);
	
			initMap(AnwbList.currentPoi);
			
			setPromotions();
			
		}
		
		// Handles a restored fullscreen viewer before the images exist; the images reach the
		// flippers later, through the thread started below.
		setView();
		//including loading images 
		new Thread(getImagesContentRunnable).start();
	
	}

	/**
	 * Posting to the main layout delays the scroll until after the pending layout pass, so the
	 * detail opens at the top even after views above have grown.
	 */
	private void resetScrollPosition() {
		
		final View mainContent = findViewById(R.id.layout_main);
	
		mainContent.post(new Runnable() {
	      public void run() {
    	    if(scrollview == null) {
    	    	scrollview = (DelegatingScrollView) findViewById(R.id.scrollview);
    	    }
	            scrollview.scrollTo(0, 0);
	      }
	    });

	}

	
	/**
	 * Each icon is visible only when its attribute row exists and its value is exactly "1", with
	 * one database lookup per icon. For example, a 20001 value of "1" shows icon_cycling, while
	 * "0" or no row hides it.
	 */
	private void setDetailIcons(Poi poi) {
		PoiValue cycling = PoiValue.fromDatabase(ContentDatabaseHelper.getInstance(this), poi.id, 20001);
		if(cycling != null && cycling.value != null && cycling.value.equals(STRING_1)) {
			findViewById(R.id.icon_cycling).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.icon_cycling).setVisibility(View.GONE);
		}
		
		PoiValue kids = PoiValue.fromDatabase(ContentDatabaseHelper.getInstance(this), poi.id, 802);
		if(kids != null && kids.value != null && kids.value.equals(STRING_1)) {
			findViewById(R.id.icon_kids).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.icon_kids).setVisibility(View.GONE);
		}
		
		PoiValue noKids = PoiValue.fromDatabase(ContentDatabaseHelper.getInstance(this), poi.id, 20002);
		if(noKids != null && noKids.value != null && noKids.value.equals(STRING_1)) {
			findViewById(R.id.icon_no_kids).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.icon_no_kids).setVisibility(View.GONE);
		}
		
		PoiValue nodogs = PoiValue.fromDatabase(ContentDatabaseHelper.getInstance(this), poi.id, 20003);
		if(nodogs != null && nodogs.value != null && nodogs.value.equals(STRING_1)) {
			findViewById(R.id.icon_no_dogs).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.icon_no_dogs).setVisibility(View.GONE);
		}
		
		PoiValue smoking = PoiValue.fromDatabase(ContentDatabaseHelper.getInstance(this), poi.id, 804);
		if(smoking != null && smoking.value != null && smoking.value.equals(STRING_1)) {
			findViewById(R.id.icon_no_smoking).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.icon_no_smoking).setVisibility(View.GONE);
		}
		
		PoiValue walking = PoiValue.fromDatabase(ContentDatabaseHelper.getInstance(this), poi.id, 20000);
		if(walking != null && walking.value != null && walking.value.equals(STRING_1)) {
			findViewById(R.id.icon_walking).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.icon_walking).setVisibility(View.GONE);
		}
		
		PoiValue wheelchair = PoiValue.fromDatabase(ContentDatabaseHelper.getInstance(this), poi.id, 800);
		if(wheelchair != null && wheelchair.value != null && wheelchair.value.equals(STRING_1)) {
			findViewById(R.id.icon_wheelchair).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.icon_wheelchair).setVisibility(View.GONE);
		}
	}


	/**
	 * Sets the full text first (description plus the attribute 3110 text after two line breaks),
	 * then switches to the short form once layout has run. Nothing is set when descriptionList is
	 * null.
	 */
	private void setDescriptionText(Poi poi) {		
		
		if(descriptionTextView == null)
			descriptionTextView = (TextView)findViewById(R.id.description);
		
		if(voorzieningen == null)
			voorzieningen = 	getVoorzieningenInfo(poi);
		
		if(poi.descriptionList != null) {
			
			longDescriptionString = poi.descriptionList;
				
			// Voeg Voorzieningen wanneer aanwezig
			if(voorzieningen != null && voorzieningen.length() > 0) {
				longDescriptionString += "<BR><BR>" + voorzieningen;
			}
			
			descriptionTextView.setTypeface(antsanor);

			descriptionTextView.setText(Html.fromHtml(longDescriptionString));
			
			// Switch to the short description once the text view has been laid out
			descriptionTextViewVTO = descriptionTextView.getViewTreeObserver();
			descriptionTextViewReadyListener = new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressLint("NewApi")
				@Override
				public void onGlobalLayout() {
					Log.e(LOG_TAG, "#### onGlobalLayout: ");
					if(descriptionArrowRight == null)
						descriptionArrowRight = ((TextView)findViewById(R.id.descriptionArrowRight));
					
					// Removing the listener first makes the switch happen once, since
					// setShortDescription itself causes new layout passes.
					// removeOnGlobalLayoutListener exists from API 16; older devices use
					// removeGlobalOnLayoutListener.
					if(descriptionTextViewReadyListener != null && descriptionTextView != null) {
						 if (Build.VERSION.SDK_INT < 16) {
							 descriptionTextView.getViewTreeObserver().removeGlobalOnLayoutListener(descriptionTextViewReadyListener); 	   		
				         } else {
				        	 descriptionTextView.getViewTreeObserver().removeOnGlobalLayoutListener(descriptionTextViewReadyListener); 
				         }
						
						setShortDescription(AnwbList.currentPoi);
						MpwStringUtils.setTextViewTextUnderlined(descriptionArrowRight, getString(R.string.detail_more_information));

					}
				}
			};
			descriptionTextViewVTO.addOnGlobalLayoutListener(descriptionTextViewReadyListener);
			
		}
	}

	/**
	 * The website button and its separator show only for a non-empty attribute 3010 value;
	 * doWebsite reads the same row again when tapped.
	 */
	private void setWebsiteInfo(Poi poi) {
		// ID=3010
		PoiValue website = PoiValue.fromDatabase(ContentDatabaseHelper.getInstance(this), poi.id, 3010);
		
		if(website != null && website.value != null && website.value.length() > 0) {
			
			findViewById(R.id.website_button).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.website_button)).setTypeface(antsanor);
			findViewById(R.id.website_button_seperator).setVisibility(View.VISIBLE);
			
		} else {
			findViewById(R.id.website_button).setVisibility(View.GONE);
			findViewById(R.id.website_button_seperator).setVisibility(View.GONE);
		}
	}

	/**
	 * The call and mail layouts are disabled when their values are null or empty; this method only
	 * disables them. The favorite icon shows the saved or unsaved state from the settings
	 * database.
	 */
	private void setContactButtons(Poi poi) {
		// ID=3030 TELEPHONE
		PoiValue phone = PoiValue.fromDatabase(ContentDatabaseHelper.getInstance(this), poi.id, 3030);
		if(phone == null || MpwStringUtils.isNullOrEmpty(phone.value))
			findViewById(R.id.belLayout).setEnabled(false);

		// ID=3020 EMAIL
		PoiValue email = PoiValue.fromDatabase(ContentDatabaseHelper.getInstance(this), poi.id, 3020);
		if(email == null || MpwStringUtils.isNullOrEmpty(email.value))
			findViewById(R.id.emailLayout).setEnabled(false);
		
		// Set Favoriet or niet
		  SQLiteDatabase db = SettingsDatabaseHelper.getInstance(this);
		
		  Favorite favorite = Favorite.fromDatabase(db, poi.id);
		  
		  if (favorite != null) {
			  ((ImageView)findViewById(R.id.iv_favorites_button)).setImageResource(R.drawable.ic_icon_bewaard);
		  } else {
			  ((ImageView)findViewById(R.id.iv_favorites_button)).setImageResource(R.drawable.ic_icon_bewaar);
		  }
	}

	// Promotions
	private void setPromoText(Intent intent) {
		// The promo line is shown only when the intent carries a non-empty PromoText extra;
		// otherwise it keeps its layout visibility.
		TextView promoText = ((TextView)findViewById(R.id.promoText));
		String promotext = intent.getStringExtra("PromoText");
		 if( ! MpwStringUtils.isNullOrEmpty(promotext)) {
			 promoText.setVisibility(View.VISIBLE);	
			 promoText.setText(promotext);
		 }
			   
	}

	/**
	 * Used when there are no photo URLs. It picks the downloaded image <id>.jpg, else the
	 * thumbnail <id>.jpg, else a placeholder, and puts the same picture in both image views; POI
	 * 42, for example, looks for 42.jpg in the download folder first.
	 */
	private void setMainImage(Poi poi) {
		ImageView contentIcon = (ImageView) findViewById(R.id.content_icon);
		
		ImageView contentIconFs = (ImageView) findViewById(R.id.content_icon_fullscreen);
		
		
		File imgFile = new  File(Utils.getDownloadedImagesDir(this), Integer.toString(poi.id)+".jpg");
		File tmbFile = new  File(Utils.getThumbImagesDir(this), Integer.toString(poi.id)+".jpg");
		if(imgFile.exists()){
			Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			if(myBitmap != null) {
				contentIcon.setImageBitmap(myBitmap);
				contentIconFs.setImageBitmap(myBitmap);
			} else {
				// GeenFotoDrawable is toegankelijk
				if(geenFotoListDrawable == null) 
					geenFotoListDrawable = getResources().getDrawable(R.drawable.list_no_image);
				contentIcon.setImageDrawable(geenFotoListDrawable);	
				contentIconFs.setImageDrawable(geenFotoListDrawable);	
			}
		
		} else if(tmbFile.exists()) {
			contentIcon.setImageBitmap(BitmapFactory.decodeFile(tmbFile.getAbsolutePath()));
			contentIconFs.setImageBitmap(BitmapFactory.decodeFile(tmbFile.getAbsolutePath()));
		} else {
			// GeenFotoDrawable is toegankelijk
			if(detailDrawableNoImage == null) 			
				detailDrawableNoImage = getResources().getDrawable(R.drawable.detail_no_photo);
			contentIcon.setImageDrawable(detailDrawableNoImage);	
			contentIconFs.setImageDrawable(detailDrawableNoImage);	

		}
		
		// Both image views toggle the fullscreen viewer, so a tap in either state switches to the
		// other.
		contentIcon.setOnClickListener(new  View.OnClickListener() {				// Toggle the fullscreen image viewer
			@Override
			public void onClick(View v) {
				toggleFullScreenImageViewer();
				return;

			}
		});
		
		contentIconFs.setOnClickListener(new  View.OnClickListener() {				// Toggle the fullscreen image viewer
			@Override
			public void onClick(View v) {
				toggleFullScreenImageViewer();
			}
		});
	}


	private void setVoorzieningenInfo(Poi poi) {
		SQLiteDatabase db = ContentDatabaseHelper.getInstance(this);
		// The id comes from AnwbList.currentPoi, which is the POI setInnerContent passes in. The
		// button and separator show only for a non-empty value.
		PoiValue value = PoiValue.fromDatabase(db, AnwbList.currentPoi.id, 3110);
		
		String voorzieningen = "";
		if(value != null)
			voorzieningen = value.value;
		
		if(voorzieningen != null && voorzieningen.length() > 0) {
			findViewById(R.id.seperator_voorzieningen).setVisibility(View.VISIBLE);
			findViewById(R.id.button_voorzieningen).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.seperator_voorzieningen).setVisibility(View.GONE);
			findViewById(R.id.button_voorzieningen).setVisibility(View.GONE);
		}
	}



	private void setPriceInfo(Poi poi) {
		// Builds up to two lines: one person from attributes 4301/4302 and two persons from
		// 4303/4304. A line uses the range template when both ends exist and differ, and the
		// single-price template otherwise; decimal points become commas. For example, min "50"
		// with max "50" uses the single template, and min "50" with max "70" uses the range
		// template.
		TextView priceTextView = (TextView)findViewById(R.id.price);
		
		// PrijsNu (PriceMin) <> PrijsVanaf (PriceMax)
		
		
		if(poi.priceEuro == 999999) {
			// A priceEuro of 999999 hides the whole price view.
			priceTextView.setVisibility(View.GONE);
		} else {
			
			SQLiteDatabase db = ContentDatabaseHelper.getInstance(this);
			PoiValue p1min = PoiValue.fromDatabase(db, poi.id, 4301);
			PoiValue p1max = PoiValue.fromDatabase(db, poi.id, 4302);
			PoiValue p2min = PoiValue.fromDatabase(db, poi.id, 4303);
			PoiValue p2max = PoiValue.fromDatabase(db, poi.id, 4304);

			
			String p1Text = "";
			String p1Mintext;
			String valuta;
			// Only the code EUR becomes the euro sign; other codes are shown as stored.
			if(poi.valuta != null) {
				valuta = poi.valuta;
				if(valuta.equals("EUR"))
					valuta = EUR;
			} else
				valuta = EUR;
			
			if(p1min != null && !p1min.valueEmpty()) {
				 p1Mintext = checkPriceNotation(p1min);
				 
				if(p1max != null && !p1max.valueEmpty() && !p1min.value.equals(p1max.value)) {
					String p1Maxtext = checkPriceNotation(p1max);
					p1Text = getString(R.string.detail_label_price_1person_minMaxPrice).replace("#Valuta#", valuta).replace("#MinPrice#", p1Mintext.replace(".", ",")).replace("#MaxPrice#", p1Maxtext.replace(".", ","));
				} else {
					p1Text = getString(R.string.detail_label_price_1person).replace("#Valuta#", valuta).replace("#Price#", p1Mintext.replace(".", ","));
				} 
			} 
		
			String p2Text = "";
			String p2Maxtext;
			
			if(p2min != null && !p2min.valueEmpty()) {
				 // p1Mintext is reused here to hold the two-person minimum.
				 p1Mintext = checkPriceNotation(p2min);
				 
				if(p2max != null && !p2max.valueEmpty() && !p2min.value.equals(p2max.value)) {
					p2Maxtext = checkPriceNotation(p2max);
					p2Text = getString(R.string.detail_label_price_2person_minMaxPrice).replace("#Valuta#", valuta).replace("#MinPrice#", p1Mintext.replace(".", ",")).replace("#MaxPrice#", p2Maxtext.replace(".", ","));
				} else {
					p2Text = getString(R.string.detail_label_price_2person).replace("#Valuta#", valuta).replace("#Price#", p1Mintext.replace(".", ","));
				}
			}
	
			// Add seperator between P1/P2
			if(!p1Text.equals("") && !p2Text.equals(""))
				p1Text += "\n";
			
			// With both lines present a newline separates them; with neither, the view gets empty
			// text but stays visible.
			priceTextView.setText(p1Text + p2Text);
			
			priceTextView.setTypeface(antsanor);
		}

	}

	/**
	 * Numeric values are formatted by DBM.priceFormatter. Anything Double.valueOf cannot parse is
	 * returned unchanged, and a null value also ends in the catch and comes back as null.
	 */
	private String checkPriceNotation(PoiValue price) {
		
		double driveFloat = 9999999;
		try {	
			driveFloat = Double.valueOf(price.value);
		} catch (Exception e) {
			return price.value;
		}
		
		return DBM.priceFormatter.format(driveFloat);
	}

	/**
	 * Builds three text lines: the street followed by ", " (only when longer than one character),
	 * zip and city joined by a space, and the country. The zip/city view is hidden when both are
	 * missing; the street and country views are set even when empty.
	 */
	private void setAddressInfo(Poi poi) {
		SQLiteDatabase db = ContentDatabaseHelper.getInstance(this);
		PoiValue zipcode = PoiValue.fromDatabase(db,poi.id,3000);
		
		StringBuilder textAddress = new StringBuilder("");
		StringBuilder textZipCity = new StringBuilder("");
		TextView route_title = ((TextView)findViewById(R.id.route_title));
		route_title.setText(AnwbList.currentPoi.name);
		route_title.setTypeface(antsanor);
		
		// Add lines; address,zip+city,country
		if(poi.address != null && poi.address.length() > 1)
			textAddress.append(poi.address).append(", ");
		if(zipcode != null && !zipcode.valueEmpty())
			textZipCity.append(zipcode.value).append(" ");
		if(poi.city != null)
			textZipCity.append(poi.city);
		
		TextView textViewAddress = ((TextView)findViewById(R.id.address));
		textViewAddress.setText(textAddress);
		textViewAddress.setTypeface(antsanor);

		TextView address_zip_city = ((TextView)findViewById(R.id.address_zip_city));
		if(textZipCity.length() > 0) {
			address_zip_city.setText(textZipCity.toString());
			address_zip_city.setTypeface(antsanor);
		} else
			address_zip_city.setVisibility(View.GONE);

		
		TextView textViewCountry = ((TextView)findViewById(R.id.country));
		textViewCountry.setText(poi.country);
		textViewCountry.setTypeface(antsanor);
	}

	

	/**
	 * Uses two nested callbacks: isPromotion decides whether the corner badge and action button
	 * show, and getPromotionsForId fills the hidden list that toggleActie reveals.
	 */
	private void setPromotions() {
		// set corner + textview visibility; promotionLayout
		final View action_corner = findViewById(R.id.action_corner);
		final View actie_button = findViewById(R.id.actie_button);

	    PromotionsList.isPromotion(this, AnwbList.currentPoi.id, new MpwEventListener() {

			@Override
			public void onEvent(Object result) {
				Boolean isAction = (Boolean)result;

				PromotionsList.getPromotionsForId(AnwbDetail.this, AnwbList.currentPoi.id, new MpwEventListener() {
					@Override
					public void onEvent(Object result) {
						
						ArrayList<Promotion> promotion = (ArrayList<Promotion>)result;
						
						LinearLayout promotions_list_layout = ((LinearLayout)findViewById(R.id.promotions_list_layout));

						// A null or empty result just keeps the list hidden.
						if(promotion != null && promotion.size() != 0) {
							promotions_list_layout.removeAllViews();	
							
							if(mInflater == null)
								mInflater = LayoutInflater.from(AnwbDetail.this);
							View lastPromotionRow = null; 
							
							// For each item add a child
							ArrayList<Integer> promotionIds = new ArrayList<Integer>();
							// Rows are de-duplicated by promotion Id: a later promotion with an Id
							// already listed is logged and skipped. The first promotion is always
							// added, so lastPromotionRow is set whenever the list is non-empty.
							for(Promotion p : promotion) {
								
								boolean contains = false;
								for(Integer i : promotionIds) {
									if(i == p.Id) {
										contains = true;
										break;
									}
								}
								
								if(contains) {
									Log.e(LOG_TAG, "#### Already contains p.Id: "+p.Id);
								} else {
									View promotion_view = mInflater.inflate(R.layout.promotion_layout, null);
									lastPromotionRow = promotion_view;												// seperator
									
									TextView promotion_type = ((TextView)promotion_view.findViewById(R.id.promotion_type));
									// TypeId 2 and 1 get fixed labels; any other value leaves the
									// layout's default text.
									if(p.TypeId == 2)															// enum --> Arrangement
										promotion_type.setText("Arrangement");
									else if(p.TypeId == 1)														// enum --> Aanbieding
										promotion_type.setText("Aanbieding");
									promotion_type.setTypeface(antsanor);
									
									TextView promotion_title = ((TextView)promotion_view.findViewById(R.id.promotion_title));
									promotion_title.setText(p.Title);
									promotion_title.setTypeface(antsabol);
		
									// Geldigheidsduur of the promotion
									String promotionPeriodText = getPromotionPeriodText(p);
									
									TextView promotion_body = ((TextView)promotion_view.findViewById(R.id.promotion_body));
									promotion_body.setText(p.Description + promotionPeriodText);
									promotion_body.setTypeface(antsanor);
																	
									promotions_list_layout.addView(promotion_view);
									
									promotionIds.add(p.Id);
								}
							}
							
							// Only the last row shows its separator image.
							lastPromotionRow.findViewById(R.id.seperator_image).setVisibility(View.VISIBLE);
	
							// The list is filled but left GONE until toggleActie opens it.
							promotions_list_layout.setVisibility(View.GONE);
						} else {
							promotions_list_layout.setVisibility(View.GONE);
						}
						
					}

			// Geldigheidsduur: <StartTime> <EndTime>
			private String getPromotionPeriodText(Promotion p) {
				// Returns a validity suffix, or an empty string when either date is missing. The
				// start pattern shrinks with what it shares with the end: different years give
				// day, month and year; same year gives day and month; same month gives only the
				// day; same day drops the start and shows only the end in DBM.longDayDateFormat.
				String s = "";
				if(p == null || p.Start == null || p.End == null)
					return s;
				
				String startformat = "dd MMMM yyyy";
				Calendar startCal = Calendar.getInstance();
				startCal.setTime(p.Start);
				Calendar endCal = Calendar.getInstance();
				endCal.setTime(p.End);
				
				if(startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR)){
					startformat = "dd MMMM";
					
					if(startCal.get(Calendar.MONTH) == endCal.get(Calendar.MONTH)){
						startformat = "dd";
						
						if(startCal.get(Calendar.DAY_OF_MONTH) == endCal.get(Calendar.DAY_OF_MONTH)){
							startformat = "";
						}
					}
				}
				
				
				// SimpleDateFormat without a Locale uses the default locale for month names.
				SimpleDateFormat startdateFormat = new SimpleDateFormat(startformat);
				
				if(startformat == ""){									// enkel de einddatum
					s = "\n\nGeldigheidsduur: "+DBM.longDayDateFormat.format(p.End);
				} else {
					s = "\n\nGeldigheidsduur: "+startdateFormat.format(p.Start)+" - "+DBM.longDayDateFormat.format(p.End);
				}
				
				return s;
			
			}
			
				});
				
				// isAction is unboxed, so the callback must deliver a non-null Boolean.
				if(isAction) {
					action_corner.setVisibility(View.VISIBLE);
					actie_button.setVisibility(View.VISIBLE);
				} else {
					action_corner.setVisibility(View.GONE);
					actie_button.setVisibility(View.GONE);
				}
				
			}
		});
	}
	
	/**
	 * When map internet traffic is allowed, the online map is always shown. Otherwise the first
	 * downloaded offline map for the POI's country is loaded, and without one the map is replaced
	 * by noMapImage. Callbacks for initialization, mode switches and the switch criterion are then
	 * registered on maphh, and the static connection state picks the first view.
	 */
	private void initMap(Poi poi) {
		// Init the map ONLY when there's an offline-map available
		boolean showMap = true;
		
		map_detail = (LinearLayout)findViewById(R.id.map_detail);
		maphh = new MpwMapHalfh(this);
		
		// LOGIC: if map internet traffic is not allowed --> check if an offline map is available
		if(!Utils.isMapInternetTrafficAllowed(this)) {
			SQLiteDatabase db = MpwDatabaseHelper.getInstance(this);
			offlineMaps = OfflineMapList.fromDatabase(db);
			offlineMaps = offlineMaps.filterByDownloaded().filterByCountryCode(poi.countryCode);
			
			// Use the first downloaded map for this country
			Iterator<OfflineMap> iterator = offlineMaps.iterator();
			if(iterator.hasNext()) {
				OfflineMap om = iterator.next();
					Log.e(LOG_TAG, "OFFLINE MAP: "+om);
					selectedOfflineMapFile = om;
			}
			
			if(selectedOfflineMapFile != null) {
				maphh.selectedOfflineMapFile = selectedOfflineMapFile;
				maphh.loadMapFromFile(this, selectedOfflineMapFile);
				map_detail.addView(maphh);
			
				maphh.hideOfflineMapSelectionBoxFromMap();
				// The iterator found an entry, so the list is non-empty and showMap stays true
				// here.
				showMap = offlineMaps.size() > 0 ? true : false;
				maphh.setOffline();
			} else {
				showMap = false;
			}
		} else {
				map_detail.addView(maphh);
				maphh.setOnline();
				maphh.setVisibility(View.VISIBLE);
				maphh.fadeInMap();
		}	
		
		if(showMap) {
			if(maphh != null) {
				maphh.setVisibility(View.VISIBLE);
			}
			findViewById(R.id.noMapImage).setVisibility(View.GONE);
			
			// These initializers configure each map type when maphh builds it.
			maphh.setOnlineInitializer(new MpwEventListener() {
			    @Override
				public void onEvent(final Object sender) {
			    	initOnlineMap(maphh);
			    }  
			});
	
			maphh.setOfflineInitializer(new MpwEventListener() {
			    @Override
				public void onEvent(final Object sender) {
			    	initOfflineMap(maphh);
			    }  
			});
	
			maphh.setGoingToONLINEMapListener(new MpwEventListener() {
				@Override
				public void onEvent(Object sender) {
					if(maphh != null) {
						setOnlineMap(poi);
					}
				}
					
				});
			
			maphh.setGoingToOFFLINEMapListener(new MpwEventListener() {
				@Override
				public void onEvent(Object sender) {
					setOfflineMap(poi);
					if(maphh != null) {
						maphh.setCenter(poi.lat, poi.lon);
					}
				}
					
				});
	
			// Going online requires map-traffic permission and going offline requires
			// offlineMapAllowed; any other status value is refused.
			maphh.setOnlineCriterium(new MpwMapListener() {
				
				@Override
				public boolean statusChangeAllowed(int goingToConnectionStatus) {
					Log.e(LOG_TAG, "#### statusChangeAllowed: goingToConnectionStatus: "+goingToConnectionStatus);
					// 2 = going OFFLINE; 1 = going ONLINE
					if(goingToConnectionStatus == 2)
						return offlineMapAllowed();
					else if(goingToConnectionStatus == 1) {
						Log.e(LOG_TAG, "#### statusChangeAllowed: Utils.isMapInternetTrafficAllowed(AnwbList.this): "+Utils.isMapInternetTrafficAllowed(AnwbDetail.this));
						if(Utils.isMapInternetTrafficAllowed(AnwbDetail.this)) {
							Log.e(LOG_TAG, "#### ONLINE ALLOWED");
							return true;
						} else {
							Log.e(LOG_TAG, "#### ONLINE NOT ALLOWED");
							return false;
						}
					}
					else
						return false;
				}
	
				@Override
				public MpwMapStatus getMapStatus() {
					Utils.isMapInternetTrafficAllowed(AnwbDetail.this);
					return null;
				}
			});
	
			// Background wait while the maps are not yet initialized
			if(!maphh.isInitialized(this)) {
				new Thread(new Runnable() {
				    public void run() {	
				    	try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
			    	}
				}).start();
			} 
			
			// The normal marker icon must exist before setOnlineMap adds the marker below.
			initCampingPoiMarker();
			
			// The static MpwMapHalfh.currentConnectionState picks the initial mode; any other
			// value leaves the map as set up above.
			if(MpwMapHalfh.currentConnectionState == 1) {
				maphh.setOnline();
				setOnlineMap(poi);
			} else if(MpwMapHalfh.currentConnectionState == 2) {
				setOfflineMap(poi);
			}
		} else {
			maphh.setVisibility(View.GONE);
			findViewById(R.id.noMapImage).setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * Returns true only when there is no internet connection and at least one map is downloaded.
	 * Every other case returns false; the inner check only affects logging.
	 */
	protected boolean offlineMapAllowed() {
		//Criterium: NO_INTERNET && (offlineMapsDownloaded > 0)
		if(!Utils.isInternetConnected(this) && MpwMap.hasDownloadedMaps(this)) {
			Log.e(LOG_TAG, "#### OFFLINE ALLOWED");
			return true;
		} else {
			Log.e(LOG_TAG, "#### currentViewType: "+currentViewType);
			if(!Utils.isInternetConnected(this) || Utils.isWifiConnected(this) || Settings.getShowOfflineMapAt3G(this)) {
				Log.e(LOG_TAG, "#### OFFLINE NOT ALLOWED");
			}
			return false;
		}
	}
	
	/**
	 * Adds the normal marker at the POI, moves the camera there at zoom 11 over 300 ms, and opens
	 * AnwbDetailFullscreenMap on any map tap. maphh is created here when the switch listener fires
	 * before one exists.
	 */
	private void setOnlineMap(Poi poi) {
		// Create the maphh when not yet available
		if(maphh == null) {
			
			map_detail = (LinearLayout)findViewById(R.id.map_detail);
			maphh = new MpwMapHalfh(this);
			map_detail.addView(maphh);
			maphh.setVisibility(View.VISIBLE);
			maphh.fadeInMap();
	
		}
		
		findViewById(R.id.noMapImage).setVisibility(View.GONE);
		
		createDeselectedMarkerFromPoiOnline(maphh.mapOnline, poi);
		
		maphh.mapOnline.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(poi.lat, poi.lon), 11f), 300, null);

		maphh.mapOnline.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			
			@Override
			public void onMapClick(LatLng latlng) {
				AnwbDetail.this.startActivity(new Intent(AnwbDetail.this, AnwbDetailFullscreenMap.class));
			}
		});
		
		
		maphh.hideOfflineMapSelectionBoxFromMap();
		
	}

	/**
	 * Reloads the downloaded maps for the POI's country. The loop has no break, so when several
	 * maps match, the last one wins; no match hides the map and shows noMapImage.
	 */
	private void setOfflineMap(Poi poi) {
		SQLiteDatabase db = MpwDatabaseHelper.getInstance(this);
		offlineMaps = OfflineMapList.fromDatabase(db);
		offlineMaps = offlineMaps.filterByDownloaded().filterByCountryCode(poi.countryCode);
		

		
		selectedOfflineMap = null;
		for(OfflineMap om : offlineMaps) {
			if(om.CountryCodes.contains(poi.countryCode)) {
				selectedOfflineMap = om;
			}
		}
		
		if(selectedOfflineMap == null) {
			
			// Hide the map
			if(maphh != null) {
				maphh.setVisibility(View.GONE);
			}
			findViewById(R.id.noMapImage).setVisibility(View.VISIBLE);
		} else 	{	// Draw the map + ZOOM
			
			maphh.selectedOfflineMapFile = selectedOfflineMapFile;
			maphh.loadMapFromFile(this, selectedOfflineMap);

			
			// For example, a MaxZoomLevel of 14 gives zoom 13; a missing or non-positive maximum
			// uses DEFAULT_OFFLINE_ZOOM_LEVEL, which is 8.
			if(selectedOfflineMap != null && selectedOfflineMap.MaxZoomLevel != null && selectedOfflineMap.MaxZoomLevel > 0) {
				// set ZoomLevel just one lower
				Log.e(LOG_TAG, "SET ZOOM selectedOfflineMap.MaxZoomLevel: "+selectedOfflineMap.MaxZoomLevel+", name: "+selectedOfflineMap.MapName);
				maphh.mapOffline.setZoom(selectedOfflineMap.MaxZoomLevel-1);
			} else {
				Log.e(LOG_TAG, "SET ZOOM DEFAULT: "+DEFAULT_OFFLINE_ZOOM_LEVEL);
				maphh.mapOffline.setZoom(DEFAULT_OFFLINE_ZOOM_LEVEL);
			}

			maphh.mapOffline.getController().animateTo(new GeoPoint(poi.lat, poi.lon));
			maphh.setCenter(poi.lat, poi.lon);
			maphh.showMyLocation(this);
			
			 showOfflineMarker(poi);
			 
			// Center the map again after a short delay
			new Thread(new Runnable() {
			    public void run() {	
			    	try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			    	// The sleep runs on the worker thread, and the re-centering goes through
			    	// runOnUiThread because it touches the map views.
			    	AnwbDetail.this.runOnUiThread(new Runnable() {
						public void run() {
							maphh.setCenter(poi.lat, poi.lon);
							maphh.mapOffline.getController().setCenter(new GeoPoint(poi.lat, poi.lon));
						}
					});
		    	}
			}).start();
			 
			 maphh.hideOfflineMapSelectionBoxFromMap();
		}
	}

/**
 * Lazily builds the two drawables and the resource proxy and adds the selected marker. After 500
 * ms it puts the overlays on the offline map from the UI thread and redraws the map.
 */
private void showOfflineMarker(Poi poi) {
	
	// Markers for the offline map
	if(selectedDrawable == null)
		selectedDrawable = new BitmapDrawable(getResources(),
				BitmapFactory.decodeResource(getResources(), R.drawable.icoon_32_selected));
	if(deselectedDrawable == null)
		deselectedDrawable = new BitmapDrawable(getResources(),
				BitmapFactory.decodeResource(getResources(), R.drawable.icoon_32));
	
	if(resourceProxy == null)
		resourceProxy = new ResourceProxyImpl(this);
	

	createSelectedPoiMarkerOffline(maphh, poi, 2);
	new Thread(new Runnable() {
	    public void run() {	
	    	try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	    	AnwbDetail.this.runOnUiThread(new Runnable() {
				public void run() {
					maphh.putOverlaysOnOfflineMap(AnwbDetail.this, selectedDrawable, deselectedDrawable, resourceProxy);
					maphh.mapOffline.invalidate();
				}
			});
    	}
	}).start();

}
	
	protected void initOfflineMap(MpwMapHalfh mapHalfh) {
		setOfflineInitialState(mapHalfh);
	}
	
	private void setOfflineInitialState(MpwMapHalfh mapHalfh) {
		
		// Init all layers
    	mapHalfh.mapOffline.setVisibility(View.VISIBLE);
    	// Turns off built-in zoom buttons and clicks, allows multi-touch, shows the user location
    	// and stops tile downloads, then adds the POI marker.
    	mapHalfh.mapOffline.setBuiltInZoomControls(false);
    	mapHalfh.mapOffline.setMultiTouchControls(true);
    	mapHalfh.mapOffline.setClickable(false);
    	
		// MY Location LAYER
    	mapHalfh.showMyLocation(this);
    	
		// No use of INTERNET; the GoogleMap is used for this
		mapHalfh.mapOffline.setUseDataConnection(false);
		
		// Uses AnwbList.currentPoi, so the POI must be set before the offline initializer fires.
		showOfflineMarker(AnwbList.currentPoi);
	}
	
	protected void initOnlineMap(MpwMapHalfh mapHalfh) {
		setInitialMapStateOnline(mapHalfh);
	}
	
	private void setInitialMapStateOnline(MpwMapHalfh mapHalfh) {
	  
		// Leaves only pinch zoom and the my-location layer on the small online map; the location
		// button, zoom buttons, rotation, compass and tilt are all off.
		mapHalfh.mapOnline.getUiSettings().setMyLocationButtonEnabled(false);
		mapHalfh.mapOnline.getUiSettings().setZoomControlsEnabled        (false);
		mapHalfh.mapOnline.getUiSettings().setRotateGesturesEnabled      (false);
		mapHalfh.mapOnline.getUiSettings().setCompassEnabled(false);
		mapHalfh.mapOnline.getUiSettings().setTiltGesturesEnabled        (false);
		mapHalfh.mapOnline.getUiSettings().setZoomGesturesEnabled        (true);

		mapHalfh.mapOnline.setMyLocationEnabled(true);
	
	}
	
	/**
	 * Adds a marker with the selected icon at the POI, records the POI under the marker's id and
	 * returns the Marker.
	 */
	public final Marker createSelectedPoiMarkerOnline(GoogleMap googleMap, Poi poi) {
		initPoiCampingSelectedMarker();
		
		if(mapPois == null)
			mapPois = new HashMap<String, Poi>();
		
		LatLng poiLatLng = new LatLng(poi.lat, poi.lon);
		
		MarkerOptions newMarker = new MarkerOptions()
			.position(poiLatLng)
			.icon(poiIconCampingSelected);
		
		Marker marker = googleMap.addMarker(newMarker);
		mapPois.put(marker.getId(), poi);
		
		return marker;
	}

	/**
	 * Adds a normal-icon marker and records it in mapPois. It returns the options, not the Marker,
	 * and also prepares deselectedDrawable for the offline overlays.
	 */
	private final MarkerOptions createDeselectedMarkerFromPoiOnline(GoogleMap googleMap, Poi poi) {
		
		if(mapPois == null)
			mapPois = new HashMap<String, Poi>();
		
		LatLng poiLatLng = new LatLng(poi.lat, poi.lon);
		
		if(deselectedDrawable == null)
			deselectedDrawable = new BitmapDrawable(getResources(),
					BitmapFactory.decodeResource(getResources(), R.drawable.icoon_32));
		
		
		MarkerOptions marker = new MarkerOptions()
				.position(poiLatLng)
				.icon(poiIconCamping);

		mapPois.put(googleMap.addMarker(marker).getId(), poi);
		
		return marker;
	}

	public void createSelectedPoiMarkerOffline(MpwMapHalfh mapHalfh, Poi poi, int markerTypePoi) {
		if(selectedDrawable == null)
			selectedDrawable = new BitmapDrawable(getResources(),
					BitmapFactory.decodeResource(getResources(), R.drawable.icoon_32_selected));
		
		Log.e(LOG_TAG, "###### CREATE OFFLINE SELECTED MARKER; poi: "+poi.name+", id: "+poi.id);
		// Adds the selected drawable as an offline marker, then replaces the offline map's touch
		// listener.
		mapHalfh.addMarkerOffline(selectedDrawable,
				poi.id,
				poi.lat,
				poi.lon,
				markerTypePoi,
				poi);
	
		// When released, show the fullscreen map for the selected POI
		mapHalfh.mapOffline.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Only ACTION_UP is consumed and opens the fullscreen map; down and move events
				// return false, so the map still receives them.
				boolean consumed = false;
				// When Released
				if(event.getAction() == MotionEvent.ACTION_UP) {
					AnwbDetail.this.startActivity(new Intent(AnwbDetail.this, AnwbDetailFullscreenMap.class));
					consumed = true;
				}
				return consumed;
			}
		} );
	
	}

	private final void initCampingPoiMarker() {	
		// Created once and reused by every later marker.
		if(poiIconCamping == null)
			poiIconCamping = BitmapDescriptorFactory.fromResource(R.drawable.icoon_32);
	}

	private final void initPoiCampingSelectedMarker() {	
		// Created once, on the first selected online marker.
		if(poiIconCampingSelected == null)
			poiIconCampingSelected = BitmapDescriptorFactory.fromResource(R.drawable.icoon_32_selected);
	}
	
	
	/**
	 * Runs on the UI thread after getImageContent. With URLs, it empties both flippers and the
	 * dots, adds one item to each flipper and one dot per URL, and loads the first image into
	 * both. With no URLs, it hides the dots and shows setMainImage's single picture.
	 */
	private final void createImageViewsAndBullets() 
	{
	
		// Remove them if set previously
		
		// Init
		if(current_image_indicator_layout == null) {			
			current_image_indicator_layout = (LinearLayout)findViewById(R.id.current_image_indicator_layout);
		}
				
		initViewFlipper();
		
		// Add the imageviews
		if(filePathList.size() > 0) {
			
			
			// BEGIN REMOVE ALL
			if(flipper.getChildCount() > 0) {
				// Emptying first lets a second call rebuild the items without duplicates.
				flipper.removeViews(0, flipper.getChildCount());
			}
			
			if(flipperFs.getChildCount() > 0) {
				flipperFs.removeViews(0, flipperFs.getChildCount());
			}
			
			
			if(current_image_indicator_layout.getChildCount() > 0) {
				current_image_indicator_layout.removeViews(0, current_image_indicator_layout.getChildCount());
			}
			// END REMOVE ALL
			
			View imageViewDb = findViewById(R.id.image_flipper);
			View imageViewDbFs = findViewById(R.id.image_flipper_fullscreen);
				
			for(int index = 0;index < filePathList.size();index++) 
			{
				// Mark user photos
				String url = filePathList.get(index);
				String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
				// User photos are recognized by a file name after the last slash that starts with
				// "user-" in any case: ".../User-7.jpg" gives "user-7.jpg" and shows the overlay.
				boolean user = fileName.toLowerCase(Locale.getDefault()).startsWith("user-");
				
				addImageViewToFlipper(true, index, flipper, gestureListener, user);
				addImageViewToFlipper(false, index, flipperFs, gestureListenerFs, user);																						// TOP ImageView
					
				addBulletToCurrentImageIndicator(current_image_indicator_layout, index);
	
			}
			
			// Index 0 is loaded right away; other items load when a fling shows them.
			setImageByIndex(flipper, 0, false);
			setImageByIndex(flipperFs, 0, true);
		
			// These are the same views as flipper and flipperFs; the fullscreen one gets
			// gestureListener, which forwards to the same detector as gestureListenerFs.
			imageViewDb .setOnClickListener(this);
			imageViewDb .setOnTouchListener(gestureListener);
			
			imageViewDbFs .setOnClickListener(this);
			imageViewDbFs .setOnTouchListener(gestureListener);
	
		} else {
						
			if(current_image_indicator_layout == null) {			
				current_image_indicator_layout = (LinearLayout)findViewById(R.id.current_image_indicator_layout);
			}
			
			current_image_indicator_layout.setVisibility(View.GONE);
			
			setMainImage(AnwbList.currentPoi);
		}

	}
		

	
	private final void setShortDescription(Poi poi) {
		// Shows the short view with the more-information link and clears longDescription; the
		// short view holds only the description, without the attribute 3110 text.
		Log.e(LOG_TAG, "#### setShortDescription: poi.descriptionList: "+poi.descriptionList);
		if(descriptionTextView == null)
			descriptionTextView = (TextView)findViewById(R.id.description);
		descriptionTextView.setVisibility(View.VISIBLE);
		
		if(description_longTextView == null)
			description_longTextView = (TextView)findViewById(R.id.description_long);
		description_longTextView.setVisibility(View.GONE);
	
		if(poi.descriptionList != null) {
			descriptionTextView.setText(Html.fromHtml(poi.descriptionList));
			descriptionTextView.setTypeface(antsanor);
		}
			
		
		// Set the text
		if(descriptionArrowRight == null)
			descriptionArrowRight = ((TextView)findViewById(R.id.descriptionArrowRight));
		MpwStringUtils.setTextViewTextUnderlined(descriptionArrowRight, getString(R.string.detail_more_information));
		descriptionArrowRight.setTypeface(antsabol);

		descriptionArrowRight.setVisibility(View.VISIBLE);
		
		longDescription = false;
	}
	
	
	private final void setLongDescription(Poi poi) {
		// Hides the short view and shows description_long with the description plus the attribute
		// 3110 text after two BR tags; the link switches to less information and longDescription
		// becomes true.
		if(descriptionTextView == null)
			descriptionTextView = (TextView)findViewById(R.id.description);
		descriptionTextView.setVisibility(View.GONE);
		
		if(description_longTextView == null)
			description_longTextView = (TextView)findViewById(R.id.description_long);

		description_longTextView.setVisibility(View.VISIBLE);

		String longDescriptionString = poi.descriptionList;
		
	
		if(voorzieningen == null)
			voorzieningen =	getVoorzieningenInfo(poi);
			
		if(voorzieningen != null && voorzieningen.length() > 0)		// Voeg Voorzieningen wanneer aanwezig
			longDescriptionString += "<BR><BR>" + voorzieningen;
		
		if(longDescriptionString != null) {
			description_longTextView.setText(Html.fromHtml(longDescriptionString));	
			description_longTextView.setTypeface(antsanor);
		}
	
		// Set the text
		if(descriptionArrowRight == null)
			descriptionArrowRight = ((TextView)findViewById(R.id.descriptionArrowRight));
		MpwStringUtils.setTextViewTextUnderlined(descriptionArrowRight, getString(R.string.detail_less_information));

		
		longDescription = true;
	}
	
	
	public String getVoorzieningenInfo(Poi poi) {
			// Looks up the row by AnwbList.currentPoi's id, which is the POI every caller passes;
			// returns null when there is no row.
			SQLiteDatabase db = ContentDatabaseHelper.getInstance(this);
			PoiValue value = PoiValue.fromDatabase(db, AnwbList.currentPoi.id, 3110);
			return value != null ? value.value : null;
	}

	
	
	public void toggleDescription(View v) {
		// Flips between the two states using longDescription, which each setter updates.
		if(longDescription == true)
			setShortDescription(AnwbList.currentPoi);
		else
			setLongDescription(AnwbList.currentPoi);
	}


	public void doFacilities(View v) {
		
		// Opens VoorzieningenGegevens with the POI id extra, as doShowCke does.
		startActivity(new Intent(this, VoorzieningenGegevens.class)
			.putExtra("id", AnwbList.currentPoi.id)
		);
	}

	public void doContactGegevens(View v) {
		
		startActivity(new Intent(this, ContactGegevens.class));
		
		FlurryAgent.logEvent("campingdetail_contact", FlurryConsts.getFlurryParmsForDetail());
	}

	public void doBook(View v) {
		
		// Without data-traffic permission, a warning dialog is shown instead of the booking page,
		// whose URL is the base constant plus the POI id. The Flurry event is logged either way.
		if(!Utils.isDataInternetTrafficAllowed(this)) 
			MpwDialogs.Message(this, R.string.menu_offline_warning_message, R.string.menu_offline_warning_title, R.string.menu_offline_warning_ok, null);
		else
			Utils.openLinkInBrowser(AnwbDetail.this, HTTP_WWW_ANWBCAMPING_NL + AnwbList.currentPoi.id);
		
		FlurryAgent.logEvent("book_button", FlurryConsts.getFlurryParmsForDetail());
	}

	public void doShowCke(View v) {
		
		Intent intent = new Intent(this, VoorzieningenGegevens.class);
		intent.putExtra("id", AnwbList.currentPoi.id);
		startActivity(intent);
	}
	
	public void doPlanRoute(View v) {
		
		startActivity(new Intent(this, RouteDescription.class));
		
		FlurryAgent.logEvent("route_description", FlurryConsts.getFlurryParmsForDetail());
	}

	public void doDelen(View v) {
		
		// Fills the share template's #AppLongName#, #B&BName#, #B&BCity# and #B&BURL# placeholders
		// and opens a chooser titled with the POI name.
		if(AnwbList.currentPoi != null) {
			final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			
			if(sb == null)
			    sb = new StringBuilder();
			else
				sb.setLength(0);
			
			String formattedName = AnwbList.currentPoi.formattedName();
			 
			String text = getText(R.string.share_android_message).toString();
		    text = text.replace("#AppLongName#", getString(R.string.app_long_name)).replace("#B&BName#", formattedName);
		    
		    // A null city is replaced by an empty string, because String.replace throws on a null replacement.
		    text = text.replace("#B&BCity#", AnwbList.currentPoi.city != null ? AnwbList.currentPoi.city : "");
		    text = text.replace("#B&BURL#", HTTP_WWW_ANWBCAMPING_NL + AnwbList.currentPoi.id);
		    
		    sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
			
			sharingIntent.putExtra("android.intent.extra.shortcut.NAME", formattedName);
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, formattedName);
			
			FlurryAgent.logEvent("deel_camping_button",FlurryConsts.getFlurryParmsForDetail());

			startActivity(Intent.createChooser(sharingIntent, DEEL + formattedName + MET));
		}
	}


	
	public void doAddFavorieten(View v) {
		SQLiteDatabase db = SettingsDatabaseHelper.getInstance(this);
		// Toggles the favorite: an existing row is deleted; otherwise a new one is saved with the
		// current time in milliseconds. The icon and toast follow the new state.
		Favorite favorite = Favorite.fromDatabase(db, AnwbList.currentPoi.id);

		if (favorite != null) {
			favorite.delete(db);
			LogEvent("poi.removefavorite");
			
			((ImageView)findViewById(R.id.iv_favorites_button)).setImageResource(R.drawable.ic_icon_bewaar);

			Toast.makeText(this, getText(R.string.detail_toast_message_removed_favorites),Toast.LENGTH_SHORT).show();
		
		} else {	
			Favorite newFavorite = new Favorite();
			newFavorite.id = AnwbList.currentPoi.id;
			newFavorite.added = Calendar.getInstance().getTimeInMillis();
			newFavorite.save(db);
			FlurryAgent.logEvent("favorites_button", FlurryConsts.getFlurryParmsForDetail());
			LogEvent("poi.addfavorite");

			((ImageView)findViewById(R.id.iv_favorites_button)).setImageResource(R.drawable.ic_icon_bewaard);
			
			Toast.makeText(this, getText(R.string.detail_toast_message_added_favorites),Toast.LENGTH_SHORT).show();
		}
	
	}
	
	
	public void doBel(View v) {
		// Opens a non-cancelable confirmation showing the number; only the Bel button logs the
		// call and dials. Nothing happens when no number is stored.
		PoiValue phone = PoiValue.fromDatabase(ContentDatabaseHelper.getInstance(this), AnwbList.currentPoi.id, 3030);
		
		if (phone != null && ! phone.valueEmpty()) {											// only when there's contact data
			
			FlurryAgent.logEvent("call_information", FlurryConsts.getFlurryParmsForDetail());
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(phone.value)
					.setCancelable(false)
					.setNegativeButton("Annuleer",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {
									dialog.cancel();
							}
					})
					.setPositiveButton("Bel",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {
									LogEvent("poi.call");
									FlurryAgent.logEvent("call_button", FlurryConsts.getFlurryParmsForDetail());
									
									Utils.doPhoneCall(AnwbDetail.this,phone.value);
							}
					 });
			
			AlertDialog alert = builder.create();
			alert.show();
		}

	}
	public void doWebsite(View v) {
		PoiValue website = PoiValue.fromDatabase(ContentDatabaseHelper.getInstance(this), AnwbList.currentPoi.id, 3010);
		
		// The traffic check comes first, so without permission the warning shows even when no
		// website is stored.
		if(!Utils.isDataInternetTrafficAllowed(this)) 
			MpwDialogs.Message(this, R.string.menu_offline_warning_message, R.string.menu_offline_warning_title, R.string.menu_offline_warning_ok, null);
		else
		if (website != null && ! website.valueEmpty()) {											// only when there's contact data
			
			LogEvent("poi.url");
			Utils.openLinkInBrowser(this, website.value);
		}
	}
	public void doEmail(View v) {
		PoiValue email = 	PoiValue.fromDatabase(ContentDatabaseHelper.getInstance(this), AnwbList.currentPoi.id, 3020);
		
		// Opens a mail draft only when an address is stored; otherwise the tap does nothing.
		if (email != null && !email.valueEmpty()) {										// only when there's contact data
			
			
			FlurryAgent.logEvent("mail_button", FlurryConsts.getFlurryParmsForDetail());
			LogEvent("poi.mail");
			Utils.doCreateEmail(this,email.value,"",getString(R.string.detail_send_email_message));
		} 
		
	}

   private final void setViewType(Poi poi) 
	{			
		    	// Makes the scroll view visible, sets the title and logs the detail view to
		    	// Flurry.
		    	scrollview.setVisibility(LinearLayout.VISIBLE);
		    	
		    	setTitle(poi.formattedName());

		    	FlurryAgent.logEvent("campingdetail_details", FlurryConsts.getFlurryParmsForDetail());
	}

 @Override
 public void onBackPressed() {
        Log.e(LOG_TAG, "onBackPressed; currentViewType: "+currentViewType);
        
        // Close the fullscreen image viewer when it is shown
    	if(fullscreen_imageviewer == null) {
    		fullscreen_imageviewer = findViewById(R.id.fullscreen_imageviewer);
    	}
        
        // Back first closes a visible fullscreen image viewer; only otherwise does the activity
        // handle back as usual.
        if(fullscreen_imageviewer != null && fullscreen_imageviewer.getVisibility() == View.VISIBLE) {
    		hideFullscreenImageviewer(null);
        } else {
            super.onBackPressed();
        }
    }


    //called by the template
    public void toPrevious(View v){
        goHome();
    }
    
    private final void goHome(){
    	// Releases the flippers and the memory cache before finishing. drawableMap is null
    	// afterwards, and an image fetch that starts after this returns no image.
    	this.cleanup();	
    	finish();
    }
    
    protected void goBack(){
    	
    }
    
    
    private final void cleanup()
    {
    	// Empties and nulls both flippers, then clears and drops the memory image cache.
    	if(flipper != null) {
	        flipper.removeAllViews();
	        flipper.destroyDrawingCache();
	    	flipper = null;
    	}
    	
    	if(flipperFs != null) {
	        flipperFs.removeAllViews();
	        flipperFs.destroyDrawingCache();
	    	flipperFs = null;
    	}
    	
    	if(drawableMap != null)
    		drawableMap.clear();
    	drawableMap = null;

    }


	/**
	 * Flipper items and containers register this listener; clicks do nothing here, and taps are
	 * handled by MyGestureDetector's onSingleTapConfirmed.
	 */
	@Override
	public void onClick(View v) {
	}

	private final void setImageByIndex(IdRangedViewFlipper flipper, int i, boolean fitCenter) {
		
		// Sets dot i to full alpha and every other dot to half, then starts loading URL i into the
		// item's ImageView. The progress bar is hidden at once, before the image arrives; with
		// four dots and i = 2, the third dot is highlighted.
		ImageView imageView = (ImageView)flipper.getChildAt(i).findViewById(R.id.imageView);
		ProgressBar progress = (ProgressBar)flipper.getChildAt(i).findViewById(R.id.progress);
		
		
		//																							The dot indicators
		if(current_image_indicator_layout == null) {			
			current_image_indicator_layout = (LinearLayout)findViewById(R.id.current_image_indicator_layout);
		}
		
		//																							Change the alpha of the bullets
		for(int index = 0; index < current_image_indicator_layout.getChildCount(); index++) 
		{
			ImageView childBulletView = (ImageView)(current_image_indicator_layout.getChildAt(index));
			
			if(childBulletView != null) {
				if(index == i) 	{
					MpwUtils.setAlpha(childBulletView, 1.0f);		
				}
				else
					MpwUtils.setAlpha(childBulletView, 0.5f);	
				
				childBulletView.invalidate();
			}
			
		}
	
		current_image_indicator_layout.invalidate();
		
		if(imageView != null && filePathList.size() >= i) {
			Log.e(LOG_TAG, "#### setImageByIndex; filePathList.get("+i+"): "+filePathList.get(i));
			fetchDrawableOnThread(filePathList.get(i), imageView, fitCenter);
		}
		if(progress != null) {
			progress.setVisibility(View.GONE);
		}
	}


    private void toggleFullScreenImageViewer() {
    	// Decides by which container is visible; if neither is, nothing happens.
    	if(findViewById(R.id.layout_main_content_details).getVisibility() == View.VISIBLE) {
    		showFullscreenImageviewer();
    	} else if(findViewById(R.id.fullscreen_imageviewer).getVisibility() == View.VISIBLE) {
    		hideFullscreenImageviewer(null);
    	}
	}

    public void hideFullscreenImageviewer(View v) 
    {	
    	Log.e(LOG_TAG, "#### showFullscreenImageviewer");
    	// Restores the detail view and action bar, returns to sensor portrait, clears the state
    	// flag and resets the scroll view's swipe flag under its lock.
    	findViewById(R.id.layout_main_content_details).setVisibility(View.VISIBLE);
    	findViewById(R.id.fullscreen_imageviewer).setVisibility(View.GONE);
    	
    	getSupportActionBar().show();
    	
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    	
		inFullscreenImageViewer = false;

		synchronized (scrollview) {
			scrollview.isInSwipe = false;
		}
    }
    
    public void showFullscreenImageviewer() 
    {	
    	Log.e(LOG_TAG, "#### showFullscreenImageviewer");
    	// Hides the detail content and action bar and lets the sensor rotate the screen freely.
    	// onSaveInstanceState stores the flag so setView can reopen the viewer after recreation.
    	findViewById(R.id.layout_main_content_details).setVisibility(View.GONE);
    	findViewById(R.id.fullscreen_imageviewer).setVisibility(View.VISIBLE);
		
    	getSupportActionBar().hide();
    	
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    	
		inFullscreenImageViewer = true;

		synchronized (scrollview) {
			scrollview.isInSwipe = false;
		}
	}

	/**
	 * Turns horizontal flings into next or previous moves of both flippers and taps into
	 * fullscreen toggles. The scroll view's isInSwipe flag is set on touch down and cleared on
	 * flings, always under the scroll view's lock.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * A fling counts when it moves more than 10 px horizontally at more than 20 px/s and
         * drifts no more than 250 px vertically.
         */
        private static final int SWIPE_MIN_DISTANCE = 10;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 20;
        
        /**
         * Loaded when initViewFlipper creates the detector, using currentContext.
         */
        private Animation slideLeftIn	=  AnimationUtils.loadAnimation(currentContext, android.R.anim.slide_in_left);
        private Animation slideLeftOut	=  AnimationUtils.loadAnimation(currentContext, R.anim.slide_out_left);
         
        
        private Animation slideRightIn		= AnimationUtils.loadAnimation(currentContext, R.anim.slide_in_right);
        private Animation slideRightOut	= AnimationUtils.loadAnimation(currentContext, android.R.anim.slide_out_right);

        
    	@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			
    		// For example, down at x=300, y=100 and up at x=180, y=140 with velocityX -900 gives a
    		// vertical drift of 40 (at most 250), a leftward distance of 120 (over 10) and a speed
    		// of 900 (over 20), so both flippers show the next item. The result comes from
    		// SimpleOnGestureListener, which returns false.
    		boolean consumed = false;
    		
        	synchronized (scrollview) {
					scrollview.isInSwipe = false;
			}  

			// Ignore mostly vertical flings
			if(Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
				
			} else {
	    		// right to left swipe
	            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
	            {
	            	// Moving both flippers keeps their displayed index equal, so setImageByIndex
	            	// loads the same URL into each; showNext wraps from the last item to the
	            	// first.
	            	flipper.setInAnimation(slideRightIn);  
	      		   flipper.setOutAnimation(slideLeftOut);  
	      		   flipper.showNext(); 

	      			setImageByIndex(flipper, flipper.getDisplayedChild(), false);
	      			
	            	flipperFs.setInAnimation(slideRightIn);  
	            	flipperFs.setOutAnimation(slideLeftOut);  
	            	flipperFs.showNext(); 

	      			setImageByIndex(flipperFs, flipperFs.getDisplayedChild(), true);
	
	            }   
	            else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
	            {
	    	    	  // setFillAfter keeps the slide-in animation's end state once it finishes.
	    	    	  slideLeftIn.setFillAfter(true);
	      		   flipper.setInAnimation(slideLeftIn);  
	      		   flipper.setOutAnimation(slideRightOut);  

	       		   flipper.showPrevious();  
	      		   setImageByIndex(flipper, flipper.getDisplayedChild(),  false);
	      		   
	      		   flipperFs.setInAnimation(slideLeftIn);  
	      		   flipperFs.setOutAnimation(slideRightOut);  

	       		   flipperFs.showPrevious();  
	      		   setImageByIndex(flipperFs, flipperFs.getDisplayedChild(), true);
		       	}  
				
	        	synchronized (scrollview) {
						scrollview.isInSwipe = false;
				}  

		        consumed = super.onFling(e1, e2, velocityX, velocityY);

			}
	        
	        return consumed;
			
		}
		
    	@Override
		public boolean onDown(MotionEvent evt) {
			// Each gesture starts by marking a swipe as in progress on the scroll view; onFling
			// clears the flag again.
			synchronized (scrollview) {
				scrollview.isInSwipe = true;
			}  

    		return super.onDown(evt);
			
		}
        
		@Override
		public boolean onSingleTapConfirmed(MotionEvent evt) {
			
			// A confirmed single tap, one that is not part of a double tap, toggles the fullscreen
			// viewer.
			toggleFullScreenImageViewer();

			return super.onSingleTapConfirmed(evt);
			
		}
		
    }
	
}
