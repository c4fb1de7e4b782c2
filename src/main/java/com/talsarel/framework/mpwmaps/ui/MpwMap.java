/*
 * Hosts two interchangeable maps in one frame, a Google Maps fragment for online use and an
 * osmdroid-based offline view built from a downloaded map file, and shows one or the other
 * according to a static connection state. Construction inflates the layout; on the first global
 * layout it collects view references and hooks the fragment's view-created callback, which
 * initializes the online map and picks a mode, optionally from a caller-supplied criterium
 * listener. setOnline and setOffline swap the visible map and its buttons, and setOffline opens a
 * selection box of stored offline maps when none has been picked yet. Picking one builds a fresh
 * offline view from its file. Data-connection changes reported by the telephony service after
 * onResume flip the state and redo the switch while the widget is visible. Offline markers go into
 * a list with per-uid type and object maps, are drawn through an icon overlay, and taps on them
 * are relayed to the caller's click listener.
 */
package com.talsarel.framework.mpwmaps.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.talsarel.framework.R;
import com.talsarel.framework.db.MpwDatabaseHelper;
import com.talsarel.framework.maps.LocationHelper;
import com.talsarel.framework.maps.OfflineMap;
import com.talsarel.framework.maps.OfflineMapList;
import com.talsarel.framework.maps.gv2.ui.TransparentSupportMapFragment;
import com.talsarel.framework.maps.listener.model.MpwMapStatus;
import com.talsarel.framework.maps.model.OnClickEvent;
import com.talsarel.framework.maps.model.SerializableLocation;
import com.talsarel.framework.maps.osm.model.OnMarkerClickListener;
import com.talsarel.framework.misc.MpwEventListener;
import com.talsarel.framework.mpwmaps.listener.MpwMapListener;
import com.talsarel.framework.mpwmaps.mapselector.SelectionBox;
import com.talsarel.framework.mpwmaps.model.MapProjection;
import com.talsarel.framework.mpwmaps.ui.offline.OfflineMapView;
import com.talsarel.framework.settings.MpwSettings;
import com.talsarel.framework.utils.MpwFileUtils;
import com.talsarel.framework.utils.MpwServerUtils;
import com.talsarel.framework.utils.MpwStringUtils;
import com.talsarel.framework.utils.MpwUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.OverlayManager;

public class MpwMap extends FrameLayout {
    /**
     * Values of currentConnectionState; UNDEFINED stays until a telephony callback, a restored
     * bundle, the criterium listener or a switch sets another value.
     */
    public static final int UNDEFINED = 0;
    public static final int ONLINE = 1;
    public static final int OFFLINE = 2;

    private static final String LOG_TAG = MpwMap.class.toString();

    protected View cover;
    /**
     * Static, so every MpwMap instance in the process reads and writes the same value;
     * onSaveInstanceState and onRestoreInstanceState carry it across activity recreation.
     */
    public static int currentConnectionState = UNDEFINED;

    //Android references
    public TransparentSupportMapFragment onlineMapFragment;
    /**
     * Assigned in onResume and unsubscribed in onPause, which checks for null because it may run
     * before any onResume.
     */
    private TelephonyManager myTelephonyManager;
    private PhoneStateListener callStateListener;
    /**
     * Start time set by showOfflineMap and read only to log how many milliseconds the display
     * took.
     */
    private long nanoTime; // FOR MEASURING THE TIME SHOWING THE OFFLINE MAP TAKES
    /**
     * Set in init and cast to FragmentActivity by getViewReferences, so the hosting context must
     * be a FragmentActivity.
     */
    private Context context;

    //Buttons
    private boolean showMapSatButton;
    /**
     * Together with showMapSatButton, these flags gate the no-argument show methods for the two
     * buttons; both default to false, so the buttons stay hidden until a caller enables them.
     */
    private boolean showOfflineMapPickerButton;
    /**
     * Both buttons are looked up lazily by id on first use and then cached.
     */
    private Button button_map_sat;
    private Button button_offline_map_picker;

    //Maps
    public OfflineMapView mapOffline;
    /**
     * Re-read from the fragment on every getViewReferences call; null until the fragment can
     * supply a map.
     */
    public GoogleMap mapOnline;
    /**
     * Null means no offline map is picked, in which case setOfflineInternal opens the picker
     * instead of showing the offline view.
     */
    public OfflineMap selectedOfflineMapFile;

    //OSM / offline - related
    public ArrayList<OverlayItem> offlineOverlayList;
    /**
     * Built by putOverlaysOnOfflineMap over offlineOverlayList; onSingleTapUpHelper reads tapped
     * items back from it by index.
     */
    private ItemizedIconOverlay<OverlayItem> itemizedIconOverlay;
    /**
     * The previously tapped item is remembered so the next tap can give it the deselected icon
     * again.
     */
    private OverlayItem clickedItem, previousClickedItem;
    /**
     * Icons stored by putOverlaysOnOfflineMap and used by onSingleTapUpHelper to swap a marker's
     * look.
     */
    private Drawable markerDeselected, markerSelected;
    /**
     * Fetched from the offline view and cached on the first call to clear.
     */
    private OverlayManager offlineOverlayManager;
    /**
     * The current-location icon is loaded once; the matching item is kept so a later
     * addMyLocationOSM can remove it before adding a new one.
     */
    private Drawable drawableCurrentOfflineLocation;
    private OverlayItem currentLocationOfflineItem;
    /**
     * Both maps are keyed by the marker uid (the poi ID as a string), filled by addMarkerOffline,
     * emptied by clear and read by the offline click relay.
     */
    protected HashMap<String, Integer> markerTypeMap;
    private HashMap<String, Object> markerObjectMap;

    //Cross-initialization-related
    public boolean onlineInitialized;
    /**
     * offlineInitialized and onlineInitialized are set by the matching init methods; onlineCreated
     * is set once the fragment reports its view, and setOnline skips initOnline when either online
     * flag is true.
     */
    public boolean offlineInitialized;
    public boolean onlineCreated;
    public boolean offlineCreated;

    //Animation-related
    private AlphaAnimation fadeInAnimation;

    //Listeners
    private MpwEventListener onlineInitializer, offlineInitializer, refreshMapContentListener, offlineMapPickedListener, showOfflineMapPickerListener, cancelOfflineMapPickerListener, onMapSetToONLINEListener, onMapSetToOFFLINEListener;
    /**
     * Receives uid, poi type and poi object for each tapped offline marker.
     */
    public OnClickEvent markerClickListener = null;
    /**
     * When set, the criterium listener can veto setOnline and setOffline and supplies the starting
     * mode; the default-position listener is called after setDefaultPosition moves the online
     * camera.
     */
    private MpwMapListener onlineCriteriumListener, defaultPositionListener;

