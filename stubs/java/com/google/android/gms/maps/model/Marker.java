/*
 * Stand-in for Google Maps Android API v2 (play-services-maps): Marker, made by the stand-in
 * GoogleMap.addMarker and kept in the map's marker list until removed or cleared.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final String id;
	private final MarkerOptions options;
	private final List<Marker> mapMarkers;

	public Marker(String id, MarkerOptions options, List<Marker> mapMarkers) {
		this.id = id;
		this.options = options;
		this.mapMarkers = mapMarkers;
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return options.position;
	}

	public void remove() {
		mapMarkers.remove(this);
	}

}
