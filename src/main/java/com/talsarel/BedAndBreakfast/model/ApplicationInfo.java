/*
 * Plain data holder for an app entry with a title, an image URL, a store URL and a launch URL.
 */
package com.talsarel.BedAndBreakfast.model;

import com.talsarel.framework.utils.MpwUtils;

public class ApplicationInfo {

	public String title;
	public String imageUrl;
	public String storeUrl;
	public String launchUrl;
	
	
	@Override
	public String toString() {
		return MpwUtils.objectToString(this);
	}   
}
