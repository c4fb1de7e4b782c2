/*
 * Shows one poi fullscreen on either an online Google map or an offline osmdroid map loaded from a
 * downloaded map file for the poi's country. onCreate calls setContent, which calls initMap.
 * initMap picks the mode, registers initializer and mode-switch callbacks on the MpwMap, registers
 * a connectivity receiver, and places the poi marker and zooms to it. The mode-switch callbacks
 * set disableCurrentLocationButton and rebuild the action bar menu, so the current-location item
 * is enabled only in online mode. Marker icons are created lazily and shared by the online and
 * offline code, and mapPois maps online marker ids back to their pois.
 */
package com.talsarel.BedAndBreakfast.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.applicationActivity.AbstractActionBarActivity;
import com.talsarel.BedAndBreakfast.model.Poi;
import com.talsarel.BedAndBreakfast.utils.Utils;
import com.talsarel.framework.db.MpwDatabaseHelper;
import com.talsarel.framework.maps.LocationHelper;
import com.talsarel.framework.maps.OfflineMap;
import com.talsarel.framework.maps.OfflineMapList;
import com.talsarel.framework.maps.model.SerializableLocation;
import com.talsarel.framework.misc.MpwEventListener;
import com.talsarel.framework.mpwmaps.ui.MpwMap;

import java.util.HashMap;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;

