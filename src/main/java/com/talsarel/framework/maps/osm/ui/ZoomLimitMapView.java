/*
 * A MapView set up for offline tile archives, with helpers that configure it from OfflineMap
 * metadata. The static factory builds a tile provider over a single archive file and creates the
 * view on top of it. Other methods set the scroll limit from the map's corner coordinates and set
 * the zoom range and starting zoom from its stored levels. Markers made by addMarkerOffline and
 * addMyLocationOSM are collected in offlineOverlayList; nothing in this class adds them to the
 * map's overlays. setZoom and zoomToBoundingBox both raise the shared zoomingInternally flag.
 */
package com.talsarel.framework.maps.osm.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;

import com.talsarel.framework.R;
import com.talsarel.framework.maps.LocationHelper;
import com.talsarel.framework.maps.OfflineMap;
import com.talsarel.framework.maps.model.SerializableLocation;
import com.talsarel.framework.misc.MpwEventListener;

import java.io.File;
import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.modules.ArchiveFileFactory;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.MapBoxTileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

public class ZoomLimitMapView extends MapView {
    // ===========================================================
    // Constants
    // ===========================================================
    protected static final String LOG_TAG =  ZoomLimitMapView.class.toString();

    // ===========================================================
    // Fields
    // ===========================================================
    public int minZoom = 0;
    /**
     * Set to true by setZoom and zoomToBoundingBox and never cleared in this class, so any code
     * that relies on it has to reset it itself.
     */
    public boolean zoomingInternally = false;
    protected int lastValidX;
    protected int lastValidY;
    /**
     * Loaded on the first call to addMyLocationOSM and reused after that.
     */
    private Drawable drawableCurrentOfflineLocation;
    private MpwEventListener onRefreshView;
    public ArrayList<OverlayItem> offlineOverlayList;

    // ===========================================================
    // Constructors
    // ===========================================================

    public ZoomLimitMapView(final Context context, final int tileSizePixels, final ResourceProxy resourceProxy, final MapTileProviderBase aTileProvider, final Handler tileRequestCompleteHandler, final AttributeSet attr) {
        super(context, tileSizePixels, resourceProxy, aTileProvider, tileRequestCompleteHandler, attr);
        init();
    }

    public ZoomLimitMapView(final Context context, final int tileSizePixels, final ResourceProxy resourceProxy, final MapTileProviderBase aTileProvider, final Handler tileRequestCompleteHandler) {
        super(context, tileSizePixels, resourceProxy, aTileProvider, tileRequestCompleteHandler);
        init();
    }

    public ZoomLimitMapView(final Context context, final int tileSizePixels, final ResourceProxy resourceProxy, final MapTileProviderBase aTileProvider) {
        super(context, tileSizePixels, resourceProxy, aTileProvider);
        init();
    }

    public ZoomLimitMapView(final Context context, final int tileSizePixels, final ResourceProxy resourceProxy) {
        super(context, tileSizePixels, resourceProxy);
        init();
    }

    public ZoomLimitMapView(final Context context, final int tileSizePixels) {
        super(context, tileSizePixels);
        init();
    }

