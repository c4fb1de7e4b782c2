/*
 * Serializable coordinate pair with an optional bearing and address text, ordered by latitude and
 * then longitude.
 */
package com.talsarel.framework.maps.model;

import java.io.Serializable;

public class MPWLocation implements Comparable<MPWLocation>, Serializable {

	private static final long serialVersionUID = 1756252881995026538L;
	public double lat;
	public double lon;
	public float bearing;
	public String label;
	public String street;
	public String city;
	public String country;

	public MPWLocation(double lat, double lng) {
		this.lat = lat;
		this.lon = lng;
	}

	public MPWLocation(double lat, double lng, String resultString) {
		this.lat = lat;
		this.lon = lng;
		this.label = resultString;
	}

	/**
	 * Only lat and lon are compared, and label and address fields are ignored. For example, (1,5)
	 * sorts before (2,0) because latitude is checked first. (1,5) against (1,3) falls through to
	 * longitude and returns a positive value. The opening == shortcut returns 0 when both
	 * coordinates match, including +0.0 against -0.0.
	 */
	@Override
	public int compareTo(MPWLocation another) {
		if (lat == another.lat && lon == another.lon) return 0;
		int c = Double.compare(lat, another.lat);
		if (c != 0) return c;
		return Double.compare(lon, another.lon);
	}

	@Override
	public String toString() {
		return "MPWLocation [lat=" + lat + ", lon=" + lon + ", bearing="
				+ bearing + ", label=" + label + ", street=" + street
				+ ", city=" + city + ", country=" + country + "]";
	}

}
