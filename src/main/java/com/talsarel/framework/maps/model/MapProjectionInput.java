/*
 * Immutable bundle of a target map view, the northeast and southwest corners of an area, and a
 * product id, all fixed at construction.
 */
package com.talsarel.framework.maps.model;

import com.talsarel.framework.maps.ui.MpwMapGv2Osm;

public class MapProjectionInput {
	
	public final MpwMapGv2Osm mapMpw;
	public final double northeastLatitude;
	public final double northeastLongitude;
	public final double southwestLatitude;
	public final double southwestLongitude;
	public final String singleProductId;
	
	/**
	 * Arguments run NE lat, NE lon, SW lat, SW lon, matching the field order. Nothing checks that
	 * the corners are given the right way round.
	 */
	public MapProjectionInput(MpwMapGv2Osm mapMpw, double northeastLatitude, double northeastLongitude,
			double southwestLatitude, double southwestLongitude, String singleProductId) {
		this.mapMpw = mapMpw;
		this.northeastLatitude = northeastLatitude;
		this.northeastLongitude = northeastLongitude;
		this.southwestLatitude = southwestLatitude;
		this.southwestLongitude = southwestLongitude;
		this.singleProductId = singleProductId;
	}
	
}