    //Forward offline marker clicks to the marker click listener, with the marker's type and object
    private OnMarkerClickListener onMarkerClickedListenerOffline = new OnMarkerClickListener() {
        @Override
        public void onMarkerClicked(OverlayItem item) {
            // The uid is the string poi ID given to addMarkerOffline.
            String uid = item.getUid();
            Log.e(LOG_TAG, "OnMarkerClickListener; uid: " + uid);
            if (markerClickListener != null) {
                // The uid must have an entry in markerTypeMap, since the Integer is unboxed; the
                // current-location marker is stored with uid "0", type 0 and a null object, so
                // tapping it delivers exactly those values.
                markerClickListener.clicked(uid, markerTypeMap.get(uid).intValue(), markerObjectMap.get(uid));
            }
        }
    };

    /**
     * Each constructor delegates to init, which inflates the layout into this frame and schedules
     * the view lookups.
     */
    public MpwMap(Context context) {
        super(context);
        init(context);
    }

    public MpwMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MpwMap(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor nothing beyond the inflated views is set up.
        if (isInEditMode()) return;

        //Views should now be inflated and can be gotten by id
        getViewReferences();

        //Set listeners on views
        onlineMapFragment.setOnViewCreatedListener(new MpwEventListener() {
            @Override
            public void onEvent(Object sender) {
                // Records that the fragment's view exists and runs initOnline once, unless it
                // already succeeded.
                onlineCreated = true;
                if (!onlineInitialized) {initOnline();}
            }
        });

        //Set the visible map
        if (MpwServerUtils.isInternetTrafficAllowed(context)) {setOnline();}
        else {setOffline();}

        // By here setOnline or setOffline has run, chosen by
        // MpwServerUtils.isInternetTrafficAllowed; either can still be refused by the criterium
        // listener.
        Log.e(LOG_TAG, "##### DONE CREATING MAP");

        //Fade in the created map
        fadeInMap();
    }