    public ZoomLimitMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Turns off network use for tiles.
        this.setUseDataConnection(false);
        // Skips the built-in zoom and multitouch controls inside the layout editor preview.
        if (!isInEditMode()) {
            this.setBuiltInZoomControls(true);
            this.setMultiTouchControls(true);
        }
        this.setLongClickable(false);
    }

    public void setZoom(int zoom) {
        zoomingInternally = true;

        getController().setZoom(zoom);
    }

    public void setMinZoom(int minZoom) {
        this.minZoom = minZoom;
    }

    public void addMyLocationOSM(Activity context) {
        if (this != null) {
            SerializableLocation location = LocationHelper.getCurrentLocation2(context);
            if (location != null) {
                if (drawableCurrentOfflineLocation == null) {
                    drawableCurrentOfflineLocation = context.getResources().getDrawable(R.drawable.ic_maps_indicator_current_position);
                }
                // Each call appends a new item with id "0", so calling this repeatedly leaves
                // several location markers in the list.
                addMarkerOffline(drawableCurrentOfflineLocation, "0", location.latitude, location.longitude, 0, null);
            }
        }
    }

    public OverlayItem addMarkerOffline(Drawable drawableMarker, String markerId, double coordinateLatitude, double coordinateLongitude, int markerType, Object object) {
        OverlayItem overlayMarker = new OverlayItem(markerId, null, null, new GeoPoint(coordinateLatitude,coordinateLongitude));
        overlayMarker.setMarker(drawableMarker);
        // The list is created lazily, so it stays null until the first marker is added.
        if (offlineOverlayList == null) {
            offlineOverlayList = new ArrayList<OverlayItem>();
        }
        offlineOverlayList.add(overlayMarker);
        return overlayMarker;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Runs on every layout pass with a null argument, before the superclass lays out the view.
        if (onRefreshView != null) {
            onRefreshView.onEvent(null);
        }
        super.onLayout(changed, l, t, r, b);
    }

    public void setOnRefreshViewListener(MpwEventListener onRefreshView) {
        this.onRefreshView = onRefreshView;
    }

    @Override
    public void zoomToBoundingBox(BoundingBoxE6 box) {
        zoomingInternally = true;

        super.zoomToBoundingBox(box);
        Log.e(LOG_TAG, "#### END zoomToBoundingBox");
    }

    /**
     * Cached visible bounds, in degrees. They keep their default of 0 until a call passes
     * refreshBounds = true, and until then every point tests as outside.
     */
    private double swLat, neLat, swLon, neLon;
    public boolean isInMapVisibleBounds(double latitude, double longitude, boolean refreshBounds) {
        if (refreshBounds) {
            BoundingBoxE6 boundingBox = this.getProjection().getBoundingBox();
            swLat = boundingBox.getLatSouthE6() / 1E6;
            neLat = boundingBox.getLatNorthE6() / 1E6;
            swLon = boundingBox.getLonWestE6() / 1E6;
            neLon = boundingBox.getLonEastE6() / 1E6;
        }

        // The comparisons are strict, so a point exactly on an edge counts as outside. For
        // example, with south 47.0 and north 48.0, a latitude of 47.0 returns false.
        return (latitude < neLat && latitude > swLat && longitude < neLon && longitude > swLon);
    }

    public static ZoomLimitMapView getNewMapViewWithCurrentSelectedOfflineMapFile(Context context, File file, int minZoomLevel, int maxZoomLevel, int openstreetTileWidth) {
        // A tile source named "tiles" that serves .png tiles over the given zoom range and tile
        // width; the provider below reads its tiles from the single archive file.
        MapBoxTileSource tSource = new MapBoxTileSource("tiles", ResourceProxy.string.mapnik, minZoomLevel, maxZoomLevel, openstreetTileWidth, ".png");
        SimpleRegisterReceiver sr = new SimpleRegisterReceiver(context);
        IArchiveFile[] files = { ArchiveFileFactory.getArchiveFile(file) };
        MapTileModuleProviderBase moduleProvider = new MapTileFileArchiveProvider(sr, tSource, files);
        MapTileProviderArray provider = new MapTileProviderArray(tSource,
                null,
                new MapTileModuleProviderBase[] {moduleProvider});

        // The view's tile size comes from the same openstreetTileWidth used for the tile source.
        ZoomLimitMapView mapView = new ZoomLimitMapView(context, openstreetTileWidth, new DefaultResourceProxyImpl(context), provider);
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        return mapView;
    }

    public void setOfflineBoundingBox(BoundingBoxE6 boundingBox) {
        Log.e(LOG_TAG, "LIMIT SCROLLABLE AREA: setOfflineBoundingBox: "+boundingBox);
        // A null box is ignored, so this method cannot remove a limit that was already set.
        if (boundingBox != null) {
            setScrollableAreaLimit(boundingBox);
        }
    }

    public final void setScrollableAreaLimitForMap(OfflineMap offlineMap) {
        // If any corner coordinate equals 0, no limit is set, including for a map whose edge lies
        // exactly on the equator or the prime meridian.
        if (offlineMap.MapRightTopLat != 0 && offlineMap.MapRightTopLon != 0
                && offlineMap.MapLeftBottomLat != 0 && offlineMap.MapLeftBottomLon != 0) {
            // The right-top corner supplies north and east, and the left-bottom corner supplies
            // south and west.
            BoundingBoxE6 boundingBox = new BoundingBoxE6(offlineMap.MapRightTopLat, offlineMap.MapRightTopLon,
                                                    offlineMap.MapLeftBottomLat, offlineMap.MapLeftBottomLon);
            if (boundingBox != null) {
                Log.e(LOG_TAG, "#### setScrollableAreaLimit: boundingBox: "+boundingBox);
                setScrollableAreaLimit(boundingBox);
            }
        }
    }

    public void setMinMaxZoomLevelsFromOfflineMapInfo(OfflineMap offlineMap, int defaultMinZoomLevel, int defaultMaxZoomLevel) {
        // A null level falls back to 6 (or 13 for the maximum), while a stored 0 falls back to the
        // caller's default. For example, MinZoomLevel null gives 6, and MinZoomLevel 0 with
        // defaultMinZoomLevel 4 gives 4.
        int minZoomLevel = (offlineMap.MinZoomLevel != null) ? Math.round(offlineMap.MinZoomLevel.intValue()) : 6;
        if (minZoomLevel == 0) {
            minZoomLevel = defaultMinZoomLevel;
        }
        int maxZoomLevel = (offlineMap.MaxZoomLevel != null) ? Math.round(offlineMap.MaxZoomLevel.intValue()) : 13;
        if (maxZoomLevel == 0) {
            maxZoomLevel = defaultMaxZoomLevel;
        }
        setMinZoomLevel(minZoomLevel);
        setMaxZoomLevel(maxZoomLevel);
        // This goes through setZoom, so it also sets zoomingInternally.
        setZoom(offlineMap.DefaultZoomLevel);
    }

    public void onStop() {
        // Not tied to the view lifecycle: the owner must call it to drop the cached tiles.
        getTileProvider().clearTileCache();
    }
}
