package com.talsarel.BedAndBreakfast.ui;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.db.DBM;
import com.talsarel.BedAndBreakfast.maps.PoiMap;
import com.talsarel.BedAndBreakfast.maps.PoiMap_16;
import com.talsarel.BedAndBreakfast.model.Poi;
import com.talsarel.BedAndBreakfast.uiparts.CampingsMenuFragmentActivity;
import com.talsarel.BedAndBreakfast.uiparts.ClearableEditTextListener;
import com.talsarel.framework.maps.OfflineMap;
import com.talsarel.framework.mpwmaps.model.MapProjection;
import com.talsarel.framework.mpwmaps.ui.MpwMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.ResourceProxyImpl;

public final class AnwbList extends CampingsMenuFragmentActivity implements ClearableEditTextListener
{
    /**
     * Class.toString() prefixes the name with "class ".
     */
    protected static final String LOG_TAG = AnwbList.class.toString();

    /**
     * Static, so every instance shares the results of the last finished viewport query. It is
     * written from the background thread.
     */
    protected static ArrayList<Poi> currentPoiMarkers = null;

    protected Poi clickedPoi = null;

    private Marker currentlySelectedMarker = null;

    protected Bitmap poiBitmapCamping = null;
    protected Bitmap poiBitmapCampingSelected = null;
    private BitmapDrawable deselectedDrawable = null;
    private BitmapDrawable selectedDrawable = null;
    protected ResourceProxyImpl resourceProxy = null;

    private AsyncTask<MapProjection, Void, ArrayList<Poi>> currentAsyncTaskAddVisiblePois = null;

    // 0 = List, 1 = Map
    public int currentViewType = 0;

    private MpwMap mapMpw = null;

    private Button switchViewButton = null;

    long start;

    /**
     * Static mode flags shared by all instances. They decide whether
     * doOfflineMapResetCheckForPoiSelection acts.
     */
    public static boolean inAroundLocation = false;
    public static boolean inCity = false;
    public static boolean inRegion = false;
    public static boolean inCamping = false;
    public static boolean isPromotionsList = false;

    /**
     * android.os.CancellationSignal exists from API 16 (Jelly Bean).
     */
    private boolean isQueryCancellationSupported()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Clears both the drawn markers and the POI lookup map, so they stay in step.
     */
    private void clearMap(MpwMap map)
    {
        if (map != null)
        {
            map.clear();
        }
        if (mapPois != null)
        {
            mapPois.clear();
        }
    }

    /**
     * Cancelling is done only where the query itself accepts a CancellationSignal. cancel(true)
     * also interrupts the worker thread.
     */
    private void cancelLongTasks()
    {
        if (isQueryCancellationSupported())
        {
            if (currentAsyncTaskAddVisiblePois != null)
            {
                if (currentAsyncTaskAddVisiblePois.getStatus() != AsyncTask.Status.FINISHED)
                {
                    currentAsyncTaskAddVisiblePois.cancel(true);
                }
            }
        }
    }

    public final AsyncTask<MapProjection, Void, ArrayList<Poi>> addVisiblePois(final MpwMap map,
        double neLat, double neLon, double swLat, double swLon)
    {
        // Runs without a CancellationSignal, so a running query can't be aborted early.
        return addVisiblePois(map, neLat, neLon, swLat, swLon, null);
    }

