package com.talsarel.host;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Robolectric gap: the blocking Geocoder.getFromLocationName(String, int) that the app calls is not
 * shadowed (ShadowGeocoder only answers the listener forms), so under Robolectric it finds nothing.
 * This shadow answers it from the places a test names with place(). Use it with
 * {@code @Config(shadows = HostGeocoder.class)}.
 */
@Implements(Geocoder.class)
public class HostGeocoder {

    private static final Map<String, Address> PLACES = new HashMap<String, Address>();

    /** Makes {@code name} (any case) geocode to latitude, longitude. */
    public static void place(String name, double latitude, double longitude) {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        PLACES.put(name.toLowerCase(Locale.ROOT), address);
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> result = new ArrayList<Address>();
        Address address = PLACES.get(locationName.toLowerCase(Locale.ROOT));
        if (address != null && maxResults > 0) {
            result.add(address);
        }
        return result;
    }

    @Resetter
    public static void reset() {
        PLACES.clear();
    }
}
