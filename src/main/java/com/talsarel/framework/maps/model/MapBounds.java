/*
 * Holder for the visible LatLngBounds that the map fragment fills from its projection.
 */
package com.talsarel.framework.maps.model;

import com.google.android.gms.maps.model.LatLngBounds;

public class MapBounds {
	
	public LatLngBounds onlineBounds;

}