    public final AsyncTask<MapProjection, Void, ArrayList<Poi>> addVisiblePois(final MpwMap map,
        double neLat, double neLon, double swLat, double swLon, final CancellationSignal signal)
    {
        return new AsyncTask<MapProjection, Void, ArrayList<Poi>>()
        {
            @Override
            protected ArrayList<Poi> doInBackground(MapProjection... mapInput)
            {
                try
                {
                    MapProjection mapProjectionInput = mapInput[0];
                    if (isQueryCancellationSupported())
                    {
                        // On API 16 and up the query takes the CancellationSignal so
                        // cancelLongTasks can abort it. Note the projection's southwest values are
                        // passed before northeast here.
                        currentPoiMarkers = PoiMap_16.getDataForProjection(map, AnwbList.this,
                            AnwbList.getPoiDb(AnwbList.this), mapProjectionInput.southwestLatitude,
                            mapProjectionInput.southwestLongitude, mapProjectionInput.northeastLatitude,
                            mapProjectionInput.northeastLongitude, signal, null, isPromotionsList);
                    }
                    else
                    {
                        currentPoiMarkers = PoiMap.getDataForProjection(map, AnwbList.this,
                            AnwbList.getPoiDb(AnwbList.this), mapProjectionInput.southwestLatitude,
                            mapProjectionInput.southwestLongitude, mapProjectionInput.northeastLatitude, mapProjectionInput.northeastLongitude, null, isPromotionsList);
                    }
                     
                    return currentPoiMarkers;
                }
                catch (Exception e)
                {
                    // Any failure turns into a null result, which onPostExecute reports as zero
                    // results.
                    Log.e(        
                        LOG_TAG, "#### EXCEPTION addVisiblePois: " + e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(ArrayList<Poi> poiMarkers)
            {
                // In list view the list is shown whether or not the query returned anything.
                if (currentViewType == 0)
                {
                    showListView();
                }

                if (poiMarkers != null && poiMarkers.size() > 0)
                {
                    // The old markers are cleared only when there are new results. With an empty
                    // or failed query the previous markers stay on the map.
                    map.clear();

                    // 1 = online map, 2 = offline map
                    if (MpwMap.currentConnectionState == 1)
                    {
                         
                        int counter = 0;
                        int totalCounterAfterFilterAndClustering = 0;
                        LatLngBounds bounds = map.mapOnline.getProjection().getVisibleRegion().latLngBounds;
                        for (Poi poi : poiMarkers)
                        {
                            // A coordinate of exactly 0,0 is treated as "no location" and skipped
                            // in every loop in this class.
                            if (poi.lat != 0 || poi.lon != 0)
                            {
                                if (bounds.contains(new LatLng(poi.lat, poi.lon)))
                                { 
                                    totalCounterAfterFilterAndClustering++;
                                    // Only the first 150 in-bounds POIs get markers, but every
                                    // in-bounds POI is still counted for the result total.
                                    if (counter < 150)
                                    {
                                        if (clickedPoi != null && clickedPoi.id == poi.id)
                                        {
                                            Marker newMarker = createSelectedPoiMarkerOnline(map.mapOnline, poi);
                                            currentlySelectedMarker = newMarker;
                                            clickedPoi = poi;
                                        }
                                        else
                                        {
                                            createDeselectedMarkerFromPoiOnline(map.mapOnline, poi, bounds);
                                        }
                                        counter++;
                                    }
                                }
                            }
                        }

                        showNumberOfResults(totalCounterAfterFilterAndClustering);
                    }
                    else if (MpwMap.currentConnectionState == 2)
                    {
                        if (map.mapOffline == null)
                        {
                            // The offline view is created lazily on first use.
                            map.initOffline();
                        }

                        int counter = 0;
                        int totalCounterAfterFilterAndClustering = 0;
                        for (Poi poi : poiMarkers)
                        {
                             
                            if (poi.lat != 0 || poi.lon != 0)
                            {
                                // The first check of each pass passes isFirst as true (counter is
                                // still 0), so the offline map can treat it as the start of a new
                                // bounds check.
                                if (inInOfflineMapVisibleBounds(map, poi.lat, poi.lon, counter == 0))
                                {  
                                    totalCounterAfterFilterAndClustering++;
                                    if (counter < 150)
                                    {
                                        if (clickedPoi != null && clickedPoi.id == poi.id)
                                        {
                                            createSelectedPoiMarkerOffline(map, poi, 2);
                                            clickedPoi = poi;
                                        }
                                        else
                                        {
                                            createDeselectedMarkerFromPoiOffline(map, poi, 2);
                                        }
                                        counter++;
                                    }
                                }
                            }
                        }

                        if (resourceProxy == null)
                        {
                            resourceProxy = new ResourceProxyImpl(AnwbList.this);
                        }

                        // The drawables are built once and reused on later passes. They are later
                        // handed to putOverlaysOnOfflineMap.
                        if (deselectedDrawable == null)
                        {
                            deselectedDrawable = new BitmapDrawable(getResources(), poiBitmapCamping);
                        }
                        if (selectedDrawable == null)
                        {
                            selectedDrawable = new BitmapDrawable(getResources(), poiBitmapCampingSelected);
                        }
                        map.putOverlaysOnOfflineMap(selectedDrawable,
                            deselectedDrawable, resourceProxy);

                        // Offline, the result count and picker button are updated only in map
                        // view. The online branch always shows the count.
                        if (currentViewType == 1)
                        {
                            showNumberOfResults(totalCounterAfterFilterAndClustering);

                            if (!isAutoSuggestVisible())
                            {
                                map.showOfflineMapPickerButton();
                            }
                        }
                    }
                }
                else
                {
                    showNumberOfResults(0);
                }

                hideMapProgress(map);
            }
        }.execute(new MapProjection(map, neLat, neLon, swLat, swLon));
    }

    protected boolean inInOfflineMapVisibleBounds(MpwMap map, double lat, double lon, boolean isFirst)
    {
        if (map != null && map.mapOffline != null)
        {
            return map.mapOffline.isInMapVisibleBounds(lat, lon, isFirst);
        }
        else
        {
            return false;
        }
    }

    /**
     * Hides the progress indicator right away and once more 300 ms later on the UI thread. The
     * second hide also covers an indicator shown in between. An interrupt only logs and still
     * hides.
     */
    private void hideMapProgress(final MpwMap map)
    {
        if (map != null)
        {
            map.hideProgress();
        }

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(300);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (map != null)
                        {
                            map.hideProgress();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Widens too-narrow bounds so newLatLngBounds does not zoom past a usable level. Each side
     * moves out by (offset - diff/2). For example, offset 0.01 and latDiff 0.004 move each edge by
     * 0.008, giving a span of 0.02. Only one axis is widened per call, and latitude is checked
     * first.
     */
    private LatLngBounds adjustBoundsForMinZoomLevel(LatLngBounds b, double zoomN)
    {
        // hack fix voor zoomen geen of boven de max zoom level
        LatLng sw = b.southwest;
        LatLng ne = b.northeast;
        // A zoomN of 0 falls back to an offset of 0.005 degrees.
        final double defOffset = zoomN != 0d ? zoomN : .005;
        final double latDiff = Math.abs(sw.latitude - ne.latitude);
        final double lngDiff = Math.abs(sw.longitude - ne.longitude);

        if (latDiff < defOffset)
        {
            sw = new LatLng(sw.latitude - (defOffset - latDiff / 2), sw.longitude);
            ne = new LatLng(ne.latitude + (defOffset - latDiff / 2), ne.longitude);
            return new LatLngBounds(sw, ne);
        }

        if (lngDiff < defOffset)
        {
            sw = new LatLng(sw.latitude, sw.longitude - (defOffset - lngDiff / 2));
            ne = new LatLng(ne.latitude, ne.longitude + (defOffset - lngDiff / 2));
            return new LatLngBounds(sw, ne);
        }

        return b;
    }

    public void runQueryAndZoomToResultsOnMap(final MpwMap map, String query,
        final boolean zoomToPositionIfNoResults, final String searchString, final boolean doZoom)
    {
        Log.e(LOG_TAG, "START runQueryAndZoomToResultsOnMap; query: " + query + "");

        if (map != null)
        {
            // Offline markers are cleared up front. Online markers are cleared in
            // putPoisOnMapOnline instead.
            if (MpwMap.currentConnectionState == 2)
            {
                map.clear();
            }

            new AsyncTask<String, Void, ArrayList<Poi>>()
            {
                @Override
                protected ArrayList<Poi> doInBackground(String... query)
                {
                    try
                    {
                        ArrayList<Poi> searchResult = DBM.getPoisBySearchQuery(AnwbList.this,
                            AnwbList.getPoiDb(AnwbList.this), query[0]);
                        return searchResult;
                    }
                    catch (Exception e)
                    {
                    }
                    // A failed search is swallowed and returns null, which is handled like an
                    // empty result.
                    return null;
                }

                @Override
                protected void onPostExecute(ArrayList<Poi> searchResult)
                {
                    if (searchResult != null)
                    {
                        Log.e(LOG_TAG, "#### runQueryAndZoomToResultsOnMap; " + "searchResult: "
                            + searchResult.size());
                    }
                    else
                    {
                        Log.e(LOG_TAG, "#### runQueryAndZoomToResultsOnMap; " + "searchResult: " + "" + "NULLL ");
                    }

                    if (searchResult != null && searchResult.size() > 0)
                    {
                        zoomToPois(map, searchResult, doZoom);
                    }
                    else
                    {
                        Log.e(LOG_TAG, "#### showNoResultsForFilter: " + " runQueryAndZoomToResultsOnMap; ");
                        showNoResultsForFilter();
                        if (currentViewType == 1 && !isAutoSuggestVisible())
                        {
                            showTopbarSearchAndFilter();
                            findViewById(R.id.switchViewButton).setVisibility(View.VISIBLE);
                        }
                    }

                    // Falls back to zooming to the typed place name only when the search found
                    // nothing.
                    if (zoomToPositionIfNoResults && (searchResult == null || searchResult.size() == 0))
                    {
                        map.zoomToLocationName(AnwbList.this, searchString);
                    }

                    hideMapProgress(map);

                    // Restricts scrolling to the selected offline map and limits zoom to 6–13.
                    // This uses the mapMpw field, not the map argument.
                    if (mapMpw != null && MpwMap.currentConnectionState == 2
                        && mapMpw.getSelectedOfflineMap() != null)
                    {
                        mapMpw.mapOffline.setScrollableAreaLimitForMap(mapMpw.getSelectedOfflineMap());
                        mapMpw.mapOffline.setMinMaxZoomLevelsFromOfflineMapInfo(mapMpw.getSelectedOfflineMap(),
                            6, 13);
                    }
                }
            }.execute(query);
        }
    }

    public void zoomToPois(final MpwMap map, final ArrayList<Poi> poiList, final boolean doZoom)
    {
        Log.e(LOG_TAG, "START zoomToPois; " + "doZoom: " + doZoom + "");

        if (map != null)
        {
            if (poiList != null && poiList.size() > 0)
            {
                if (MpwMap.currentConnectionState == 1)
                {

                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    for (Poi poi : poiList)
                    {
                        if (poi.lat != 0 || poi.lon != 0)
                        {
                            // build() below needs at least one POI with a nonzero coordinate,
                            // since LatLngBounds.Builder throws when nothing was included.
                            builder.include(new LatLng(poi.lat, poi.lon));
                        }
                    }

                    if (doZoom)
                    {
                        // Markers are placed only after the camera settles, because
                        // putPoisOnMapOnline reads the visible region for its bounds. Both
                        // onFinish and onCancel place them, so an interrupted animation still
                        // shows the results.
                        map.mapOnline.animateCamera(CameraUpdateFactory.newLatLngBounds(
                            adjustBoundsForMinZoomLevel(builder.build(), 0.01), 50), 1500,
                            new GoogleMap.CancelableCallback()
                            {
                                @Override
                                public void onFinish()
                                {
                                    putPoisOnMapOnline(map, poiList);
                                }

                                @Override
                                public void onCancel()
                                {
                                    putPoisOnMapOnline(map, poiList);
                                }
                            });
                    }
                    else
                    {
                        putPoisOnMapOnline(map, poiList);
                    }
                }
                else if (MpwMap.currentConnectionState == 2)
                {
                    if (map.mapOffline == null)
                    {
                        map.initOffline();
                    }

                    // These start at the opposite extremes so the first valid POI sets all four.
                    // If doZoom is false they stay unset, and the box built from them is then
                    // never used for zooming.
                    double minLat = Double.MAX_VALUE;
                    double maxLat = -Double.MAX_VALUE;
                    double minLon = Double.MAX_VALUE;
                    double maxLon = -Double.MAX_VALUE;
                    if (doZoom)
                    {
                        for (Poi poi : poiList)
                        {
                            if (poi.lat != 0 || poi.lon != 0)
                            {
                                if (poi.lat < minLat)
                                {
                                    minLat = poi.lat;
                                }
                                if (poi.lat > maxLat)
                                {
                                    maxLat = poi.lat;
                                }
    
                                if (poi.lon < minLon)
                                {
                                    minLon = poi.lon;
                                }
                                if (poi.lon > maxLon)
                                {
                                    maxLon = poi.lon;
                                }
                            }
                        }
                    }

                    int counter = 0;
                    for (Poi poi : poiList)
                    {
                        // The check runs before adding a marker, so up to 101 offline markers are
                        // drawn.
                        if (counter > 100)
                        {
                            break;
                        }
                        
                        if (poi.lat != 0 || poi.lon != 0)
                        {
                            if (clickedPoi != null && clickedPoi.id == poi.id)
                            {
                                createSelectedPoiMarkerOffline(map, poi, 2);
                            }
                            else
                            {
                                createDeselectedMarkerFromPoiOffline(map, poi, 2);
                            }
                            counter++;
                        }
                    }

                    BoundingBoxE6 boundingBox = new BoundingBoxE6(minLat, minLon, maxLat, maxLon);

                    if (doZoom && map.mapOffline != null)
                    {
                        map.mapOffline.zoomToBoundingBox(boundingBox);

                        int zoomLevel = map.mapOffline.getZoomLevel();

                        // Offline zoom is capped at 13 and then at the selected map file's
                        // MaxZoomLevel, whichever is lower.
                        if (zoomLevel > 13)
                        {
                            zoomLevel = 13;
                        }

                        OfflineMap selectedOfflineMap = map.getSelectedOfflineMap();
                        if (selectedOfflineMap != null)
                        {
                            if (zoomLevel > selectedOfflineMap.MaxZoomLevel)
                            {
                                zoomLevel = selectedOfflineMap.MaxZoomLevel;
                                Log.e(LOG_TAG, "&&&& OVERRIDED ZOOMLEVEL from mapfile: " + zoomLevel + "");
                            }
                        }

                        Log.e(LOG_TAG, "&&&& SET ZOOMLEVEL " + "zoomLevel: " + zoomLevel + "");

                        map.mapOffline.setZoom(zoomLevel);
                    }

                    if (resourceProxy == null)
                    {
                        resourceProxy = new ResourceProxyImpl(this);
                    }

                    map.putOverlaysOnOfflineMap(selectedDrawable, deselectedDrawable, resourceProxy);

                    if (doZoom && map != null && map.mapOffline != null)
                    {
                        map.showOfflineMap(boundingBox);
                    }

                    if (map.mapOffline != null)
                    {
                        map.mapOffline.invalidate();
                        if (doZoom)
                        {
                            int zoomLevel = map.mapOffline.getZoomLevel();
                            // After zooming to fit, the current level becomes the minimum, so the
                            // user cannot zoom out past the fitted view.
                            map.mapOffline.setMinZoom(zoomLevel);
                        }
                    }

                    showTopbarSearchAndFilter();
                }

                if (currentViewType == 1)
                {
                    // This count is the full result list, including POIs without coordinates and
                    // those past the marker cap.
                    showNumberOfResults(poiList.size());
                }
            }
            else
            {
                if (currentViewType == 1)
                {
                    showNumberOfResults(0);
                }
            }
        }
    }

    /**
     * Resets the picked offline map when none of the POIs lies in any of its countries. This runs
     * only in around-location, camping, city or region mode. Comparison is case-insensitive.
     */
    private void doOfflineMapResetCheckForPoiSelection(MpwMap map, ArrayList<Poi> poiList)
    {
        boolean countryCodeOk = false;

        if (map != null && poiList != null)
        {
            Log.e(LOG_TAG,
                    "#### START doOfflineMapResetCheckForPoiSelection: " + map.getSelectedOfflineMap() + ", mapMpw2.getSelectedOfflineMap(): " + map.getSelectedOfflineMap());
            if ((AnwbList.inAroundLocation || AnwbList.inCamping || AnwbList.inCity || AnwbList.inRegion)
                    && map.getSelectedOfflineMap() != null)
            {
                Log.e(LOG_TAG, "#### mapMpw2.getSelectedOfflineMap().CountryCodes: " + map.getSelectedOfflineMap().CountryCodes);
                // CountryCodes may be a comma-separated list. Without a comma the whole string is
                // compared as one code.
                if (map.getSelectedOfflineMap().CountryCodes.contains(","))
                {
                    String[] mapCountryCodes = map.getSelectedOfflineMap().CountryCodes.split(",");
                    for (String mapCountryCode : mapCountryCodes)
                    {
                        for (Poi poi : poiList)
                        {
                            if (poi.countryCode.toLowerCase(Locale.getDefault()).equals(
                                mapCountryCode.toLowerCase(Locale.getDefault())))
                            {
                                countryCodeOk = true;
                                // Stops at the first matching POI. The outer loop then stops on
                                // the flag.
                                break;
                            }
                        }

                        if (countryCodeOk)
                        {
                            break;
                        }
                    }
                    Log.e(LOG_TAG, "#### countryCodeOk 1: " + countryCodeOk);
                }
                else
                { 
                    for (Poi poi : poiList)
                    {
                        String mapCountryCode = map.getSelectedOfflineMap().CountryCodes.toLowerCase(Locale.getDefault());
                        if (poi.countryCode.toLowerCase(Locale.getDefault()).equals(mapCountryCode))
                        {
                            countryCodeOk = true;
                        }
                    }
                    Log.e(LOG_TAG, "#### countryCodeOk 2: " + countryCodeOk);
                }

                if (!countryCodeOk)
                {
                    map.resetPickedOfflineMap();
                }
            }
        }
    }

    /**
     * Replaces all online markers with up to 150 from poiList. POIs at 0,0 don't count toward the
     * cap. The map's visible bounds are read once, before any marker is added.
     */
    private void putPoisOnMapOnline(MpwMap map, ArrayList<Poi> poiList)
    {
        map.clear();

        int counter = 0;
        LatLngBounds bounds = map.mapOnline.getProjection().getVisibleRegion().latLngBounds;
        for (Poi poi : poiList)
        {
            if (counter == 150)
            {
                break;
            }

            if (poi.lat != 0 || poi.lon != 0)
            {
                if (clickedPoi != null && clickedPoi.id == poi.id)
                {
                    // The selected marker is remembered so it can be found again later.
                    currentlySelectedMarker = createSelectedPoiMarkerOnline(map.mapOnline, poi);
                }
                else
                {
                    createDeselectedMarkerFromPoiOnline(map.mapOnline, poi, bounds);
                }
                counter++;
            }
        }
    }

    private HashMap<String, Poi> mapPois = new HashMap<String, Poi>();
}
