/*
 * Serializable rectangle given by its northeast and southwest corners, built from a region around
 * its center.
 */
package com.talsarel.framework.maps.model;

import java.io.Serializable;

public class MPWBounds implements Serializable {
	
	private static final long serialVersionUID = 4728136124365216159L;
	public double neLat, neLon, swLat, swLon;

	/**
	 * Each delta is treated as a half-extent. For example, center 10,20 with span 1,2 gives NE
	 * 11,22 and SW 9,18. The region, its center and its span must be non-null.
	 */
	public MPWBounds(MKCoordinateRegion r) {
		neLat = r.center.lat + r.span.deltaLatitude;
		neLon = r.center.lon + r.span.deltaLongitude;
		swLat = r.center.lat - r.span.deltaLatitude;
		swLon = r.center.lon - r.span.deltaLongitude;
	}

	@Override
	public String toString() {
		return "MPWBounds [neLat=" + neLat + ", neLon=" + neLon + ", swLat=" + swLat
				+ ", swLon=" + swLon + "]";
	}

}
