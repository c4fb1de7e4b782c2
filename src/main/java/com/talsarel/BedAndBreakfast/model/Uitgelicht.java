/*
 * Plain data record with public fields for a place's identity, address, coordinates, contact
 * details and image URL, plus its loaded Drawable and linked Poi; toString delegates to
 * MpwUtils.objectToString for a readable dump.
 */
package com.talsarel.BedAndBreakfast.model;

import android.graphics.drawable.Drawable;

import com.talsarel.framework.utils.MpwUtils;

import java.util.Date;

public class Uitgelicht {
	
	public long globalPoiId;
	public int id;
	public String name;
	public int clientId;
	public String address;
	public String zipCode;
	public String city;
	public String country;
	public double lon;
	public double lat;
	public String description;
	public Date dateAdded;
	public String tags;
	public String phone;
	public String webSite;
	public String email;
	public int applicationId;
	public String imageUrl;
	public Drawable drawable;
	public Poi poi;
	
	@Override
	public String toString(){
    	return MpwUtils.objectToString(this);
    }

}
