/*
 * Serializable copy of a location's fields. It can be built from an Android Location, a map
 * CameraPosition or raw coordinates, and turned back into a Location.
 */
package com.talsarel.framework.maps.model;

import android.location.Location;

import com.google.android.gms.maps.model.CameraPosition;
import com.talsarel.framework.utils.MpwUtils;

import java.io.Serializable;

public class SerializableLocation implements Serializable {
	
	private static final long serialVersionUID = 6623117063033733254L;
	public double latitude;
	public double longitude;
	public double altitude;
	public float bearing;
	public float accuracy;
	public String provider;
	public float speed;
	public long time;
	public double distanceToCurrent;

	public SerializableLocation(double lat, double lon) {
		this.latitude = lat;
		this.longitude = lon;		
	}

	/**
	 * A null Location leaves every field at its default: zero numbers and a null provider.
	 */
	public SerializableLocation(Location l) {
		if (l != null) {
			this.accuracy = l.getAccuracy();
			this.altitude = l.getAltitude();
			this.bearing = l.getBearing();
			this.latitude = l.getLatitude();
			this.longitude = l.getLongitude();
			this.provider = l.getProvider();
			this.speed = l.getSpeed();
			this.time = l.getTime();
		}
	}

	/**
	 * Only the bearing and the target coordinates are copied, so tilt and zoom are dropped. A null
	 * position or target leaves all fields at zero.
	 */
	public SerializableLocation(CameraPosition l) {
		if (l != null && l.target != null) {
			this.bearing = l.bearing;
			this.latitude = l.target.latitude;
			this.longitude = l.target.longitude;
		}
	}

	/**
	 * Builds a new Location from the stored fields, but distanceToCurrent is not carried over. The
	 * provider is null when this object came from coordinates or a camera position.
	 */
	public Location getLocation() {
		Location result = new Location(provider);
		result.setAccuracy(accuracy);
		result.setAltitude(altitude);
		result.setBearing(bearing);
		result.setLatitude(latitude);
		result.setLongitude(longitude);
		result.setSpeed(speed);
		result.setTime(time);
		return result;
	}
	
	@Override
	public String toString() {
		return MpwUtils.objectToString(this);
	}

}