public class AnwbDetailFullscreenMap extends
		AbstractActionBarActivity {

	// CLASS VARS
	//==================
	protected static final String LOG_TAG = AnwbDetailFullscreenMap.class
			.toString();

	/**
	 * Container view that the MpwMap is added to. If no map is shown, nothing is added to it.
	 */
	private LinearLayout map_detail;
	private MpwMap mapMpw;
	/**
	 * Null until the first toggle. After that it holds 1 for the normal map or 2 for satellite, so
	 * the first tap switches to satellite.
	 */
	private Integer currentMapOrSatView;

	/**
	 * Created lazily and passed to putOverlaysOnOfflineMap each time the offline overlays are
	 * redrawn.
	 */
	private ResourceProxyImpl resourceProxy;

	// Online poi's
	//==============
	private Bitmap poiBitmapCamping;
	private Bitmap poiBitmapCampingSelected;
	private BitmapDescriptor poiIconCamping;
	private BitmapDescriptor poiIconCampingSelected;
	/**
	 * Keyed by the id that GoogleMap.addMarker assigns, so a marker can be traced back to its poi.
	 */
	private HashMap<String, Poi> mapPois;

	// Offline poi's
	private BitmapDrawable selectedDrawable;
	private BitmapDrawable deselectedDrawable;
	private Drawable drawableCurrentOfflineLocation;
	/**
	 * The first downloaded offline map whose country code matches the poi. It stays null when
	 * there is none.
	 */
	private OfflineMap selectedOfflineMapFile;

	/**
	 * Looked up lazily by the toggle and show/hide methods.
	 */
	private Button button_map_sat;

	// METHODS
	// =================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		 Log.e(LOG_TAG, "##### CALLED onCreate");

		setContent();

		// Starts an analytics session, which onDestroy ends.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onDestroy() {
		// Each level is checked because the offline view or its tile provider may never have been
		// created, for example when only the online map was used.
		if (mapMpw != null) {
			if (mapMpw.mapOffline != null) {
				if (mapMpw.mapOffline.getTileProvider() != null) {
					mapMpw.mapOffline.getTileProvider().clearTileCache();
					System.gc();
				}
			}
		}
		FlurryAgent.onEndSession(this);

		// The receiver is registered only when initMap shows a map. Unregistering a receiver that
		// was never registered throws IllegalArgumentException, so that exception is ignored here.
		if (mConnReceiver != null) {
			try {
				unregisterReceiver(mConnReceiver);
			} catch (IllegalArgumentException e) {
			}
		}

		super.onDestroy();
	}

	/**
	 * True while the offline map is active. It is read each time the options menu is rebuilt after
	 * invalidateOptionsMenu.
	 */
	private boolean disableCurrentLocationButton;

	// CUSTOM ACTIONBAR
	// =================

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		getMenuInflater().inflate(R.menu.campings_detail_map_actionbars_menu,
				menu);
		Log.e(LOG_TAG, "disableCurrentLocationButton: "+disableCurrentLocationButton);
		// The item is enabled or disabled explicitly in both branches, because this method runs
		// again on every invalidateOptionsMenu call.
		if (disableCurrentLocationButton) {
			MenuItem menuItem = menu.findItem(R.id.action_current_location);
			menuItem.setEnabled(false);
		} else {
			MenuItem menuItem = menu.findItem(R.id.action_current_location);
			menuItem.setEnabled(true);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b;

		switch (item.getItemId()) {
		// Returning true marks the tap as handled, so the superclass does not see it.
		case R.id.action_current_location:
			zoomToBoundsCurrentLocation();
			b = true;
			break;
		default:
			b = super.onOptionsItemSelected(item);
		}

		return b;
	}

	// CUSTOM ACTIONBAR (END)
	// ============================

		private void zoomToBoundsCurrentLocation() {

		// 1 = online map, 2 = offline map
		if (MpwMap.currentConnectionState == 1) {
			// Online branch: builds bounds that hold both the poi and the user's position. If the
			// position is unknown, the camera is left as it is.
			SerializableLocation currentLocation = LocationHelper.getCurrentLocation2(this);

			if (currentLocation != null) {

				
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				builder.include(new LatLng(Double.valueOf(AnwbList.currentPoi.lat),
						Double.valueOf(AnwbList.currentPoi.lon)));
				builder.include(new LatLng(Double.valueOf(currentLocation.latitude),
						Double.valueOf(currentLocation.longitude)));
				final LatLngBounds bounds = builder.build();
				
				// delayed so the map view has its size
				new android.os.Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
			            // The fragment view's width and height are passed in, and 20 is the pixel
			            // padding around the bounds.
			            mapMpw.mapOnline.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapMpw.onlineMapFragment.getView().getWidth(), mapMpw.onlineMapFragment.getView().getHeight(), 20));
					}
				}, 30); // 30 ms delay
				
			}
		} else if (MpwMap.currentConnectionState == 2) {
			SerializableLocation currentLocation = LocationHelper.getCurrentLocation2(this);

			// The location overlay is shown before the null check, so it appears even when no fix
			// is available.
			mapMpw.showMyLocation(this);
			if (currentLocation != null) {

				// The box starts as the single user point, and each edge is then widened to take
				// in the poi. For example, user (52.0, 4.0) and poi (51.5, 5.0) give north 52.0,
				// south 51.5, east 5.0, west 4.0.
				double latNE = currentLocation.latitude;
				double latSW = currentLocation.latitude;
				double lonNE = currentLocation.longitude;
				double lonSW = currentLocation.longitude;
				if (AnwbList.currentPoi.lat < latSW) {
					latSW = AnwbList.currentPoi.lat;
				}
				if (AnwbList.currentPoi.lat > latNE) {
					latNE = AnwbList.currentPoi.lat;
				}
				if (AnwbList.currentPoi.lon < lonSW) {
					lonSW = AnwbList.currentPoi.lon;
				}
				if (AnwbList.currentPoi.lon > lonNE) {
					lonNE = AnwbList.currentPoi.lon;
				}	
				
				// The constructor arguments are in north, east, south, west order.
				BoundingBoxE6 boundingBox = new BoundingBoxE6(latNE, lonNE, latSW, lonSW);
				mapMpw.mapOffline.zoomToBoundingBox(boundingBox);
				mapMpw.showOfflineMap(boundingBox);
			}

			// The overlays are added again even without a location, so the poi markers stay drawn.
			if (resourceProxy == null) {
				resourceProxy = new ResourceProxyImpl(this);
			}

			mapMpw.showMyLocation(this);
			mapMpw.putOverlaysOnOfflineMap(this, selectedDrawable,
					deselectedDrawable, resourceProxy);

			mapMpw.mapOffline.invalidate();

		}

	}

	private void setContent() {
		// The layout must be set before initMap, because initMap looks up R.id.map_detail in it.
		setContentView(R.layout.campings_detail_fullscreen_map);
		try {
			// Any initialization exception is ignored, and map setup goes on.
			MapsInitializer.initialize(getApplicationContext());
		} catch (Exception e) {
		}
		// Relies on the static AnwbList.currentPoi having been set before this activity starts.
		initMap(AnwbList.currentPoi);

	}

	// ONLINE/OFFLINE MAP
	// =====================

	@SuppressLint("NewApi")
	private void initMap(Poi poi) {

		map_detail = (LinearLayout) findViewById(R.id.map_detail);

		_initializeMapMPW: {

			// A new MpwMap is built on each call and is shared by all the listeners and methods
			// below.
			mapMpw = new MpwMap(this);
			mapMpw.showMapSatButton(true);

			// Stays true in online mode. In offline mode it depends on whether a matching
			// downloaded map exists.
			boolean showMap = true;

			// ===========
			// ONLINE
			// ===========

			if (Utils.isMapInternetTrafficAllowed(this)) {

				// Online is chosen only when Utils allows map internet traffic. Otherwise only
				// offline files are used.
				map_detail.addView(mapMpw);
				mapMpw.setOnline();
				mapMpw.setVisibility(View.VISIBLE);
				mapMpw.fadeInMap();

				// ===========
				// OFFLINE
				// ===========

			} else {

				// Offline maps are read from the database, then narrowed to downloaded maps for
				// the poi's country code.
				SQLiteDatabase db = MpwDatabaseHelper.getInstance(this);

				// select OfflineMap object depending on the current poi's
				// country

				OfflineMapList offlineMaps = OfflineMapList
						.fromDatabase(db)
						.filterByDownloaded()
						.filterByCountryCode(
								poi.countryCode);

				// False when no map matches. In that case no callbacks, receiver, markers or zoom
				// are set up.
				showMap = offlineMaps.size() > 0;

				// The loop exits after the first element, so only one map file is used.
				for (OfflineMap om : offlineMaps) {
					Log.e(LOG_TAG, "OFFLINE MAP: " + om);
					selectedOfflineMapFile = om;
					break; // only the first item
				}

				if (selectedOfflineMapFile != null) {
					mapMpw.selectedOfflineMapFile = selectedOfflineMapFile;
					mapMpw.loadMapFromFile(this, selectedOfflineMapFile);
					map_detail.addView(mapMpw);

					showMap = offlineMaps.size() > 0;
					mapMpw.setOffline();

				}

			}

			// INITIALIZE BEHAVIOR MAPS (EVENTS)
			// ====================================

			if (showMap) {

				// The initializers configure map controls and the action bar whenever MpwMap runs
				// them for its online or offline view.
				mapMpw.setOnlineInitializer(new MpwEventListener() {
					public void onEvent(Object sender) {
						initOnlineMap(mapMpw);

					}
				});

				mapMpw.setOfflineInitializer(new MpwEventListener() {
					public void onEvent(Object sender) {
						initOfflineMap(mapMpw);
					}
				});

				mapMpw.setGoingToONLINEMapListener(new MpwEventListener() {
					public void onEvent(Object sender) {
						// invalidateOptionsMenu() makes onCreateOptionsMenu()
						// run again, which enables the current location
						// actionbar button depending on
						// disableCurrentLocationButton
						disableCurrentLocationButton = false;
						invalidateOptionsMenu();
					}
				});

				mapMpw.setGoingToOFFLINEMapListener(new MpwEventListener() {
					public void onEvent(Object sender) {
						// invalidateOptionsMenu() makes onCreateOptionsMenu()
						// run again, which disables the current location
						// actionbar button depending on
						// disableCurrentLocationButton
						disableCurrentLocationButton = true;
						invalidateOptionsMenu();
					}
				});

				// A CONNECTIVITY RECEIVER (CR)
				// This receiver will do when network goes offline or online
				this.registerReceiver(mConnReceiver, new IntentFilter(
						ConnectivityManager.CONNECTIVITY_ACTION));

				// IF CONNECTION ALREADY ONLINE
				// ===============================
				initCampingPoiMarker();
				// Online: places the poi with the plain icon and animates to it at zoom 11 over
				// 2000 ms.
				if (MpwMap.currentConnectionState == 1) {

					// SHOW POI MARKER ON ONLINE MAP
					createDeselectedMarkerFromPoiOnline(mapMpw.mapOnline, poi);

					// zoom to current poi on map
					// =============================
					mapMpw.mapOnline.animateCamera(
							CameraUpdateFactory.newLatLngZoom(new LatLng(poi.lat,
									poi.lon), 11), 2000, null);

				}
				
				// IF CONNECTION OFFLINE
				// =======================
				else if(MpwMap.currentConnectionState == 2) {
					// Offline: adds the selected marker and overlays, sets zoom 11, and centres on
					// the poi.
					mapMpw.showMyLocation(this);
					showOfflineMarker(poi);
					mapMpw.mapOffline.setZoom(11);
					mapMpw.mapOffline.getController().animateTo(new GeoPoint(poi.lat,poi.lon));
				}

			}

		}

	}

	/**
	 * Ensures both offline drawables and the resource proxy exist, because the delayed overlay
	 * call below needs them.
	 */
	private void showOfflineMarker(final Poi poi) {
		if (selectedDrawable == null) {
			selectedDrawable = new BitmapDrawable(getResources(),
					BitmapFactory.decodeResource(getResources(),
							R.drawable.icoon_32_selected));
		}
		if (deselectedDrawable == null) {
			deselectedDrawable = new BitmapDrawable(getResources(),
					BitmapFactory.decodeResource(getResources(),
							R.drawable.icoon_32));
		}
		if (resourceProxy == null) {
			resourceProxy = new ResourceProxyImpl(this);
		}
		// Passed unchanged to addMarkerOffline for both the poi marker and the location marker.
		int markerTypePoi = 2;
		createSelectedPoiMarkerOffline(mapMpw, poi, markerTypePoi);

		// A background thread waits 500 ms, then adds the overlays, shows the map and redraws on
		// the UI thread, since views may only be touched there.
		new Thread(new Runnable() {
			public void run() {

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					public void run() {
						mapMpw.putOverlaysOnOfflineMap(
								AnwbDetailFullscreenMap.this,
								selectedDrawable, deselectedDrawable,
								resourceProxy);
						mapMpw.showMap();
						mapMpw.mapOffline.invalidate();
					}
				});
			}
		}).start();

	}

	// ONLINE/OFFLINE MAP (END)
	// ===============================

	protected void setMapToOfflineAction() { // Handlers
		// Hides the map/satellite toggle, which only affects the online map.
		hideMapSatButton();

	}

	protected void setMapToOnlineAction() { // Handlers
		showMapSatButton();
	}

	// offline map initialization
	protected void initOfflineMap(MpwMap map) {
		// Forwards to the offline setup that MpwMap's offline initializer triggers.
		setOfflineInitialState(map);

	}

	@SuppressLint("NewApi")
	private void setOfflineInitialState(MpwMap map) {

		// Offline view: pinch zoom is on, the built-in zoom buttons are off, and tiles are never
		// downloaded, so only tiles from the loaded file are shown.
		map.mapOffline.setVisibility(View.VISIBLE);
		map.mapOffline.setBuiltInZoomControls(false);
		map.mapOffline.setMultiTouchControls(true);
		map.mapOffline.setClickable(false);

		map.showMyLocation(this);

		map.mapOffline.setUseDataConnection(false);

		// manipulating actionbar
		disableCurrentLocationButton = true;
		// Rebuilding the menu runs onCreateOptionsMenu again, which disables the current-location
		// item.
		invalidateOptionsMenu();

	}

	// online map initialization
	protected void initOnlineMap(MpwMap map) {
		setInitialMapStateOnline(map);
	}

	@SuppressLint("NewApi")
	private void setInitialMapStateOnline(MpwMap map) {

		// Online view: only zoom gestures and the my-location layer are enabled. The map's own
		// location button is hidden, so the action bar item takes its place.
		map.mapOnline.getUiSettings().setMyLocationButtonEnabled(false);
		map.mapOnline.getUiSettings().setZoomControlsEnabled(false);
		map.mapOnline.getUiSettings().setRotateGesturesEnabled(false);
		map.mapOnline.getUiSettings().setCompassEnabled(false);
		map.mapOnline.getUiSettings().setTiltGesturesEnabled(false);
		map.mapOnline.getUiSettings().setZoomGesturesEnabled(true);
		map.mapOnline.setMyLocationEnabled(true);

		// manipulating actionbar
		disableCurrentLocationButton = false;
		invalidateOptionsMenu();

	}

	/**
	 * Adds the poi with the selected icon, records it in mapPois, and returns the added marker.
	 */
	public final Marker createSelectedPoiMarkerOnline(GoogleMap mapOnline,
			Poi poi) {

		initPoiCampingSelectedMarker();

		if (mapPois == null) {
			mapPois = new HashMap<String, Poi>();
		}

		LatLng poiLatLng = new LatLng(poi.lat, poi.lon);
		MarkerOptions newMarker = new MarkerOptions().position(poiLatLng)
				.icon(poiIconCampingSelected);
		Marker marker = mapOnline.addMarker(newMarker);
		mapPois.put(marker.getId(), poi);

		return marker;
	}

	/**
	 * Adds the poi with the plain icon and records it by marker id. It returns the options used,
	 * not the marker itself.
	 */
	private final MarkerOptions createDeselectedMarkerFromPoiOnline(
			GoogleMap mapOnline, Poi poi) {

		if (mapPois == null) {
			mapPois = new HashMap<String, Poi>();
		}

		LatLng poiLatLng = new LatLng((double) poi.lat, (double) poi.lon);

		initCampingPoiMarker();

		MarkerOptions marker = ((new MarkerOptions()).position(poiLatLng))
				.icon(poiIconCamping);

		mapPois.put(mapOnline.addMarker(marker).getId(), poi);

		return marker;

	}

	// OFFLINE POI MARKER
	//=================

	public void createSelectedPoiMarkerOffline(MpwMap map, Poi poi,
			int markerTypePoi) {

		initPoiCampingSelectedMarker();

		// The poi marker uses poi.id. The current-location marker added below uses id 0 and the
		// same poi object.
		map.addMarkerOffline(selectedDrawable, poi.id, poi.lat, poi.lon,
				markerTypePoi, poi);

		// get current location; used for drawing current location marker
		SerializableLocation currentLocation = LocationHelper
				.getCurrentLocation(this);

		// The location marker is added only when a fix exists, and its drawable is loaded once and
		// reused.
		if (currentLocation != null) {
			if (drawableCurrentOfflineLocation == null) {
				drawableCurrentOfflineLocation = getResources().getDrawable(
						R.drawable.ic_maps_indicator_current_position);
			}

			map.addMarkerOffline(drawableCurrentOfflineLocation, 0,
					currentLocation.latitude, currentLocation.longitude,
					markerTypePoi, poi);
		}

	}

	/**
	 * Lazily creates the plain icon in both forms: a descriptor for the online map and a drawable
	 * for offline overlays.
	 */
	private final void initCampingPoiMarker() {
		if (poiIconCamping == null) {
			poiIconCamping = BitmapDescriptorFactory
					.fromResource(R.drawable.icoon_32);
		}
		if (deselectedDrawable == null) {
			deselectedDrawable = new BitmapDrawable(getResources(),
					BitmapFactory.decodeResource(getResources(),
							R.drawable.icoon_32));
		}

	}

	/**
	 * Lazily creates the selected icon in both online and offline forms, each only once.
	 */
	private final void initPoiCampingSelectedMarker() {

		if (poiIconCampingSelected == null) {

			poiIconCampingSelected = BitmapDescriptorFactory
					.fromResource(R.drawable.icoon_32_selected);
		}
		if (selectedDrawable == null) {
			selectedDrawable = new BitmapDrawable(getResources(),
					BitmapFactory.decodeResource(getResources(),
							R.drawable.icoon_32_selected));
		}

	}

	// OFFLINE MARKER (end)
	// ===========

	// MAP/SAT TOGGLE
	// ========================

	public void toggleMapSat(View v) {
		// A null value is first treated as 1, so the toggle below turns it into 2 on the first
		// tap.
		if (currentMapOrSatView == null) {
			currentMapOrSatView = 1;
		}
		if (currentMapOrSatView == 1) {
			currentMapOrSatView = 2;
		} else if (currentMapOrSatView == 2) {
			currentMapOrSatView = 1;
		}
		if (button_map_sat == null) {
			button_map_sat = (Button) findViewById(R.id.button_map_sat);
		}
		// Only the online map type changes. The button label always names the view the next tap
		// will switch to.
		switch (currentMapOrSatView) {
		case 2:
			if (mapMpw.mapOnline != null) {
				mapMpw.mapOnline.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_SATELLITE);
			}
			button_map_sat.setText(R.string.map_button_change_tiles_terrain);
			break;
		default:
			button_map_sat
					.setText(R.string.map_button_change_tiles_satellite);
			if (mapMpw.mapOnline != null) {
				// normal default map view
				mapMpw.mapOnline.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL);
			}
			break;
		}

	}

	/**
	 * Lazily finds the button. This assumes the layout contains R.id.button_map_sat.
	 */
	public void showMapSatButton() {
		if (button_map_sat == null) {
			button_map_sat = (Button) findViewById(R.id.button_map_sat);
		}
		button_map_sat.setVisibility(View.VISIBLE);
	}

	public void hideMapSatButton() {
		if (button_map_sat == null) {
			button_map_sat = (Button) findViewById(R.id.button_map_sat);
		}
		button_map_sat.setVisibility(View.GONE);
	}

	/**
	 * Reacts to connectivity broadcasts while a map is shown, switching the shared MpwMap between
	 * online and offline.
	 */
	private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getExtras() != null) {

				NetworkInfo netInfo = (NetworkInfo) intent.getExtras().get(
						ConnectivityManager.EXTRA_NETWORK_INFO);

				// A CONNECTED state switches to online only if map traffic is allowed. Otherwise
				// the map stays as it is.
				if (netInfo != null
						&& netInfo.getState() == NetworkInfo.State.CONNECTED) {
					Log.e(LOG_TAG,
							"############### NETWORK WENT ONLINE");
					if (Utils.isMapInternetTrafficAllowed(AnwbDetailFullscreenMap.this)) {
						mapMpw.setOnline();

					}
				} else if (intent.getBooleanExtra(
						ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
					Log.e(LOG_TAG,
							"############### NETWORK WENT OFFLINE; There's no network connectivity");
					mapMpw.setOffline();
				}
			}
		}
	};
	
	@Override
	public void onBackPressed() {
		// Ends the activity directly, so onDestroy runs its cleanup.
		finish();
	}

}