    /**
     * The host must call onPause and onResume in pairs from its own lifecycle, since a view does
     * not receive them itself.
     */
    public void onPause() {
        // Listening with LISTEN_NONE unsubscribes the listener registered in onResume.
        if (myTelephonyManager != null && callStateListener != null) {myTelephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);} // Stop listening to telephony service state changes
        if (mapOnline != null) { mapOnline.setMyLocationEnabled(false); } // Disable online location
        // Clearing the tile cache frees the offline view's cached tiles while the host is paused.
        if (mapOffline != null) { //Clear tile cache (maybe not necessary every time)
            mapOffline.getTileProvider().clearTileCache();
        }
    }

    /**
     * Registers a fresh telephony listener on every call; the one from the previous onResume was
     * unsubscribed by onPause.
     */
    public void onResume() {
        // Enable online location button
        if (mapOnline != null) { mapOnline.setMyLocationEnabled(true); }

        //Subscribe to telephony service state
        myTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        callStateListener = new PhoneStateListener() {
            public void onDataConnectionStateChanged(int state) {
                // State 2 equals TelephonyManager.DATA_CONNECTED; every other state, such as
                // disconnected or connecting, is treated as offline.
                Log.e(LOG_TAG, "onDataConnectionStateChanged: state: " + state); // 0 = DATA STATE OFF, 2 DATA STATE ON
                if (state == 2) {
                    // Only a change of mode triggers a refresh: for reported states 2, 2, 0 the
                    // map switches to online once and then to offline once, and the repeated 2
                    // does nothing.
                    if (currentConnectionState == OFFLINE || currentConnectionState == UNDEFINED) {
                        currentConnectionState = ONLINE;
                        refreshMapIfVisible();
                    }
                }
                else {
                    if (currentConnectionState == ONLINE || currentConnectionState == UNDEFINED) {
                        currentConnectionState = OFFLINE;
                        refreshMapIfVisible();
                    }
                }
            }
        };

        //Start listening to online state changes
        myTelephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
    }

    public void onSaveInstanceState(Bundle outState) {
        // The key must match the one read in onRestoreInstanceState.
        outState.putInt("MpwMap_CURRENT_CONNECTION_STATE", currentConnectionState);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState, Activity activityContext) {
        // Bundle.getInt returns 0 when the key is absent, which restores UNDEFINED.
        currentConnectionState = savedInstanceState.getInt("MpwMap_CURRENT_CONNECTION_STATE");
    }

    /**
     * Refreshes the cached references first, so this reports true as soon as the fragment exists
     * and has produced its map.
     */
    public boolean isInitialized(Context context) {
        getViewReferences();
        return (onlineMapFragment != null && mapOnline != null);
    }

    public void refreshContent() {
        refreshMapIfVisible();
    }

    /**
     * Does nothing while this widget is hidden; any state other than ONLINE, including UNDEFINED,
     * leads to setOffline.
     */
    protected void refreshMapIfVisible() {
        if (getVisibility() == VISIBLE) {
            if (currentConnectionState == ONLINE) {
                setOnline();
            }
            else {
                setOffline();
            }
        }
    }

    /**
     * The initializer is called by initOnline with the GoogleMap as sender.
     */
    public void setOnlineInitializer(MpwEventListener onlineInitializer) {
        this.onlineInitializer = onlineInitializer;
    }

    /**
     * The initializer is called by initOffline with the offline view as sender.
     */
    public void setOfflineInitializer(MpwEventListener offlineInitializer) {
        this.offlineInitializer = offlineInitializer;
    }

    public void setOnMarkerClickListener(OnClickEvent eventListener) {
        markerClickListener = eventListener;
    }

    /**
     * The listener receives the boxed mode (ONLINE or OFFLINE) after an online camera change,
     * after a refresh of the visible offline view, and after a map file is loaded.
     */
    public void setOnRefreshMapContentListener(MpwEventListener refreshMapContentListener) {
        this.refreshMapContentListener = refreshMapContentListener;
    }

    /**
     * The listener's statusChangeAllowed is called with the current mode once setDefaultPosition
     * has moved the online camera.
     */
    public void setOnDefaultPositionListener(MpwMapListener defaultPositionListener) {
        this.defaultPositionListener =  defaultPositionListener;
    }

    /**
     * A no-op while the fragment has no map yet; each successful call fires the initializer again
     * and replaces the camera listener.
     */
    public void initOnline() {
        Log.e(LOG_TAG, "###### initOnline RUN ONLINE INIT mapOnline: " + mapOnline + ", onlineInitializer: " + onlineInitializer);
        if (mapOnline != null) {
            if (onlineInitializer != null) onlineInitializer.onEvent(mapOnline);
            // Marked before the camera listener is attached, so setOnline and the view-created
            // callback won't call this again.
            onlineInitialized = true;

            //Add event listener to handle changes in the visible map
            mapOnline.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    // Every camera move of the online map is reported, so the listener can reload
                    // content for the new visible area.
                    if (refreshMapContentListener != null) {
                        refreshMapContentListener.onEvent(ONLINE);
                    }
                }
            });
        }
    }

    /**
     * Configures whatever view mapOffline currently refers to; loadMapFromFile calls it again for
     * each newly created view.
     */
    @SuppressLint("NewApi")
    public void initOffline() {
        Log.e(LOG_TAG, "###### initOffline RUN OFFLINE INIT");
        if (mapOffline != null) {
            // The list is created once and kept, so markers added before this call are preserved.
            if (offlineOverlayList == null) {offlineOverlayList = new ArrayList<OverlayItem>();}

            mapOffline.setBuiltInZoomControls(true); // Zoom buttons
            mapOffline.setMultiTouchControls(true); // Multi-touch zoom

            //Set clickable false initially
            mapOffline.setClickable(false);
            // The satellite button belongs to the online map and is hidden whenever the offline
            // map is configured.
            hideMapSatButton();

            //Use software rendering for the offline map view on API 11 and up
            if (Build.VERSION.SDK_INT >= 11) {mapOffline.setLayerType(View.LAYER_TYPE_SOFTWARE, null);}

            //Don't use the data connection for the offline map
            mapOffline.setUseDataConnection(false);

            //Fire listener
            if (offlineInitializer != null) offlineInitializer.onEvent(mapOffline);
            // Set after the initializer has run, so the initializer still sees offlineInitialized
            // as false.
            offlineInitialized = true;

            //Add event listener to handle changes in the visible map
            mapOffline.setOnRefreshViewListener(new MpwEventListener() {
                @Override
                public void onEvent(Object sender) {
                    Log.e(LOG_TAG, "#### CALLED OnRefreshViewListener");
                    // Refreshes of the offline view are forwarded only while it is visible, so
                    // work done on a hidden offline map triggers no content reload.
                    if (mapOffline.getVisibility() == VISIBLE) {
                        if (refreshMapContentListener != null) {
                            refreshMapContentListener.onEvent(OFFLINE);
                        }
                    }
                }
            });

            //Add 'I am here' marker
            addMyLocationOSM(context);
        }
    }

    /* Overloaded placeholder function */
    public boolean setCurrentOfflineMap(String filePath) {
        // Returns false for every path in this class.
        return false;
    }

    //Put list of overlays (markers) on OSM-map
    public void putOverlaysOnOfflineMap(Drawable markerSelected, Drawable markerDeselected) {
        // Stores the icons that onSingleTapUpHelper swaps between when highlighting a marker.
        this.markerSelected = markerSelected;
        this.markerDeselected = markerDeselected;
        if (offlineOverlayList == null) {offlineOverlayList = new ArrayList<OverlayItem>();}
        // This overload builds its own resource proxy on every call; the overloads below take one
        // prepared by the caller.
        ResourceProxy resourceProxy = new DefaultResourceProxyImpl(context); //SLOW :-/
        // The overlay draws the items of offlineOverlayList with the deselected icon as its
        // default marker and routes single taps to onSingleTapUpHelper.
        itemizedIconOverlay = new ItemizedIconOverlay<OverlayItem>(offlineOverlayList, markerDeselected, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            @Override
            public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                return onSingleTapUpHelper(index, item);
            }

            @Override
            public boolean onItemLongPress(final int index, final OverlayItem item) {
                // Long presses are consumed without any action.
                return true;
            }
        }, resourceProxy);

        // Each call adds another overlay and removes none; clear() empties the overlay manager.
        mapOffline.getOverlayManager().add(itemizedIconOverlay);
        mapOffline.invalidate();
    }

    //ResourceProxy is expensive to initialize, so make sure that it is already initialized in the Activity
    public void putOverlaysOnOfflineMap(Drawable markerSelected, Drawable markerDeselected, ResourceProxy resourceProxy) {
        // Same as the two-icon overload but reuses the caller's resource proxy.
        this.markerSelected = markerSelected;
        this.markerDeselected = markerDeselected;
        if (offlineOverlayList == null) {offlineOverlayList = new ArrayList<OverlayItem>();}
        itemizedIconOverlay = new ItemizedIconOverlay<OverlayItem>(offlineOverlayList, markerDeselected, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            @Override
            public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                return onSingleTapUpHelper(index, item);
            }

            @Override
            public boolean onItemLongPress(final int index, final OverlayItem item) {
                return true;
            }
        }, resourceProxy);
        mapOffline.getOverlayManager().add(itemizedIconOverlay);
        mapOffline.invalidate();
    }

    //See putOverlaysOnOfflineMap() above
    public void putOverlaysOnOfflineMap(Activity activity, Drawable markerSelected, Drawable markerDeselected, ResourceProxy resourceProxy) {
        // Stores the icons that onSingleTapUpHelper uses for highlighting.
        this.markerSelected = markerSelected;
        // The third overload also swaps the loading cover for the offline view through showDelayed
        // once the overlay is added.
        this.markerDeselected = markerDeselected;
        if (offlineOverlayList == null) {offlineOverlayList = new ArrayList<OverlayItem>();}
        itemizedIconOverlay = new ItemizedIconOverlay<OverlayItem>(offlineOverlayList, markerDeselected, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            @Override
            public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                return onSingleTapUpHelper(index, item);
            }

            @Override
            public boolean onItemLongPress(final int index, final OverlayItem item) {
                return true;
            }
        }, resourceProxy);
        mapOffline.getOverlayManager().add(itemizedIconOverlay);

        //Refresh the map
        mapOffline.invalidate();

        //Hide loader
        showDelayed(activity);
    }

    //Highlights the tapped marker, restores the previously tapped one and fires the offline marker click listener
    public boolean onSingleTapUpHelper(final int index, final OverlayItem item) {
        // The relay is assigned where the field is declared, so this check only matters if a
        // subclass or later code clears it.
        if(onMarkerClickedListenerOffline != null) {
            // The item is read back from the overlay by its index rather than taken from the item
            // parameter.
            clickedItem = itemizedIconOverlay.getItem(index);

            Log.e(LOG_TAG, "onSingleTapUpHelper; clickedItem: " + clickedItem + ", markerDeselected: " + markerDeselected + ", markerSelected: " + markerSelected);
            if (clickedItem != null) {
                //1. Deselect previous item
                if (previousClickedItem != null && markerDeselected != null) {
                    // Restores the previous marker first; tapping the same marker twice resets it
                    // and then selects it again, so it stays highlighted.
                    previousClickedItem.setMarker(markerDeselected);
                }

                //2. Select the newly clicked item
                if (markerSelected != null) {
                    // Example: tap A, then B: A gets the selected icon; on the second tap A is
                    // reset, B is selected and becomes the previous item. Without a selected icon
                    // nothing is highlighted and the previous item is not updated.
                    clickedItem.setMarker(markerSelected);
                    previousClickedItem = clickedItem;
                }

                //3. Fire event
                onMarkerClickedListenerOffline.onMarkerClicked(clickedItem);

                //4. Focus the selected item on the map
                itemizedIconOverlay.setFocus(clickedItem);
            }

        }
        // Always reports the tap as handled, even when no item was found.
        return true;
    }

    //Exchange the wheel layout for the Map layout (small delay)
    private void showDelayed(final Activity activity) {

        // The 400 ms wait runs on a background thread so the UI thread isn't blocked; the view
        // changes are then posted back through runOnUiThread because views may only be touched on
        // the UI thread.
        new Thread(new Runnable(){
            public void run(){
                try {
                    // An interruption only cuts the wait short; the UI step is still posted.
                    Thread.sleep(400);
                } catch (InterruptedException e) {e.printStackTrace(); }

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // Each view is looked up and null-checked separately, so a layout lacking
                        // one of them still gets the others hidden.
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

                        // The offline view is shown last and brought to the front so it draws
                        // above the hidden siblings.
                        if (mapOffline != null) {
                            mapOffline.setVisibility(View.VISIBLE);
                            mapOffline.bringToFront();
                        }
                    }
                });
            }
        }).start();

    }

    //Show a cool fadeout animation when the map is created
    public void fadeInMap() {
        // The cover must exist in the inflated layout, since the animation is started on it
        // without a null check.
        cover = findViewById(R.id.transparent_map_cover);
        // Alpha goes from 1 to 0, so the cover fades out over one second and uncovers the map;
        // setFillAfter keeps it transparent when the animation ends.
        fadeInAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeInAnimation.setDuration(1000);
        fadeInAnimation.setFillAfter(true);
        fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the fade ends, the cover is removed from layout and the map widget is made
                // visible.
                showMap();
            }
        });
        cover.startAnimation(fadeInAnimation);
    }

    //Hide intro elements after the map is loaded
    public final void showMap() {
        //Stop loading animation
        findViewById(R.id.transparent_map_cover).setVisibility(GONE); //Stop the animation
        // Visibility of this whole widget is what refreshMapIfVisible tests.
        setVisibility(VISIBLE); //Add the widget to the layout, and show it
        hideProgress();
    }

    //Enable progress bar in the center
    public void showProgress() {
        // A layout without this progress bar is tolerated in both the show and hide methods.
        ProgressBar loading_progress = (ProgressBar) findViewById(R.id.loading_progress);
        if (loading_progress != null) {
            loading_progress.setVisibility(VISIBLE);
        }
    }

    //Stop progressbar in center
    public void hideProgress() {
        ProgressBar loading_progress = (ProgressBar) findViewById(R.id.loading_progress);
        if (loading_progress != null) {
            loading_progress.setVisibility(GONE);
        }
    }

    /**
     * Lookups run only for references not yet found, except mapOnline, which is re-read from the
     * fragment on every call.
     */
    private void getViewReferences() {
        createMapOffline();

        if (onlineMapFragment == null) {
            // The fragment is found through the activity's support FragmentManager by its
            // container id, which requires the context to be a FragmentActivity.
            onlineMapFragment = (TransparentSupportMapFragment) (((FragmentActivity)context).getSupportFragmentManager().findFragmentById(R.id.online_map_fragment));
        }

        //Get online Map refeference
        if (onlineMapFragment != null) { mapOnline = onlineMapFragment.getMap();}

        //Get button reference
        if (button_map_sat == null) { button_map_sat = (Button) findViewById(R.id.button_map_sat); }
    }

    private void createMapOffline() {
        // Looks up the inflated offline view once; after loadMapFromFile replaces mapOffline with
        // a new view, that new view is kept.
        if (mapOffline == null) { mapOffline = (OfflineMapView) findViewById(R.id.offline_mapview);}
    }

    //OVERLOADED FUNCTIONS
    public void init(Activity context, AttributeSet attrs) {
        // Delegates to init(Context); the attributes are not passed on.
        init(context);
    }

    //Initialize the widget
    private void init(Context newContext) {
        // Nothing is inflated in the layout editor.
        if (isInEditMode()) return;
        context = newContext;

        LayoutInflater li = (LayoutInflater) newContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this frame as root attaches the layout's views directly to the widget, so
        // findViewById on this works afterwards.
        li.inflate(R.layout.mpwmap, this);

        //Initialize map marker types and objects
        markerTypeMap = new HashMap<String, Integer>();
        // Both maps are created here so addMarkerOffline can write to them before any clear.
        markerObjectMap = new HashMap<String, Object>();

        // Obtain MapView's references when layout is ready
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Remove this listener so it only runs once
                MpwUtils.removeOnGlobalLayoutListener(MpwMap.this, this);

                //Views should now be inflated and can be gotten by id
                getViewReferences();

                //Init if offline is needed
                if (currentConnectionState == OFFLINE) {
                    // Offline setup runs here only when the state is already OFFLINE, for example
                    // after onRestoreInstanceState.
                    MpwMap.this.initOffline();
                }

                //Set listeners on views
                onlineMapFragment.setOnViewCreatedListener(new MpwEventListener() {
                    @Override
                    public void onEvent(Object sender) {
                        // The fragment's view now exists, so its map can be fetched and
                        // initialized.
                        MpwMap.this.initOnline();

                        //Use supplied criterium if provided
                        if (onlineCriteriumListener != null) {
                            // The criterium's status replaces the shared state; a null status
                            // falls back to ONLINE.
                            MpwMapStatus mapStatus = onlineCriteriumListener.getMapStatus();
                            if (mapStatus != null) {
                                currentConnectionState = mapStatus.mapStatus;
                            }
                            else {
                                //The default is online
                                currentConnectionState = ONLINE;
                            }
                        }

                        // With no criterium and an UNDEFINED state, neither switch runs here and
                        // the choice made in onFinishInflate stands.
                        if (currentConnectionState == ONLINE) {
                            setOnline();
                        }
                        else if (currentConnectionState == OFFLINE) {
                            setOffline();
                        }
                    }
                });
            }});
    }

    //Criterium that should indicate whether online / offline
    public void setOnlineCriterium(MpwMapListener onlineCriteriumListener) {
        this.onlineCriteriumListener = onlineCriteriumListener;
    }

    /**
     * Returns false without any change when the criterium refuses ONLINE.
     */
    public boolean setOnline() {
        if (onlineCriteriumListener != null) { //Use significant status criterium if provided
            //If not true, don't allow status change
            if (!onlineCriteriumListener.statusChangeAllowed(ONLINE)) {return false;}
        }

        // The state is set before the views change, so listeners fired below already see ONLINE.
        currentConnectionState = ONLINE;
        getViewReferences();

        //Initialize if not yet initialized;
        if (!onlineInitialized && !onlineCreated) {
            // Skipped once the fragment has reported its view, because its view-created callback
            // runs initOnline itself.
            initOnline();
        }

        //Show map related stuff
        onlineMapFragment.setVisible();
        if (mapOffline != null) {
            // INVISIBLE rather than GONE keeps the offline view's layout size while it is hidden.
            mapOffline.setVisibility(View.INVISIBLE);
        }

        // This hide does not notify the cancel listener, unlike hideOfflineMapSelectionBoxFromMap.
        hideOfflineMapSelectionBox();
        showMapSatButton();
        hideOfflineMapPickerButton();

        // The mode listener is fired even if initOnline could not run yet.
        if (onMapSetToONLINEListener != null) {onMapSetToONLINEListener.onEvent(null);}
        // False while the fragment has not yet produced a map.
        return onlineInitialized;
    }

    public void setOffline() {
        if (onlineCriteriumListener != null) { //Use supplied criterium if provided
            // The local flag is true when statusChangeAllowed(OFFLINE) returns false, and in that
            // case the method returns without changing anything.
            boolean offlineAllowed = !onlineCriteriumListener.statusChangeAllowed(OFFLINE);
            Log.e(LOG_TAG, "#### setOffline; offlineAllowed: " + offlineAllowed);

            //Don't allow status change
            if (offlineAllowed) return;
        }

        setOfflineInternal();
        // Fired after the internal switch, also when it only opened the map picker.
        if (onMapSetToOFFLINEListener != null) {onMapSetToOFFLINEListener.onEvent(null);}
    }

    private boolean setOfflineInternal() {
        //Set offline status and offline map
        boolean reset = false;
        // Coming from ONLINE forces initOffline to run again even if the offline view was
        // configured before.
        if (currentConnectionState == ONLINE) { reset = true; }
        currentConnectionState = OFFLINE;
        hideMapSatButton();
        showOfflineMapPickerButton();
        getViewReferences();

        //Offline selector
        if (selectedOfflineMapFile == null) {
            // With no map picked, the picker is shown and the offline view is not initialized
            // here; picking a map then loads and initializes it.
            showOfflineMapPicker(context);
        }
        else {
            //Initialize if not yet initialized
            if (!offlineInitialized || reset) {
                // Example: if offlineInitialized is already true but the state was ONLINE, reset
                // is true and the view is configured again.
                initOffline();
            }

            //Show map related stuff if map was picked
            showMap();
        }

        //Do this after showing
        onlineMapFragment.setHidden();
        // The fragment is hidden only after the offline side is in place.
        return offlineInitialized;
    }

    public final void setGoingToONLINEMapListener(MpwEventListener onMapSetToONLINEListener) {
        this.onMapSetToONLINEListener = onMapSetToONLINEListener;
    }
    public final void setGoingToOFFLINEMapListener(MpwEventListener onMapSetToOFFLINEListener) {
        this.onMapSetToOFFLINEListener = onMapSetToOFFLINEListener;
    }

    /**
     * Only stores the flag; the no-argument overload applies it.
     */
    public void showMapSatButton(boolean b) {this.showMapSatButton = b;}
    public void showMapSatButton() {
        if (showMapSatButton) {
            if (button_map_sat == null) { button_map_sat = (Button) findViewById(R.id.button_map_sat); }
            // Shown only when the flag was enabled; the hide method below hides the button
            // regardless of the flag.
            button_map_sat.setVisibility(View.VISIBLE);
        }
    }
    public void hideMapSatButton() {
        if (button_map_sat == null) { button_map_sat = (Button) findViewById(R.id.button_map_sat); }
        button_map_sat.setVisibility(View.GONE);
    }

    public void showOfflineMapPickerButton(boolean b) {this.showOfflineMapPickerButton = b;}
    public void showOfflineMapPickerButton() {
        if (showOfflineMapPickerButton) {
            if (button_offline_map_picker == null) { button_offline_map_picker = (Button) findViewById(R.id.button_offline_map_picker); }
            // Shown only when the flag was enabled; hideOfflineMapPickerButton hides it
            // regardless.
            button_offline_map_picker.setVisibility(View.VISIBLE);
        }
    }

    public void hideOfflineMapPickerButton() {
        if (button_offline_map_picker == null) { button_offline_map_picker = (Button) findViewById(R.id.button_offline_map_picker); }
        button_offline_map_picker.setVisibility(View.GONE);
    }

    /**
     * Called while the map picker covers the map, and undone by showLowerMapControls after a
     * choice click.
     */
    public void hideLowerMapControls() {
        Log.e(LOG_TAG, "#### hideLowerMapControls; mapOffline: " + mapOffline);

        //Remove zoom buttons from OSM
        if (mapOffline != null) { mapOffline.setBuiltInZoomControls(false); mapOffline.invalidate();}

        //Remove 'satellite' button for Google Maps
        if (currentConnectionState != OFFLINE) {
            // Only ONLINE touches the satellite button; UNDEFINED passes the outer check but not
            // this one.
            if (currentConnectionState == ONLINE) { hideMapSatButton();}
        }
    }

    public void showLowerMapControls() {
        Log.e(LOG_TAG, "#### showLowerMapControls; mapOffline: " + mapOffline);

        //Show zoom buttons from OSM
        if (mapOffline != null) { mapOffline.setBuiltInZoomControls(true); mapOffline.invalidate();}

        //Show 'satellite' button for Google Maps
        if (currentConnectionState != OFFLINE) {
            // Still subject to the showMapSatButton flag inside showMapSatButton().
            if (currentConnectionState == ONLINE) { showMapSatButton();}
        }
    }

    /* Get the boundingbox of the currently visible map */
    public MapProjection getMapProjection() {
        // Returns null for UNDEFINED, and for OFFLINE when there is no offline view or it has no
        // bounding box yet.
        MapProjection result = null;

        //Extract the northeast / southwest coordinates from the current map
        switch (currentConnectionState) {
            case ONLINE:
                // The ONLINE case requires mapOnline to be non-null.
                LatLngBounds bounds = mapOnline.getProjection().getVisibleRegion().latLngBounds;
                result = new MapProjection(this, bounds.northeast.latitude, bounds.northeast.longitude, bounds.southwest.latitude, bounds.southwest.longitude);
                break;
            case OFFLINE:
                if (mapOffline != null) {
                    org.osmdroid.views.Projection projection = mapOffline.getProjection();
                    if (projection != null && projection.getBoundingBox() != null) {
                        BoundingBoxE6 boundingBox = projection.getBoundingBox();
                        // osmdroid keeps coordinates as integer microdegrees, so dividing by 1E6
                        // gives degrees: 52370216 becomes 52.370216. The order north, east, south,
                        // west matches the online case's northeast and southwest corners.
                        result = new MapProjection(this, boundingBox.getLatNorthE6() / 1E6, boundingBox.getLonEastE6() / 1E6, boundingBox.getLatSouthE6() / 1E6, boundingBox.getLonWestE6() / 1E6);
                    }
                }
                break;
        }

        return result;
    }

    public void setOnOfflineMapPicked(MpwEventListener offlineMapPickedListener) {
        this.offlineMapPickedListener = offlineMapPickedListener;
    }

    public void setOnShowOfflineMapPicker(MpwEventListener showOfflineMapPickerListener) {
        this.showOfflineMapPickerListener = showOfflineMapPickerListener;
    }

    public void setOnCancelOfflineMapPicker(MpwEventListener cancelOfflineMapPickerListener) {
        this.cancelOfflineMapPickerListener = cancelOfflineMapPickerListener;
    }

    //Display a selection box that lets the user choose between all available offline maps
    public void showOfflineMapPicker(final Context context) {
        // Fills the shared settings directory with the app files directory once, when nothing set
        // it before.
        if (MpwSettings.offlineMapDirectory == null) {
            MpwSettings.offlineMapDirectory = MpwFileUtils.getAppFilesDir(context).getAbsolutePath();
        }

        // The lower controls stay hidden while the picker is open.
        hideLowerMapControls();

        //Get Offline Map file determination
        OfflineMapList offlineMapsList = OfflineMapList.fromDatabase(MpwDatabaseHelper.getInstance(context));

        //Fill selection box with OfflineMapList
        final ArrayList<String> mapCountryNames = new ArrayList<String>();
        // The two lists are parallel: position i holds the name and downloaded flag of the map at
        // index i, which is the index onOfflineMapFilePicked later uses.
        final ArrayList<Boolean> enabledItems = new ArrayList<Boolean>();
        Iterator<OfflineMap> offlineMapsIterator = offlineMapsList.iterator();
        while (offlineMapsIterator.hasNext()) {
            OfflineMap offlineMap = offlineMapsIterator.next();

            Log.e(LOG_TAG, "#### FROM FILE; MapName: " + offlineMap.MapName + ", MapFile: " + offlineMap.MapFile);

            //Add name of map to list
            mapCountryNames.add(offlineMap.MapName);
            enabledItems.add(offlineMap.isDownloaded());
        }

        //The select button starts disabled until a map item is clicked

        final SelectionBox selectionBox = new SelectionBox(context);

        // The select button starts disabled until a map item is clicked.
        selectionBox.findViewById(R.id.selectButton).setEnabled(false);

        String[] mapCountryNamesArray = new String[mapCountryNames.size()];
        mapCountryNamesArray = mapCountryNames.toArray(mapCountryNamesArray);
        // The enabled flags are passed before the option names.
        selectionBox.addEnabledStatusListToBox(enabledItems);
        selectionBox.addOptionsToBox(mapCountryNamesArray);
        selectionBox.setOnChoiceItemClicked(new MpwEventListener() {
            @Override
            public void onEvent(Object sender) {
                int index;
                // The selection box sends its messages as strings.
                String message = (String) sender;
                if (message != null && message.length() > 0) {

                    //It's a map item click
                    if (MpwStringUtils.containsDigit(message)) {
                        try {
                            // A string that contains a digit but is not a number, such as "1a",
                            // fails to parse and returns early, leaving the lower controls hidden.
                            index = Integer.valueOf(message);
                        }
                        catch(Exception e) {
                            return;
                        }

                        //If the previously clicked Map isn't downloaded yet, disable select button
                        if (index == Integer.MIN_VALUE) {
                            // Integer.MIN_VALUE keeps the select button disabled; any other parsed
                            // index enables it.
                            selectionBox.findViewById(R.id.selectButton).setEnabled(false);
                        }
                        else {
                            selectionBox.findViewById(R.id.selectButton).setEnabled(true);
                        }
                    }

                    //Show the map controls again after the click
                    showLowerMapControls();
                }
            }
        });

        //After SELECT is pressed
        selectionBox.setOnSelectPressed(new MpwEventListener() {
            @Override
            public void onEvent(Object sender) {
                int index;
                String message = (String) sender;
                if (message != null && message.length() > 0) {
                    if (MpwStringUtils.containsDigit(message)) {
                        try {
                            // The selected position arrives as a numeric string; a message without
                            // digits is ignored.
                            index = Integer.valueOf(message);
                        }
                        catch(Exception e) {
                            return;
                        }
                        // The map list is read from the database again here, so the index must
                        // still match the order shown in the box.
                        onOfflineMapFilePicked(context, index);
                        // This also fires the cancel listener, so that listener runs after a
                        // selection as well as after cancel.
                        hideOfflineMapSelectionBoxFromMap();

                        // If the index was beyond the list, selectedOfflineMapFile keeps its
                        // earlier value, which may be null.
                        if (offlineMapPickedListener != null) { offlineMapPickedListener.onEvent(selectedOfflineMapFile); } // Inform the listener of the selected map
                    }
                }
            }
        });

        //After CANCEL is pressed
        selectionBox.setOnCancelPressed(new MpwEventListener() {
            @Override
            public void onEvent(Object sender) {
                hideOfflineMapSelectionBoxFromMap();
            }
        });

        // The box is placed in the layout only if its container exists; otherwise nothing is shown
        // and no event is logged.
        showSelectionBox(selectionBox);

        //Log the event
        FlurryAgent.logEvent("instellingen_download_kaart");
    }

    //Shows the selection box on top of the map
    private void showSelectionBox(SelectionBox selectionBox) {
        RelativeLayout offlinemap_selectionbox_layout = (RelativeLayout) findViewById(R.id.offlinemap_selectionbox_layout);

        if (offlinemap_selectionbox_layout != null) {
            // Removing earlier children leaves only the newest selection box in the container.
            offlinemap_selectionbox_layout.removeAllViews();
            offlinemap_selectionbox_layout.addView(selectionBox);
            selectionBox.bringToFront();
            offlinemap_selectionbox_layout.setVisibility(View.VISIBLE);
            offlinemap_selectionbox_layout.bringToFront();
            selectionBox.invalidate();

            // Fired only when the box was actually placed.
            if (showOfflineMapPickerListener != null) showOfflineMapPickerListener.onEvent(null);

            //Log the event
            FlurryAgent.logEvent("offlinekaart_wijzig");
        }
    }

    //Just hides the selection box
    public void hideOfflineMapSelectionBox() {
        // Hides without notifying any listener; setOnline uses this.
        RelativeLayout offlinemap_selectionbox_layout = (RelativeLayout) findViewById(R.id.offlinemap_selectionbox_layout);
        if (offlinemap_selectionbox_layout != null) {
            offlinemap_selectionbox_layout.setVisibility(View.GONE);
        }
    }

    //Hides the selection box and informs the cancel listener
    public void hideOfflineMapSelectionBoxFromMap() {
        // The cancel listener fires only when the container exists.
        RelativeLayout offlinemap_selectionbox_layout = (RelativeLayout) findViewById(R.id.offlinemap_selectionbox_layout);
        if (offlinemap_selectionbox_layout != null) {
            offlinemap_selectionbox_layout.setVisibility(View.GONE);
            if (cancelOfflineMapPickerListener != null) { cancelOfflineMapPickerListener.onEvent(null); }
        }
    }

    public void resetPickedOfflineMap() {
        // With no picked map, the next setOffline opens the picker again.
        selectedOfflineMapFile = null;
    }

    public OfflineMap getSelectedOfflineMap() {
        return this.selectedOfflineMapFile;
    }

    //Called when offline map file was picked
    private void onOfflineMapFilePicked(Context context, int index) {
        //Get Offline Map file determination
        OfflineMapList offlineMapsList = OfflineMapList.fromDatabase(MpwDatabaseHelper.getInstance(context));

        // An index at or past the list size leaves the current selection unchanged.
        if (offlineMapsList != null && offlineMapsList.size() > index) {
            selectedOfflineMapFile = offlineMapsList.get(index);
            // Loading builds and shows a new offline view for the chosen entry.
            loadMapFromFile(context, selectedOfflineMapFile);
        }
    }

    //Get the correct file object and center the map around the provided coordinates
    public void loadMapFromFile(Context context, OfflineMap selectedMap) {
        //Get map File object from given output
        String correctMapFile = selectedMap.MapFile;

        // A null or empty MapFile leaves the current offline view untouched.
        if (correctMapFile != null && correctMapFile.length() > 0) {
            String[] folders = correctMapFile.split("/");
            if (folders != null && folders.length > 0) {
                // Only the last path segment is kept and resolved against the app files directory:
                // a stored "maps/nl/nl.map" opens "nl.map" there.
                String targetMapFileName = folders[folders.length - 1];
                File correctMapFileObject = new File(MpwFileUtils.getAppFilesDir(context), targetMapFileName);

                //Create a new offline map view for the selected map file
                mapOffline = OfflineMapView.getNewMapViewWithCurrentSelectedOfflineMapFile(context, correctMapFileObject, 3, 11, 256);
                // Scroll limits and zoom range come from the selected map's stored info.
                mapOffline.setScrollableAreaLimitForMap(selectedMap);
                mapOffline.setMinMaxZoomLevelsFromOfflineMapInfo(selectedMap, 6, 13);

                //Replace the old offline map view in the container
                LinearLayout mapview_list_new_offline_map = (LinearLayout) findViewById(R.id.mapview_list_new_offline_map);
                // Removes the previous offline view so only the new one remains in the container.
                mapview_list_new_offline_map.removeAllViews(); // Clear old map (if any)
                mapview_list_new_offline_map.addView(mapOffline);
                mapview_list_new_offline_map.setVisibility(View.VISIBLE);

                // Runs after the view is attached, so the new view gets zoom controls, software
                // rendering, the refresh listener and the location marker.
                initOffline();

                // addView has given the view default layout params, so they can be read and
                // widened to fill the container.
                ViewGroup.LayoutParams layoutParams = mapOffline.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                mapOffline.setLayoutParams(layoutParams);

                //Center around default coordinates
                int defaultZoomLevel = selectedMap.DefaultZoomLevel;
                // Zoom fallback: a stored default of 0 uses the minimum zoom, e.g. default 0 and
                // minimum 8 gives 8; when both are 0 the zoom is 6.
                int minZoomLevel = selectedMap.MinZoomLevel;
                if (defaultZoomLevel == 0) {
                    if (minZoomLevel != 0) {
                        defaultZoomLevel = selectedMap.MinZoomLevel;
                    }
                    else {
                        defaultZoomLevel = 6;
                    }
                }

                // Centers the new view on the map's stored center coordinates.
                mapOffline.zoomToLocation(mapOffline, selectedMap.MapCenterLat, selectedMap.MapCenterLon, defaultZoomLevel);

                if (refreshMapContentListener != null) { // Inform the listener that the map content should be refreshed
                    // Lets the listener load content for the newly shown area.
                    refreshMapContentListener.onEvent(OFFLINE);
                }

                // Hides the cover and progress bar and makes the widget visible.
                showMap();
            }
        }
    }

    //Get the coordinates of the current map center
    public SerializableLocation getCenter() {
        SerializableLocation result = null;

        // Returns null for UNDEFINED or when the map of the current mode doesn't exist.
        if (currentConnectionState == ONLINE && mapOnline != null) {
            CameraPosition cameraPosition = mapOnline.getCameraPosition();
            result = new SerializableLocation(cameraPosition.target.latitude, cameraPosition.target.longitude);
        }
        else if (currentConnectionState == OFFLINE && mapOffline != null) {
            IGeoPoint mapCenter = mapOffline.getMapCenter();
            result = new SerializableLocation(mapCenter.getLatitude(), mapCenter.getLongitude());
        }

        return result;
    }

    public void showOfflineMap() {
        nanoTime = System.nanoTime();
        Log.e(LOG_TAG, "START SHOW OSM MAP");
        // The progress bar is shown and hidden in the same UI-thread step.
        showProgress();
        createMapOffline();
        // Assumes the inflated offline view exists; createMapOffline looks it up when mapOffline
        // is still null.
        mapOffline.setVisibility(View.VISIBLE);
        hideProgress();

        Log.e(LOG_TAG, "START SHOW OSM MAP ms: " + (System.nanoTime() - nanoTime) / 1000000L);
    }

    //Enable boundingbox scrolling after ShowOfflineMap as to not interfere
    public void showOfflineMap(BoundingBoxE6 bb) {
        // The scroll limit is applied only after the view is shown.
        showOfflineMap();
        setOfflineBoundingBox(bb);
    }

    private void setOfflineBoundingBox(BoundingBoxE6 bb) {
        Log.e(LOG_TAG, "LIMIT SCROLLABLE AREA: setOfflineBoundingBox: " + bb);
        // A null bounding box leaves the scroll limit as it was.
        if (bb != null) mapOffline.setScrollableAreaLimit(bb);
    }

    //Clear all markers and overlays on both maps
    public void clear() {
        // ONLINE:
        if (mapOnline != null) {
            // Removes every marker and shape from the online map.
            mapOnline.clear();
        }

        // OFFLINE:
        if (mapOffline != null) {
            // The overlay list, type and object maps are only reset when an offline view exists.
            mapOffline.getOverlays().clear();

            // The manager reference is cached from the first clear and reused afterwards.
            if (offlineOverlayManager == null) { offlineOverlayManager = mapOffline.getOverlayManager();}
            offlineOverlayManager.clear();

            // The marker list and both maps are emptied in place rather than replaced, so any
            // overlay built over the list sees the cleared list.
            if (offlineOverlayList == null) {offlineOverlayList = new ArrayList<OverlayItem>();} else {offlineOverlayList.clear();}

            if (markerTypeMap == null) { markerTypeMap = new HashMap<String, Integer>(); } else {markerTypeMap.clear(); }
            if (markerObjectMap == null) { markerObjectMap = new HashMap<String, Object>(); } else {markerObjectMap.clear(); }
        }
    }

    public void resetMap() {
        // Clears markers before the mode switch redraws anything.
        clear();
        // Forgetting the picked map makes the OFFLINE path below open the picker.
        resetPickedOfflineMap();

        // Any state other than OFFLINE, including UNDEFINED, resets to the online map.
        if (currentConnectionState == OFFLINE) { setOffline();}
        else { setOnline();}

        setDefaultPosition();
    }

    /* This function sets the default position for the map at startup */
    public final void setDefaultPosition() {
        // The fixed default area for the online camera is built once, outside the delayed
        // runnables.
        final LatLngBounds bounds = new LatLngBounds.Builder().include(new LatLng(71.65761355046605, -24.6258544921875)).include(new LatLng(22.39579284633252, 35.826416015625)).build();
        // Handler() binds to the calling thread's looper, so this must be called from a thread
        // with a looper, normally the UI thread. The offline map is positioned after 100 ms and
        // the online camera 600 ms after that.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                //Set ofline related stuff
                if (mapOffline != null) {
                    // The offline view gets a fixed center at zoom 5.
                    mapOffline.getController().setCenter(new GeoPoint(48.6908333333, 9.14055555556));
                    mapOffline.setZoom(5);
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // newLatLngBounds with an explicit width and height needs the fragment's
                        // view to exist, hence this check.
                        if (mapOnline != null && onlineMapFragment != null && onlineMapFragment.getView() != null) {

                            //Set GPS bounds for map (default), without padding
                            mapOnline.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, onlineMapFragment.getView().getWidth(), onlineMapFragment.getView().getHeight(), 0));
                            // statusChangeAllowed is used here as a notification; its return value
                            // is ignored.
                            if (defaultPositionListener != null) { defaultPositionListener.statusChangeAllowed(currentConnectionState); }
                        }
                    }
                }, 600);
            }
        }, 100);
    }

    public void zoomToCurrentLocation(Activity context, boolean show_progress, boolean refresh_after_change, float defaultZoom) {
        // A null location leaves both maps unchanged.
        SerializableLocation currentDeviceLocation = LocationHelper.getCurrentLocation2(context);
        Log.e(LOG_TAG, "zoomToCurrentLocation; currentDeviceLocation: " + currentDeviceLocation);

        if (currentDeviceLocation != null) {

            //Zoom device related
            switch (currentConnectionState) {
                case ONLINE:
                    // The online zoom is delegated to the fragment, which also handles the
                    // progress and refresh flags.
                    onlineMapFragment.zoomToLocation(currentDeviceLocation.latitude, currentDeviceLocation.longitude, show_progress, refresh_after_change, defaultZoom);
                    break;
                case OFFLINE:
                    // The offline view animates to the location and then takes the zoom cut to an
                    // int, so 14.9 becomes 14.
                    mapOffline.getController().animateTo(new GeoPoint(currentDeviceLocation.latitude, currentDeviceLocation.longitude));
                    // UNDEFINED matches neither case, so nothing moves.
                    mapOffline.getController().setZoom((int)defaultZoom);
                    break;
            }
        }
    }

    public void zoomToLocation(Context context, double latitude, double longitude, boolean show_progress, float defaultZoom) {
        //Zoom online related
        switch (currentConnectionState) {
            case ONLINE:
                // Online zooms here always ask the fragment to refresh afterwards.
                onlineMapFragment.zoomToLocation(latitude, longitude, show_progress, true, defaultZoom);
                break;
            case OFFLINE:
                mapOffline.getController().animateTo(new GeoPoint(latitude, longitude));
                // The float zoom is cut to an int for the offline view.
                mapOffline.setZoom((int)defaultZoom);
                break;
        }
    }

    public void zoomToLocationName(Context context, String locationName) {
        Geocoder geoCoder = new Geocoder(context);
        List<Address> list = null;
        try {
            // Asks the geocoder for at most one result.
            list = geoCoder.getFromLocationName(locationName, 1);
        } catch (IOException e) {
            // On an IOException the list stays null and the method ends with the "No location
            // found" log.
            e.printStackTrace();
        }

        if (list != null && list.size() > 0) {
            Address address = (Address) list.get(0);
            if (address != null) {
                // The first result is shown at zoom 11.
                zoomToLocation(context,address.getLatitude(), address.getLongitude(), true, 11f); //First result
            }
        } else {
            Log.e(LOG_TAG, "No location found");
        }
    }

    public void setCenter(double latitude, double longitude) {
        // Any state other than ONLINE, including UNDEFINED, moves the offline view.
        if (currentConnectionState == ONLINE) {
            if (mapOnline != null) mapOnline.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
        }
        else {
            if (mapOffline != null) mapOffline.getController().setCenter(new GeoPoint(latitude, longitude));
        }
    }

    public void setZoom(float zoom) {
        if (currentConnectionState == ONLINE) {
            if (mapOnline != null) mapOnline.moveCamera(CameraUpdateFactory.zoomTo(zoom));
        }
        else {
            // The float zoom is cut to an int, so 11.7 becomes 11.
            if (mapOffline != null) mapOffline.setZoom((int)zoom);
        }
    }

    public float getCurrentZoomLevel() {
        // Stays 0 when the current mode's map does not exist or the state is UNDEFINED.
        float result = 0;
        if (currentConnectionState == ONLINE && mapOnline != null) {
            result = mapOnline.getCameraPosition().zoom;
        }
        else if (currentConnectionState == OFFLINE && mapOffline != null) {
            result = mapOffline.getZoomLevel();
        }

        return result;
    }

    public boolean showOnlineMap() {
        // Returns true without doing anything.
        return true;
    }

    /* Show current location indicatiors */
    public void showMyLocation(Activity context) {
        // Adds the offline location marker and turns on the online map's location layer.
        addMyLocationOSM(context);
        if (mapOnline != null) { mapOnline.setMyLocationEnabled(true); }
    }

    /* OVERLOADED FUNCTIONS */

    //OSM
    public void addMarkerOffline(Drawable icon, int poiID, double latitude, double longitude, int poiType, Object poi) {
        // The poi ID as a string becomes the uid that the click relay and both maps use.
        final String poiIDString = String.valueOf(poiID);
        OverlayItem item = new OverlayItem(poiIDString, null, null, new GeoPoint(latitude, longitude));
        item.setMarker(icon);
        // The item is only added to the list; it is drawn once an overlay built over this list is
        // on the map.
        if (offlineOverlayList == null) {offlineOverlayList = new ArrayList<OverlayItem>();}
        offlineOverlayList.add(item);
        // A duplicate poi ID adds a second item to the list, but the maps keep only the latest
        // type and object for that uid.
        markerTypeMap.put(poiIDString, Integer.valueOf(poiType));
        markerObjectMap.put(poiIDString, poi);
    }

    /**
     * Does nothing until an offline view exists.
     */
    private void addMyLocationOSM(Context context) {
        if (mapOffline != null) {
            SerializableLocation currentLocation = LocationHelper.getCurrentLocation2(context);
            if (currentLocation == null) {
                // Without a known device location, no marker is added and any earlier one stays.
                return;
            }
            if (drawableCurrentOfflineLocation == null) {
                drawableCurrentOfflineLocation = getResources().getDrawable(R.drawable.ic_maps_indicator_current_position);
            }
            if (currentLocationOfflineItem != null && offlineOverlayList != null) {
                // Removing the earlier item keeps a single current-location marker in the list.
                offlineOverlayList.remove(currentLocationOfflineItem);
            }
            // The location marker uses poi ID 0, so a real poi with ID 0 would share its map
            // entries.
            addMarkerOffline(drawableCurrentOfflineLocation, 0, currentLocation.latitude, currentLocation.longitude, 0, null); // poiID 0 marks the current location
            // The item just appended is the last one in the list.
            currentLocationOfflineItem = offlineOverlayList.get(offlineOverlayList.size() - 1);
        }
    }

    public static final boolean hasDownloadedMaps(Context context) {
        SQLiteDatabase mpwDb = MpwDatabaseHelper.getInstance(context);
        // True only when at least one offline map is recorded in the database and at least one
        // recorded map has been downloaded.
        return (OfflineMapList.hasMaps(mpwDb) && OfflineMapList.hasDownloadedMaps(mpwDb));
    }
}
