/*
 * Hosts two interchangeable maps in one FrameLayout: an online Google Maps v2 fragment and an
 * offline osmdroid view, plus a top-level offline area selector and a cover that fades out. The
 * constructors inflate the layout and register a one-shot layout callback, and onFinishInflate
 * picks online or offline from whether internet traffic is allowed. setOnline and setOffline swap
 * which view is shown and lazily run the initializers the caller supplies. The static
 * currentConnectionState is shared by all instances and decides which map getCenter, the zoom
 * methods and getCurrentZoomLevel use. Offline markers are collected by addMarkerOffline, drawn by
 * putOverlaysOnOfflineMap, and their clicks are routed back through the uid-keyed maps to
 * markerClickListener.
 */
package com.talsarel.framework.maps.ui;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.talsarel.framework.R;
import com.talsarel.framework.db.MpwDatabaseHelper;
import com.talsarel.framework.maps.LocationHelper;
import com.talsarel.framework.maps.OfflineMap;
import com.talsarel.framework.maps.OfflineMapList;
import com.talsarel.framework.maps.gv2.ui.TransparentSupportMapFragment;
import com.talsarel.framework.maps.listener.MpwMapListener;
import com.talsarel.framework.maps.listener.model.MpwMapStatus;
import com.talsarel.framework.maps.model.OnClickEvent;
import com.talsarel.framework.maps.model.SerializableLocation;
import com.talsarel.framework.maps.osm.model.ExtendedItemizedIconOverlay;
import com.talsarel.framework.maps.osm.model.OnMarkerClickListener;
import com.talsarel.framework.maps.osm.ui.TopLevelOfflineAreaSelector;
import com.talsarel.framework.maps.osm.ui.ZoomLimitMapView;
import com.talsarel.framework.misc.MpwEventListener;
import com.talsarel.framework.utils.MpwDialogs;
import com.talsarel.framework.utils.MpwServerUtils;
import com.talsarel.framework.utils.MpwUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.OverlayManager;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class MpwMapGv2Osm extends FrameLayout {

  private static final String LOG_TAG = MpwMapGv2Osm.class.toString();

  /**
   * mapOnline comes from the fragment's getMap in getViewReferences and can stay null until the
   * fragment supplies a map; mapOffline is the osmdroid view looked up from the inflated layout.
   */
  public GoogleMap mapOnline;
  public ZoomLimitMapView mapOffline;

  /**
   * Looked up through the host's support fragment manager, so the Context given to the constructor
   * must be a FragmentActivity.
   */
  public TransparentSupportMapFragment onlineMapFragment;

  public MyLocationNewOverlay mMyLocationOverlay;

  private Context context;

  private MpwMapListener onlineCriteriumListener;

  private MpwEventListener onlineInitializer;
  private MpwEventListener offlineInitializer;

  /**
   * The initialized flags are set only after the matching initializer callback has actually run,
   * so a call made while the initializer or map was missing can be retried later.
   */
  public boolean onlineInitialized = false;
  public boolean offlineInitialized = false;

  /**
   * onlineCreated is set when the fragment reports that its view exists; setOnline checks it so
   * that it does not start the initializer itself once the view-created path can do so.
   */
  public boolean onlineCreated = false;
  public boolean offlineCreated = false;

  public OnClickEvent markerClickListener = null;

  /**
   * Both maps are keyed by the marker uid, the decimal string of poiId from addMarkerOffline, and
   * are read when an offline marker is clicked.
   */
  protected HashMap<String, Integer> markerTypeMap;
  private HashMap<String, Object> markerObjectMap;

  private OfflineMapSelectedListener onOfflineMapSelectedListener;

  private TopLevelOfflineAreaSelector offlineTopLevel;

  public static final int UNDEFINED = 0;
  public static final int ONLINE = 1;
  public static final int OFFLINE = 2;

  /**
   * Static, so the mode outlives this view and is shared with every other instance; while
   * UNDEFINED, getCenter returns null, getCurrentZoomLevel returns 0 and the zoom methods do
   * nothing.
   */
  public static int currentConnectionState = UNDEFINED;

  public MpwMapGv2Osm(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public MpwMapGv2Osm(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  public MpwMapGv2Osm(Context context) {
    super(context);
    init(context);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    Log.e(LOG_TAG, "###### onFinishInflate");

    //if we aren't in the Layout Editor, initialize the map:
    if (!isInEditMode()) {
      // Needs the layout that init inflated, because the fragment and the offline view are found
      // by id inside it.
      getViewReferences();

      // init's layout callback later registers its own view-created listener on the same fragment.
      onlineMapFragment.setOnViewCreatedListener(new MpwEventListener() {
        @Override
        public void onEvent(Object sender) {
          Log.e(LOG_TAG, "#### ONLINE MAP onlineMapFragment.setOnViewCreatedListener");

          onlineCreated = true;

          // The guard keeps the online initializer from running a second time when setOnline has
          // already run it.
          if(!onlineInitialized) {
            initOnline();
          }
        }
      });

      if (MpwServerUtils.isInternetTrafficAllowed(context)) {
        //online
        setOnline();
      } else {
        //offline
        setOffline();
      }
      Log.e(LOG_TAG, "##### DONE CREATING MAP");

      // The cover starts fully opaque; showMap removes it when the one-second fade finishes.
      fadeInMap();

      Log.e(LOG_TAG, "cover: " + cover + ", fadeInAnimation: " + fadeInAnimation);
    }

  }

  public void setOnlineInitializer(MpwEventListener onlineInitializer) {
    this.onlineInitializer = onlineInitializer;
  }

  public void setOfflineInitializer(MpwEventListener offlineInitializer) {
    this.offlineInitializer = offlineInitializer;
  }

  public void setOnMarkerClickListener(OnClickEvent eventListener) {
    markerClickListener = eventListener;
  }

  /**
   * Silently does nothing unless both the initializer and the Google map exist, leaving
   * onlineInitialized false so a later call can retry.
   */
  public void initOnline() {
    if(onlineInitializer != null && mapOnline != null) {
      onlineInitializer.onEvent(mapOnline);
      onlineInitialized = true;
    }
  }

  /**
   * Layer names for the top-level selector; a clicked area name is compared with each entry, so
   * the list must be set before a non-null area click arrives.
   */
  private ArrayList<String> layerResourceDrawableStrings;

  public void setOfflineTopLevelDrawableStrings(ArrayList<String> layerResourceDrawableStrings) {
    this.layerResourceDrawableStrings = layerResourceDrawableStrings;
  }

  private MpwEventListener onBackToTopLevelOfflineMap;

  public void setonBackToTopLevelOfflineMap(MpwEventListener onBackToTopLevelOfflineMap) {
    this.onBackToTopLevelOfflineMap = onBackToTopLevelOfflineMap;
  }

  private MpwEventListener onOfflineZoomListener;
  private MpwEventListener onOfflineScrollListener;

  /**
   * Runs the offline initializer, then installs the zoom and scroll handling and the top-level
   * selector callback; every call installs them anew.
   */
  public void initOffline() {
    Log.e(LOG_TAG, "###### initOnline RUN OFFLINE INIT");

    if(offlineInitializer != null && mapOffline != null) {

      // Creates the shared overlay list up front so that the overlay methods have a list to wrap
      // after initialization.
      if(offlineOverlayList == null) {
        offlineOverlayList = new ArrayList<>();
      }

      offlineInitializer.onEvent(mapOffline);
      offlineInitialized = true;

      // Zoom level 5 is the floor for the detailed offline map; zooming out past it returns to the
      // area selector.
      mapOffline.setMinZoom(5);
      mapOffline.setMapListener(new MapListener() {
        @Override
        public boolean onZoom(ZoomEvent zoomEvent) {

          // When the view has flagged its own zoom, this event is swallowed: the flag is reset so
          // only that one event is skipped, and neither the selector switch nor the zoom listener
          // fires.
          if(!mapOffline.zoomingInternally) {

            Log.e(LOG_TAG, "#### onZoom; zoomEvent.getZoomLevel(): " + zoomEvent.getZoomLevel() + ", minZoom: " + mapOffline.minZoom);

            // With minZoom 5, an event at level 4 shows the selector and fires the back callback
            // with null, while an event at level 5 only reaches the zoom listener.
            if (zoomEvent.getZoomLevel() < mapOffline.minZoom) {
              showTopLevelOfflineMap();
              if(onBackToTopLevelOfflineMap != null) {
                onBackToTopLevelOfflineMap.onEvent(null);
              }
            }

            if(onOfflineZoomListener != null) {
              // The listener receives the new zoom level as a boxed Integer.
              onOfflineZoomListener.onEvent(zoomEvent.getZoomLevel());
            }

            return true;
          } else {
            mapOffline.zoomingInternally = false;
          }

          return false;
        }

        @Override
        public boolean onScroll(ScrollEvent scrollEvent) {
          if(onOfflineScrollListener != null) {
            onOfflineScrollListener.onEvent(scrollEvent);
          }

          // Returning false here does not block the scroll; the listener only observes it.
          return false;
        }
      });

      mapOffline.setOnRefreshViewListener(new MpwEventListener() {
        @Override
        public void onEvent(Object sender) {
          Log.e(LOG_TAG, "#### CALLED OnRefreshViewListener");
        }
      });

      // Re-registers the area click callback, which depends on layerResourceDrawableStrings being
      // set by now.
      initTopLevelOfflineMap();
    }
  }

  public void setOnOfflineZoomListener(MpwEventListener onOfflineZoomListener) {
    this.onOfflineZoomListener = onOfflineZoomListener;
  }

  public void setOnOfflineScrollListener(MpwEventListener onOfflineScrollListener) {
    this.onOfflineScrollListener = onOfflineScrollListener;
  }

  public boolean setCurrentOfflineMap(String filePath) {
    return false;
  }


  /**
   * One list instance serves as the item source for every markers layer built from it, which is
   * why clear() empties it in place instead of replacing it.
   */
  public ArrayList<OverlayItem> offlineOverlayList;
  private OverlayManager offlineOverlayManager;

  /**
   * Each call adds a new markers layer over the current list with separate selected and deselected
   * drawables, so calling it twice without clear() stacks two layers over the same items;
   * mapOffline must already be resolved.
   */
  public void putOverlaysOnOfflineMap(Drawable markerDrawableSelectedMarker, Drawable markerDrawableDeselectedMarker) {
    if(offlineOverlayList == null) {
      offlineOverlayList = new ArrayList<>();
    }

    ExtendedItemizedIconOverlay<OverlayItem> markersLayer = new ExtendedItemizedIconOverlay(context, offlineOverlayList, null, markerDrawableSelectedMarker, markerDrawableDeselectedMarker);
    markersLayer.setOnMarkerClickListener(onMarkerClickedListenerOffline);

    mapOffline.getOverlayManager().add(markersLayer);
    mapOffline.invalidate();
  }

  /**
   * Same as the two-drawable version, but hands the ResourceProxy on to the markers layer.
   */
  public void putOverlaysOnOfflineMap(Drawable markerDrawableSelectedMarker, Drawable markerDrawableDeselectedMarker, ResourceProxy resourceProxy) {
    if(offlineOverlayList == null) {
      offlineOverlayList = new ArrayList<>();
    }

    ExtendedItemizedIconOverlay<OverlayItem> markersLayer = new ExtendedItemizedIconOverlay(context, offlineOverlayList, null, markerDrawableSelectedMarker, markerDrawableDeselectedMarker, resourceProxy);
    markersLayer.setOnMarkerClickListener(onMarkerClickedListenerOffline);

    mapOffline.getOverlayManager().add(markersLayer);
    mapOffline.invalidate();
  }

  /**
   * Same as the ResourceProxy version, then reveals the offline map after a short delay.
   */
  public void putOverlaysOnOfflineMap(final Activity activity, Drawable markerDrawableSelectedMarker, Drawable markerDrawableDeselectedMarker, ResourceProxy resourceProxy) {
    if(offlineOverlayList == null) {
      offlineOverlayList = new ArrayList<>();
    }

    ExtendedItemizedIconOverlay<OverlayItem> markersLayer = new ExtendedItemizedIconOverlay(context, offlineOverlayList, null, markerDrawableSelectedMarker, markerDrawableDeselectedMarker, resourceProxy);
    markersLayer.setOnMarkerClickListener(onMarkerClickedListenerOffline);

    mapOffline.getOverlayManager().add(markersLayer);
    mapOffline.invalidate();

    showDelayed(activity);
  }

  /**
   * The 400 ms wait runs on a background thread so the UI thread is not blocked; the view changes
   * are then posted back with runOnUiThread because views may only be touched on that thread.
   */
  private void showDelayed(final Activity activity) {
    Thread thr = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          Thread.sleep(400);
        } catch (InterruptedException e) {
          // An interrupted sleep is only printed, and the reveal still goes ahead.
          e.printStackTrace();
        }
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Each view is null-checked because the reveal runs later and only uses views that the
            // lookup finds.
            View transparent_map_cover = findViewById(R.id.transparent_map_cover);
            if (transparent_map_cover != null) {
              transparent_map_cover.setVisibility(View.GONE);
            }
            View online_map_fragment = findViewById(R.id.online_map_fragment);
            if (online_map_fragment != null) {
              online_map_fragment.setVisibility(View.GONE);
            }
            View offline_top_level = findViewById(R.id.offline_top_level);
            if (offline_top_level != null) {
              offline_top_level.setVisibility(View.GONE);
            }
            View offline_mapview = findViewById(R.id.offline_mapview);
            if (offline_mapview != null) {
              offline_mapview.setVisibility(View.VISIBLE);
            }
          }
        });
      }
    });

    thr.start();
  }

  /**
   * The uid is the poiId string that addMarkerOffline gave the item, so it finds that marker's
   * type and object in both maps.
   */
  private OnMarkerClickListener onMarkerClickedListenerOffline = new OnMarkerClickListener() {
    @Override
    public void onMarkerClicked(OverlayItem item) {
      String uid = item.getUid();
      Log.e(LOG_TAG, "OnMarkerClickListener; uid: " + uid);
      if(markerClickListener != null) {
        markerClickListener.clicked(uid, markerTypeMap.get(uid), markerObjectMap.get(uid));
      }
    }
  };


  private AlphaAnimation fadeInAnimation;
  protected View cover;

  /**
   * Alpha runs from 1 to 0 over 1000 ms; fillAfter keeps the cover transparent until
   * onAnimationEnd calls showMap, which removes it completely.
   */
  public void fadeInMap() {

    cover = findViewById(R.id.transparent_map_cover);

    fadeInAnimation = new AlphaAnimation(1.0f, 0.0f); //1->0 because the animation goes from fully opaque to fully transparent
    fadeInAnimation.setDuration(1000); //in milliseconds
    fadeInAnimation.setFillAfter(true); //keep the end state of the animation
    fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        showMap();
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    cover.startAnimation(fadeInAnimation);
  }

  /**
   * Depends on cover having been set by fadeInMap; it removes the cover, makes this view visible
   * and hides the progress bar.
   */
  public final void showMap() {
    cover.setVisibility(View.GONE);

    setVisibility(View.VISIBLE);

    hideProgress();
  }

  public void showProgress() {
    ProgressBar loading_progress = (ProgressBar)findViewById(R.id.loading_progress);
    if(loading_progress != null) {
      loading_progress.setVisibility(View.VISIBLE);
    }
  }

  public void hideProgress() {
    ProgressBar loading_progress = (ProgressBar)findViewById(R.id.loading_progress);
    if(loading_progress != null) {
      loading_progress.setVisibility(View.GONE);
    }
  }

  /**
   * Safe to call repeatedly: the offline view and the fragment are looked up only once, but
   * mapOnline is fetched on every call, so a null from an earlier call is replaced once the
   * fragment supplies a map.
   */
  private void getViewReferences() {
    createMapOffline();

    if(onlineMapFragment == null) {
      onlineMapFragment = (TransparentSupportMapFragment) ((FragmentActivity) context).getSupportFragmentManager().
          findFragmentById(R.id.online_map_fragment);
    }

    if(onlineMapFragment != null) {
      mapOnline = onlineMapFragment.getMap();
    }
  }

  private void createMapOffline() {
    if(mapOffline == null) {
      mapOffline = (ZoomLimitMapView)findViewById(R.id.offline_mapview);
    }
  }

  /**
   * Skipped in the layout editor; otherwise it keeps the context, inflates the combined layout
   * into this view and creates the marker maps before any marker can be added.
   */
  private void init(Context context) {
    if (!isInEditMode()) {
      this.context = context;

      LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      li.inflate(R.layout.map_gv2_osm, this);

      markerTypeMap = new HashMap<>();
      markerObjectMap = new HashMap<>();

      // Deferring the lookups to the first global layout ensures the inflated children and the
      // fragment are attached before they are used.
      final ViewTreeObserver observer = getViewTreeObserver();
      observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

          // Removed first, so this block runs only once per view even though layout passes repeat.
          MpwUtils.removeOnGlobalLayoutListener(MpwMapGv2Osm.this, this);

          getViewReferences();

          // The state is static, so OFFLINE here can come from an earlier view instance or from
          // setOffline in onFinishInflate.
          if(currentConnectionState == OFFLINE) {
            initOffline();
          }

          onlineMapFragment.setOnViewCreatedListener(new MpwEventListener() {
            @Override
            public void onEvent(Object sender) {
              initOnline();

              //let the criterium listener decide whether the map is set to online or offline
              if(onlineCriteriumListener != null) {
                // The criterium listener overrides the static mode; a status other than ONLINE or
                // OFFLINE leaves both maps as they are.
                MpwMapStatus mapStatus = onlineCriteriumListener.getMapStatus();
                currentConnectionState = mapStatus.mapStatus;
              }

              if(currentConnectionState == ONLINE) {
                setOnline();
              } else if(currentConnectionState == OFFLINE) {
                setOffline();
              }
            }
          });

        }

      });
    }
  }

  /**
   * MapsInitializer is run before CameraUpdateFactory is used; newLatLng moves the centre and
   * keeps the current zoom.
   */
  private void configureMap(Context context,  GoogleMap mapGv2, double lat, double lon) {
    if(mapGv2 != null) {
      MapsInitializer.initialize(context);

      mapGv2.setMyLocationEnabled(true);

      LatLng latLng = new LatLng(lat, lon);

      CameraUpdate center = CameraUpdateFactory.newLatLng(latLng);

      mapGv2.animateCamera(center);
    }
  }

  public void setOnlineCriterium(MpwMapListener onlineCriteriumListener) {
    this.onlineCriteriumListener = onlineCriteriumListener;
  }

  /**
   * Sets the mode first, then makes the fragment visible, makes the offline view INVISIBLE (it
   * keeps its layout space) and removes the selector; it returns whether the online initializer
   * has run.
   */
  public boolean setOnline() {

    currentConnectionState = ONLINE;

    getViewReferences();

    // If the fragment view already exists, the view-created path is the one expected to run the
    // initializer.
    if (!onlineInitialized && !onlineCreated) {
      initOnline();
    }
    onlineMapFragment.setVisible();
    mapOffline.setVisibility(View.INVISIBLE);

    hideTopLevelOfflineMap();

    return onlineInitialized;
  }

  public void setOffline() {
    setOfflineInternal();
  }

  /**
   * reset is true only for an ONLINE to OFFLINE switch, so every such switch re-runs initOffline
   * and shows the selector; from UNDEFINED or OFFLINE this happens only until initialization
   * succeeds.
   */
  private boolean setOfflineInternal() {

    boolean reset = false;

    if(currentConnectionState == ONLINE) {
      reset = true;
    }

    currentConnectionState = OFFLINE;

    getViewReferences();
    Log.e(LOG_TAG, "#### setOffline(); currentConnectionState: " + currentConnectionState
        + ", offlineInitialized: " + offlineInitialized
        + ", mapOffline: " + mapOffline
        + ", offlineInitializer: " + offlineInitializer
        + ", reset: " + reset);

    if (!offlineInitialized || reset) {
      initOffline();
      showTopLevelOfflineMap();
    }
    onlineMapFragment.setHidden();

    return offlineInitialized;
  }

  public final void setOnMapSetToOnOrOfflineListener(MpwEventListener onMapSetToOnOrOfflineListener) {
  }

  /**
   * Each call re-initializes the selector's layers and replaces its area callback; offlineTopLevel
   * is looked up again after initLayers.
   */
  private void initTopLevelOfflineMap() {
    if(offlineTopLevel == null) {
      offlineTopLevel = (TopLevelOfflineAreaSelector)findViewById(R.id.offline_top_level);
    }

    offlineTopLevel.initLayers(context, layerResourceDrawableStrings);

    offlineTopLevel = (TopLevelOfflineAreaSelector)findViewById(R.id.offline_top_level);

    // A non-null name is matched exactly against the layer list; the first match is resolved
    // through the database, and the callback returns after it whether or not onSelect was called.
    // For example, with layers "area_a" and "area_b", a click on "area_b" looks up the offline map
    // whose file name without extension equals "area_b" in any case.
    offlineTopLevel.setOnAreaClickedDetectedCallback(new MpwEventListener() {
      @Override
      public void onEvent(Object mapNameObject) {
        String mapNameSelected = (String)mapNameObject;

        Log.e(LOG_TAG, "initTopLevelOfflineMap; mapNameSelected: " + mapNameSelected);

        if(mapNameSelected != null) {

          for(String layerResourceDrawableString : layerResourceDrawableStrings) {

            Log.e(LOG_TAG, "initTopLevelOfflineMap; layerResourceDrawableString: " + layerResourceDrawableString);

            if (mapNameSelected.equals(layerResourceDrawableString)) {

              OfflineMap om = getOfflineMapFromCountryCodeImage(layerResourceDrawableString);

              Log.e(LOG_TAG, "MATCH initTopLevelOfflineMap; layerResourceDrawableString: " + layerResourceDrawableString);

              if (om != null && om.MapName != null && onOfflineMapSelectedListener != null) {

                onOfflineMapSelectedListener.onSelect(om.CountryCodes, om.MapName);

              } else {
                Log.e(LOG_TAG, "initTopLevelOfflineMap; ADD onOfflineMapSelectedListener");
              }

              return;
            }
          }

        } else if(onOfflineMapSelectedListener != null) {
          // A null area name tells the listener that nothing was picked, passing null for both
          // values.
          onOfflineMapSelectedListener.onSelect(null, null);
        }

      }
    });

    Log.e(LOG_TAG, "initTopLevelOfflineMap: DONE: " + layerResourceDrawableStrings);
  }

  public void setOnOfflineMapSelectedListener(OfflineMapSelectedListener onOfflineMapSelectedListener) {
    this.onOfflineMapSelectedListener = onOfflineMapSelectedListener;
  }

  /**
   * Reads from whichever map the mode selects; returns null when the mode is UNDEFINED or that map
   * is not resolved.
   */
  public SerializableLocation getCenter() {

    SerializableLocation loc = null;

    if(currentConnectionState == ONLINE && mapOnline != null) {
      CameraPosition cp = mapOnline.getCameraPosition();
      loc = new SerializableLocation(cp.target.latitude, cp.target.longitude);
    } else if(currentConnectionState == OFFLINE && mapOffline != null) {
      IGeoPoint ip = mapOffline.getMapCenter();
      loc = new SerializableLocation(ip.getLatitude(), ip.getLongitude());
    }

    return loc;
  }

  /**
   * The database handle is opened once and reused; the first stored map whose file name without
   * extension matches mapName in any case is returned, or null if none match. CountryCodes is
   * lower-cased before the comparison, so every row must have non-null country codes.
   */
  protected OfflineMap getOfflineMapFromCountryCodeImage(String mapName) {

    if (settingsDb == null) {
      settingsDb = MpwDatabaseHelper.getInstance(context);
    }

    for (OfflineMap om : OfflineMapList.fromDatabase(settingsDb)) {

      String CC = om.CountryCodes.toLowerCase();

      Log.e(LOG_TAG, "om.CountryCodes: " + CC + ", om.MapName: " + om.MapFile + " = mapName: " + mapName);
      Log.e(LOG_TAG, "om: " + om);

      if (om.getFilenameWithoutExt().equalsIgnoreCase(mapName)) {
          return om;
      }

    }

    return null;
  }

  private long nanoTime;

  /**
   * Times the switch with System.nanoTime; dividing by 1,000,000 gives whole milliseconds, so
   * 3,500,000 ns is logged as 3.
   */
  public void showOfflineMap() {

    nanoTime = System.nanoTime();

    Log.e(LOG_TAG, "START SHOW OSM MAP");

    showProgress();

    createMapOffline();

    mapOffline.setVisibility(View.VISIBLE);

    hideTopLevelOfflineMap();

    hideProgress();

    long now = System.nanoTime() - nanoTime;

    Log.e(LOG_TAG, "START SHOW OSM MAP ms: " + now/1000000);

  }

  /**
   * The scroll limit is applied after the map is shown; a null box keeps whatever limit was set
   * before.
   */
  public void showOfflineMap(BoundingBoxE6 boundingBox) {
    showOfflineMap();
    setOfflineBoundingBox(boundingBox);
  }

  private void setOfflineBoundingBox(BoundingBoxE6 boundingBox) {

    Log.e(LOG_TAG, "LIMIT SCROLLABLE AREA: setOfflineBoundingBox: " + boundingBox);

    if(boundingBox != null) {
      mapOffline.setScrollableAreaLimit(boundingBox);
    }

  }

  /**
   * mapOffline must already be resolved, because it is hidden before createMapOffline runs; the
   * selector's layers and area callback are also rebuilt on every call.
   */
  public void showTopLevelOfflineMap() {
    if(offlineTopLevel == null) {
      offlineTopLevel = (TopLevelOfflineAreaSelector)findViewById(R.id.offline_top_level);
    }

    offlineTopLevel.setVisibility(View.VISIBLE);

    mapOffline.setVisibility(View.INVISIBLE);

    initTopLevelOfflineMap();
    createMapOffline();
  }

  /**
   * GONE, unlike the offline map's INVISIBLE, gives up the selector's layout space.
   */
  public void hideTopLevelOfflineMap() {

    if(offlineTopLevel == null) {
      offlineTopLevel = (TopLevelOfflineAreaSelector)findViewById(R.id.offline_top_level);
    }

    offlineTopLevel.setVisibility(View.GONE);
  }

  public boolean isOfflineTopLevelVisible() {
    if(offlineTopLevel == null) {
      offlineTopLevel = (TopLevelOfflineAreaSelector)findViewById(R.id.offline_top_level);
    }

    return offlineTopLevel.getVisibility() == View.VISIBLE;
  }

  /**
   * Clears the online map, the offline overlays, the shared item list in place and both marker
   * maps; mapOffline must be resolved.
   */
  public void clear() {
    if(mapOnline != null) {
      mapOnline.clear();
    }

    mapOffline.getOverlays().clear();

    if(offlineOverlayManager == null) {
      offlineOverlayManager = mapOffline.getOverlayManager();
    }

    offlineOverlayManager.clear();

    if(offlineOverlayList == null) {
      offlineOverlayList = new ArrayList<>();
    } else {
      offlineOverlayList.clear();
    }

    if(markerTypeMap == null) {
      markerTypeMap = new HashMap<>();
    } else {
      markerTypeMap.clear();
    }

    if(markerObjectMap == null) {
      markerObjectMap = new HashMap<>();
    } else {
      markerObjectMap.clear();
    }

  }


  /**
   * Position the map.
   */
  public final void setDefaultPosition() {
    // The builder grows a box around both points, whichever corner each one really is.
    LatLngBounds.Builder builder = new LatLngBounds.Builder();

    LatLng europeNE = new LatLng(71.65761355046605, -24.6258544921875);
    builder.include(europeNE);

    LatLng europeSW = new LatLng(22.39579284633252, 35.826416015625);
    builder.include(europeSW);

    final LatLngBounds bounds = builder.build();

    // Handler() posts to the calling thread's Looper, so this must be called from a thread that
    // has one; the offline map is centred at 100 ms and the online camera follows 600 ms after
    // that.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {

        if(mapOffline != null) {
          GeoPoint center = new GeoPoint(48.6908333333, 9.14055555556);
          mapOffline.getController().setCenter(center);
          mapOffline.setZoom(5);
        }


        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {

            if(mapOnline != null && onlineMapFragment != null
                && onlineMapFragment.getView() != null) {

              // newLatLngBounds gets the fragment view's width and height with zero padding, and
              // the surrounding check skips the move while that view does not exist.
              mapOnline.moveCamera(
                  CameraUpdateFactory.newLatLngBounds(bounds,
                      onlineMapFragment.getView().getWidth(),
                      onlineMapFragment.getView().getHeight(),
                      0));

            }

          }
        }, 600);
      }
    }, 100);

  }

  /**
   * Does nothing without a device location or while the mode is UNDEFINED; offline, the float zoom
   * is cut to an int, so 14.7 becomes 14.
   */
  public void zoomToCurrentLocation(Activity context, boolean animate, boolean reloadData, float zoom) {
    SerializableLocation currentDeviceLocation = LocationHelper.getCurrentLocation2(context);

    Log.e(LOG_TAG, "zoomToCurrentLocation; currentDeviceLocation: " + currentDeviceLocation);

    if (currentDeviceLocation != null) {
      switch (currentConnectionState) {
        case MpwMapGv2Osm.ONLINE:
          onlineMapFragment.zoomToLocation(currentDeviceLocation.latitude, currentDeviceLocation.longitude, animate, reloadData, zoom);
          break;

        case MpwMapGv2Osm.OFFLINE:
          mapOffline.getController().animateTo(new GeoPoint(currentDeviceLocation.latitude, currentDeviceLocation.longitude));
          mapOffline.getController().setZoom((int)zoom);
          break;
      }
    }
  }


  /**
   * Online, this always asks the fragment to reload data; offline, the zoom is truncated as in
   * zoomToCurrentLocation.
   */
  public void zoomToLocation(Context context, double lat, double lon, boolean animate, float zoom) {

    switch (currentConnectionState) {
      case MpwMapGv2Osm.ONLINE:
        onlineMapFragment.zoomToLocation(lat, lon, animate, true, zoom);
        break;

      case MpwMapGv2Osm.OFFLINE:
        mapOffline.getController().animateTo(new GeoPoint(lat, lon));
        mapOffline.setZoom((int)zoom);
        break;
    }
  }

  public void zoomToLocationName(Context context, String searchString) {
    Geocoder coder = new Geocoder(context);
    List<Address> addresses = null;

    try {
      // Asks for at most one match; an IOException leaves addresses null, which ends in the same
      // error dialog as an empty result.
      addresses = coder.getFromLocationName(searchString,1);
    } catch (IOException e) {
      e.printStackTrace();
    }

    if(addresses != null && addresses.size()>0) {
      Address address = addresses.get(0);
      if(address != null) {
        // A geocoded place is shown at zoom 11, animated.
        zoomToLocation(context, address.getLatitude(), address.getLongitude(), true, 11.0f);
      }
    } else {
      String msg = context.getString(R.string.home_map_search_city_no_result_for_location);
      // The placeholder token in the string resource is replaced with the text the user searched
      // for.
      msg = msg.replace("#naamplaatswelkeingetikt#", searchString);

      MpwDialogs.Error(context, msg);
    }
  }

  /**
   * Moves both maps whatever the mode, so mapOnline and mapOffline must both be non-null.
   */
  public void setCenter(double lat, double lon) {
    mapOnline.moveCamera(CameraUpdateFactory.
        newLatLng(new LatLng(lat, lon)));
    mapOffline.getController().setCenter(new GeoPoint(lat, lon));
  }

  public void setZoom(float zoom) {
    mapOnline.moveCamera(CameraUpdateFactory.zoomTo(zoom));
    // osmdroid takes whole zoom levels, so the fractional part is dropped.
    mapOffline.setZoom((int)zoom);
  }

  public float getCurrentZoomLevel() {
    float zoomLevel = 0;

    if(currentConnectionState == ONLINE && mapOnline != null) {
      zoomLevel = mapOnline.getCameraPosition().zoom;
    } else if(currentConnectionState == OFFLINE && mapOffline != null) {
      zoomLevel = (float)mapOffline.getZoomLevel();
    }

    return zoomLevel;
  }

  public boolean showOnlineMap() {
    return true;
  }


  /**
   * Opened lazily by getOfflineMapFromCountryCodeImage and then reused.
   */
  private SQLiteDatabase settingsDb = null;

  /**
   * Only the offline map gets the location overlay.
   */
  public void showMyLocationOverlay(Activity activity) {

    addMyLocationOSM(activity);

  }


  /**
   * Only records the marker; a layer built by putOverlaysOnOfflineMap draws the list. A repeated
   * poiId adds a second item but overwrites its type and object, so clicks on either item report
   * the latest values.
   */
  public void addMarkerOffline(Drawable markerDrawable, int poiId, double lat, double lon, int poiType, Object poiObject) {

    String sPoiId = String.valueOf(poiId);

    OverlayItem olitem = new OverlayItem(sPoiId, null, null, new GeoPoint(lat, lon));
    olitem.setMarker(markerDrawable);

    if(offlineOverlayList == null) {
      offlineOverlayList = new ArrayList<>();
    }

    offlineOverlayList.add(olitem);

    markerTypeMap.put(sPoiId, poiType);
    markerObjectMap.put(sPoiId, poiObject);
  }

  /**
   * Receives the country codes and map name of the matched offline map, or null for both when no
   * area was picked.
   */
  public interface OfflineMapSelectedListener {
     void onSelect(String countryCodes, String mapName);
  }

  /**
   * Quietly does nothing until the offline view has been looked up.
   */
  private void addMyLocationOSM(final Activity activity) {
    if(mapOffline != null) {
      mapOffline.addMyLocationOSM(activity);
    }
  }

}
