package com.talsarel.host;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Host part: Robolectric's own shadow refuses the GpsStatus listener calls on API levels above 30,
 * while the platform refuses them only to apps that target SDK 31 or higher. This app targets 22,
 * so its GpsStatus listeners are kept and removed as the platform does for it.
 */
@Implements(LocationManager.class)
public class HostLocationManager extends ShadowLocationManager {
    private final Set<GpsStatus.Listener> gpsStatusListeners = new LinkedHashSet<GpsStatus.Listener>();

    @Implementation
    protected synchronized boolean addGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.add(listener);
        return true;
    }

    @Implementation
    protected synchronized void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.remove(listener);
    }

    @Override
    public synchronized List<GpsStatus.Listener> getGpsStatusListeners() {
        return new ArrayList<GpsStatus.Listener>(gpsStatusListeners);
    }
}
