/*
 * Holds an MpwMap together with the latitude and longitude of its northeast and southwest corners
 * in public final fields, which only the constructor sets.
 */
package com.talsarel.framework.mpwmaps.model;

import com.talsarel.framework.mpwmaps.ui.MpwMap;

public class MapProjection {

	public final MpwMap mapMpw;
	
	public final double northeastLatitude;
	
	public final double northeastLongitude;
	
	public final double southwestLatitude;
	
	public final double southwestLongitude;
	
	/**
	 * Values are stored exactly as given, with no check of range or of which corner lies north or
	 * east.
	 */
	public MapProjection(MpwMap map, double northeastLatitude, double northeastLongitude, double southwestLatitude, double southwestLongitude) {
		super();
		mapMpw = map;
		this.northeastLatitude = northeastLatitude;
		this.northeastLongitude = northeastLongitude;
		this.southwestLatitude = southwestLatitude;
		this.southwestLongitude = southwestLongitude;
	}

	
}
