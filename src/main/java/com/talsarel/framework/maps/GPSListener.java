package com.talsarel.framework.maps;

import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.Iterator;

/**
 * Requests location updates from GPS, or from network when GPS is off. Broadcasts whether a fix is
 * held after every GPS status event.
 */
public class GPSListener implements GpsStatus.Listener {
	private final Context context;
    private LocationManager mLocManager = null;
    private LocationListener mlocListener;
    private Location mLastLocation ;
    private static final String LOG_TAG = GPSListener.class.toString();
    private boolean gps_enabled, network_enabled;

    //filters small change GPS location found
    private static final int GPS_MIN_REFRESH_DISTANCE_DIFFERENCE_METERS = 100 ;

    //used to measure deltaT
    private long mLastLocationMillis;

    private static final int GPS_MIN_REFRESH_TIME_MILLIS = 30000;
    protected static final float GPS_UPDATE_DISTANCE_INTERVAL = 0f;
   	// meter
    protected static final long GPS_UPDATE_TIME_INTERVAL = 3000;
    // millisecond

    //broadcaster of GPS on off status change
    public static final String GPS_FIX_UPDATE_LOCATION = "GPS_FIX_UPDATE_LOCATION" ;

    //keep listening until it finds GPS
    private boolean isGPSFix = false;

    public static final String LOCATION_UPDATE = "LOCATION_UPDATE";

    public GPSListener(Context context) {
    	this.context = context;
        mLocManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        mlocListener = new ApplicationLocationListener();
        // If a provider check throws, both flags stay false and no updates are requested.
        try{
        	gps_enabled=mLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        	network_enabled=mLocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }catch(Exception ex){}
        // Updates arrive at most every 30 s and only after 100 m of movement. They are delivered on
        // the main thread, so the listener may be created on any thread.
        if(gps_enabled)
            mLocManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, GPS_MIN_REFRESH_TIME_MILLIS, GPS_MIN_REFRESH_DISTANCE_DIFFERENCE_METERS, mlocListener, Looper.getMainLooper());
        else if(network_enabled)
            mLocManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, GPS_MIN_REFRESH_TIME_MILLIS, GPS_MIN_REFRESH_DISTANCE_DIFFERENCE_METERS, mlocListener, Looper.getMainLooper());

        // Start time for the 6 s freshness check in onGpsStatusChanged.
        mLastLocationMillis = SystemClock.elapsedRealtime();
    }

    /**
     * Stops updates and clears the fix flag, so hasGpsFix reports false until a later status event
     * sets it.
     */
    public void removeUpdates () {
    	mLocManager.removeUpdates(mlocListener);
    	isGPSFix = false;
    }


    public void onGpsStatusChanged(int event) {

        switch (event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                //A first fix has been obtained
                isGPSFix = true;
                break;

            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                // Satellite events are evaluated only once a location is known. Until then the
                // previous flag is broadcast unchanged.
                if( mLastLocation != null ) {

                    // A location under 6 s old counts as a fix. elapsedRealtime is not affected by
                    // wall-clock changes.
                    if (SystemClock.elapsedRealtime() - mLastLocationMillis < 6000) {
                        isGPSFix = true;
                        Log.e(LOG_TAG, "****** GPS_EVENT_SATELLITE_STATUS\t" + "GPS UPDATE INTERVAL \t" + ", isGPSFix: " + isGPSFix );
                    }else{
                        //time interval is bigger
                        isGPSFix = false;
                    }

                    GpsStatus status = mLocManager.getGpsStatus(null);
                    Iterable<GpsSatellite> satList = status.getSatellites();
                    Iterator<GpsSatellite> iterator = satList.iterator();
                    int count = 0;

                    while (iterator.hasNext()) {
                        iterator.next();
                        count++;
                    }
                    // Three or more listed satellites also count as a fix, even when the location
                    // is stale. Satellites are counted whether or not they are used in the fix.
                    if (count > 2) {
                        //If over 2.
                        isGPSFix = true;
                    }


                }//end of: if( mLastLocation != null ) {

                break;
        }//end: switch (event) {

        // Broadcast the GPS on off status
        Intent intent = new Intent(GPS_FIX_UPDATE_LOCATION);
        // Sent for every event, including event types not handled above.
        intent.putExtra(LOCATION_UPDATE , isGPSFix);
        context.sendBroadcast(intent);


    }//end of: public void onGpsStatusChanged(int ) {

    public boolean hasGpsFix() {
        return isGPSFix;
    }

    /**
     * The last location delivered to this listener, or null before the first update.
     */
    public Location getLastLocation() {
        return mLastLocation;
    }

    /**
     * Keeps the last location and its arrival time for the 6 s fix check.
     */
    private class ApplicationLocationListener implements LocationListener {
        public void onLocationChanged(Location location) {
            mLastLocation = location;
            mLastLocationMillis = SystemClock.elapsedRealtime();
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    }
}
