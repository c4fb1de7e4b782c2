package com.talsarel.pims;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One logged event. Serializable, because EventLogger saves its queue with ObjectOutputStream.
 */
public class LogEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private long timestamp; // epoch ms
	private double latitude;
	private double longitude;
	private int itemID;
	private HashMap<String, String> parameters;

	public LogEvent() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setItemID(int itemID) {
		this.itemID = itemID;
	}

	/**
	 * The map is copied; null means no parameters.
	 */
	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters == null ? null : new HashMap<String, String>(parameters);
	}

	/**
	 * {n: name, t: timestamp (epoch ms), la: latitude, lo: longitude, i: item id, p: {parameters}};
	 * p is left out when there are no parameters.
	 */
	public JSONObject jsonMe() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("n", name);
		json.put("t", timestamp);
		json.put("la", latitude);
		json.put("lo", longitude);
		json.put("i", itemID);
		if (parameters != null) {
			json.put("p", new JSONObject(parameters));
		}
		return json;
	}
}
