package com.talsarel.framework.mpwmaps.ui.offline;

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
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * MapView for offline tiles with the data connection off. It flags programmatic zoom changes and
 * collects offline markers in a list.
 */
public class OfflineMapView extends MapView
{

	//############################################# Constants (Static Members, Enums...) ###################################### 
	protected final static String LOG_TAG = OfflineMapView.class.toString();
	
	
	//############################################# MEMBERS, FIELDS ############################################

	/**
	 * Drawable So we can reuse it for the position marker in offline map 
	 */
	private Drawable drawableCurrentOfflineLocation;
	
	/**
	 * Visible bounds in degrees, filled only by isInMapVisibleBounds with recalculation on; until
	 * then all four stay 0.
	 */
	private double swLat, neLat, swLon, neLon ;
	
	protected int lastValidX, lastValidY;
	
	public int minZoom = 0;
	
	/**
	 * Set to true whenever the zoom is changed programmatically
	 * through {@link #setZoom(int)} or {@link #zoomToBoundingBox(BoundingBoxE6)}
	 */
	public boolean zoomingInternally = false;

	/**
	 * Notified on every layout pass of this view
	 */
	private MpwEventListener onRefreshView ;
	
	/**
	 * List of Overlays to be displayed on the current OfflineMapView
	 */
	public ArrayList<OverlayItem> offlineOverlayList;

	//############################################# CONSTRUCTORS - ANNOTATIONS + OVERRIDE METHODS ###################################### 
	public OfflineMapView(Context context, int tileSizePixels) {
		super(context, tileSizePixels);
		init();
	}

	public OfflineMapView(Context context, int tileSizePixels,
			ResourceProxy resourceProxy) {
		super(context, tileSizePixels, resourceProxy);
		init();
	}

	public OfflineMapView(Context context, int tileSizePixels,
			ResourceProxy resourceProxy, MapTileProviderBase aTileProvider) {
		super(context, tileSizePixels, resourceProxy, aTileProvider);
		init();
	}

	public OfflineMapView(Context context, int tileSizePixels,
			ResourceProxy resourceProxy, MapTileProviderBase aTileProvider,
			Handler tileRequestCompleteHandler) {
		super(context, tileSizePixels, resourceProxy, aTileProvider,
				tileRequestCompleteHandler);
		init();
	}

	public OfflineMapView(Context context, int tileSizePixels,
			ResourceProxy resourceProxy, MapTileProviderBase aTileProvider,
			Handler tileRequestCompleteHandler, AttributeSet attr) {
		super(context, tileSizePixels, resourceProxy, aTileProvider,
				tileRequestCompleteHandler, attr);
		init();
	}

	public OfflineMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	//############################################# PRIVATE OR PROTECTED METHODS ###################################### 
	private void init() {
		// Set some default settings for this Map
		setUseDataConnection(false);
		// Zoom and multi-touch controls are skipped in the layout editor preview.
		if (!isInEditMode())
		{
			this.setBuiltInZoomControls(true);
			this.setMultiTouchControls(true);
		}
		// Do not allow long click on the map.
	    this.setLongClickable(false);

	}
	
	//############################################# 	PUBLIC METHODS ######################################
	/**
	 * Set the zoom level and flag the zoom as internal
	 * @param zoom: Map zoom level 
	 */
	public void setZoom(int zoom){
		// The flag is set before the controller call so it is already true while the zoom changes;
		// nothing in this class clears it again.
		zoomingInternally = true;
		getController().setZoom(zoom);
	}
	
	
	public void setMinZoom(int minZoom)
	{
		this.minZoom = minZoom ;
	}
	
	/**
	 * Add my location in the Open Street Map in offline mode
	 */
	public void addMyLocationOSM(Activity activity)
	{
		if (this != null)
		{
			SerializableLocation cl = LocationHelper.getCurrentLocation2(activity) ;
			// The drawable is loaded once and reused on later calls.
			if (drawableCurrentOfflineLocation == null)
			{
				drawableCurrentOfflineLocation = activity.getResources().getDrawable(R.drawable.ic_maps_indicator_current_position);
			}
			// Each call appends a new marker named "0" to the list rather than moving an earlier
			// one.
			this.addMarkerOffline(drawableCurrentOfflineLocation, "0", cl.latitude, cl.longitude, 0, null);
		}
	}
	
