/*
 * Plain data holder for a product shown as a bubble on the map, with its position, texts, image
 * and purchase fields; toString delegates to MpwUtils.objectToString.
 */
package com.talsarel.BedAndBreakfast.maps.model;

import com.talsarel.framework.utils.MpwUtils;

public class Bubble {

	public int ProductId;
	public String ProductName;
	public String ProductImage;
	public double Lat;
	public double Lon;
	public String Description;
	public boolean IsAlwaysAvailable;
	public boolean IsVisibleOnMap;

	public boolean isVirtual;
	public String IAPID;

	@Override
	public String toString() {
		return MpwUtils.objectToString(this);
	}  
}
