package com.talsarel.framework.maps.osm.model;

import org.osmdroid.views.overlay.OverlayItem;

/**
 * Callback for ExtendedItemizedIconOverlay; receives the tapped item after any marker swap.
 */
public interface OnMarkerClickListener {
    /**
     * Called when a marker is clicked / taped.
     *
     * @param item marker on which the user has clicked / taped
     */
    public void onMarkerClicked(final OverlayItem item);
}