	/**
	 * Add a marker on the map in offline mode
	 */
	public OverlayItem addMarkerOffline(Drawable drawable, String itemName, double latitude, double longitude, int doss, Object entity)
	{
		// Title and snippet are null; only the name, point and marker are set.
		OverlayItem olItem = new OverlayItem(itemName, null, null, new GeoPoint(latitude, longitude));
		olItem.setMarker(drawable);
		// The list is created on first use, so it stays null until a marker is added.
		if (offlineOverlayList == null)
		{
			offlineOverlayList = new ArrayList<OverlayItem>();
		}
		// The item is only stored in the list; this method adds no overlay to the view itself.
		offlineOverlayList.add(olItem);
		
		return olItem ;
	}


	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Fires on every layout pass, with a null argument, before the superclass lays out,
		// whether or not the size changed.
		if (onRefreshView != null)
		{
			onRefreshView.onEvent(null);
		}
		super.onLayout(changed, left, top, right, bottom);
	}
	
	public void setOnRefreshViewListener(MpwEventListener onRefreshView)
	{
		this.onRefreshView = onRefreshView;
	}

	/**
	 * Zoom to given coordinates on the map
	 */
	public void zoomToLocation(MapView mMapView, double geoLatitude, double geoLongitude, int zoomLevel) {
			// Acts on the view passed in, not on this one; its controller must be a MapController
			// or the cast throws.
			MapController mapController = (MapController) mMapView.getController();
			mapController.setZoom(zoomLevel);
			GeoPoint point = new GeoPoint(geoLatitude, geoLongitude);
			mapController.setCenter(point);
	}
	
	/**
	 * Modified method in order to set the boolean zoomingInternally = true;
	 */
	@Override
	public void zoomToBoundingBox(BoundingBoxE6 boundingBox)
	{
		// Flag set before the superclass call so it is already true while the zoom runs.
		zoomingInternally = true;
		super.zoomToBoundingBox(boundingBox);
		
		Log.e(LOG_TAG, "#### END zoomToBoundingBox");

	}
	
	/**
	 * Checks if coordinates is in visible bounds on map
	 */
	public boolean isInMapVisibleBounds(double latitude, double longitude, boolean recalculateScreenCoordinates)
	{
		// With false, the bounds from the last recalculating call are reused, so many points can
		// be tested against one projection.
		if (recalculateScreenCoordinates) {
			BoundingBoxE6 mapScreenCoordinates = this.getProjection().getBoundingBox();
			// E6 values are integer microdegrees; dividing by the double 1E6 keeps the fraction,
			// e.g. 48856614 gives 48.856614.
			swLat = (double) (mapScreenCoordinates.getLatSouthE6() / 1E6);
			neLat = (double) (mapScreenCoordinates.getLatNorthE6() / 1E6);

			swLon = (double) (mapScreenCoordinates.getLonWestE6() / 1E6);
			neLon = (double) (mapScreenCoordinates.getLonEastE6() / 1E6);
		}
		// Comparisons are strict, so a point exactly on an edge counts as outside. When the west
		// bound is greater than the east bound, no longitude can match.
		return ((latitude < neLat && latitude  > swLat) && (longitude < neLon && longitude  > swLon) );
	}

	/**
	 * Create new MapView with currently selected offline map file
	 * @param context 					Context used to create the MapView 
	 * @param tilesFile 				File corresponding to the map to be loaded
	 * @param defaultMinZoomLevel       Minimum zoom level of the tile source
	 * @param defaultMaxZoomLevel		Maximum zoom level of the tile source
	 * @param overlaySize               Tile size in pixels
	 */
		public static OfflineMapView getNewMapViewWithCurrentSelectedOfflineMapFile(Context context, File tilesFile, int defaultMinZoomLevel,  int defaultMaxZoomLevel, 
				int overlaySize)
		{

			/* Create a TileSource to tell about the format and dimensions of the tiles */
			MapBoxTileSource tSource = new MapBoxTileSource("tiles", ResourceProxy.string.mapnik,
					defaultMinZoomLevel, defaultMaxZoomLevel, overlaySize, ".png");
			// Lets the archive provider register its receivers with this context.
			SimpleRegisterReceiver sr = new SimpleRegisterReceiver(context);

			/* Create a array of the archives to use */
			IArchiveFile archiveFile = ArchiveFileFactory.getArchiveFile(tilesFile);
			IArchiveFile[] archiveFiles =  new IArchiveFile[]{archiveFile};

			/* The archives are provided to the TileProviderArray as a MapTileModuleProviderBase [] */
			MapTileModuleProviderBase fileArchiveProvider = new MapTileFileArchiveProvider(sr, tSource, archiveFiles);


			// The only module reads from the archive file, so tiles come from that file alone and
			// never from the network.
			MapTileProviderArray mapTileProvider = new MapTileProviderArray(tSource, null, new MapTileModuleProviderBase[]{
					fileArchiveProvider
			});
			OfflineMapView districtMapView = new OfflineMapView(context, overlaySize, new DefaultResourceProxyImpl(context), mapTileProvider);
			districtMapView.setTileSource( TileSourceFactory.MAPNIK);
			return districtMapView ;
		}

		public void setOfflineBoundingBox(BoundingBoxE6 boundingBoxE6) {
			Log.e(LOG_TAG, "LIMIT SCROLLABLE AREA: setOfflineBoundingBox: " + boundingBoxE6);
			if (boundingBoxE6 != null)
			{
				// Restrict the display of the current offline map around the corresponding area ...
				this.setScrollableAreaLimit(boundingBoxE6);
			}
		}
		
		/**
		 * Set the ScrollableAreaLimit up to the coordinates defined from given OfflineMap information
		 */
		public final void setScrollableAreaLimitForMap(OfflineMap mOfflineMap) {
			
			// A zero in any corner is taken as unset, so a map with an edge on the equator or the
			// prime meridian gets no scroll limit.
			if (mOfflineMap.MapRightTopLat != 0 && mOfflineMap.MapRightTopLon != 0
					&& mOfflineMap.MapLeftBottomLat != 0 && mOfflineMap.MapLeftBottomLon != 0
					)
			{
				// The constructor takes north, east, south, west, so the right-top corner comes
				// first.
				BoundingBoxE6 boundingBoxE6 = new BoundingBoxE6(mOfflineMap.MapRightTopLat, mOfflineMap.MapRightTopLon, mOfflineMap.MapLeftBottomLat, mOfflineMap.MapLeftBottomLon);
				if (boundingBoxE6 != null)
				{
					Log.e(LOG_TAG, "#### setScrollableAreaLimit: boundingBox: " + boundingBoxE6);
					this.setScrollableAreaLimit(boundingBoxE6);
				}
			}
		}
		

		/**
		 * Set min and max values for the zoom levels on this OfflineMapView,
		 * falling back to the given defaults when the map has none
		 */
		public void setMinMaxZoomLevelsFromOfflineMapInfo(OfflineMap mOfflineMap, int defaultMinZoomLevel,  int defaultMaxZoomLevel)
		{
			int minZoomLevel = 0 ;
			if (mOfflineMap.MinZoomLevel != null)
			{
				minZoomLevel = Math.round(mOfflineMap.MinZoomLevel.intValue());
			}
			// Both a missing value and 0 fall back to the default, so 0 can never come from the
			// map info.
			if (minZoomLevel == 0)
			{
				minZoomLevel = defaultMinZoomLevel;
			}

			int maxZoomLevel = 0 ;
			if (mOfflineMap.MaxZoomLevel != null)
			{
				maxZoomLevel = Math.round(mOfflineMap.MaxZoomLevel.intValue());
			}
			// Same rule as the minimum: missing or 0 uses the default.
			if (maxZoomLevel == 0)
			{
				maxZoomLevel = defaultMaxZoomLevel;
			}
				
			this.setMinZoomLevel(minZoomLevel);
			this.setMaxZoomLevel(maxZoomLevel);
		}

		/**
	     * Clears the tile cache; call this in the host's onStop()
	     */
	    public void onStop() {
	       
	        // Dropped tiles are read again from the archive when they are next shown.
	        this.getTileProvider().clearTileCache();
	    }

}
