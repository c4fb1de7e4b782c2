/*
 * List item base with coordinates; distance starts at Double.MAX_VALUE.
 */
package com.talsarel.framework.list.model;

public abstract class MpwListItem implements ListItem {
	public double lat = 0;
	public double lon = 0;
	public double distanceFromCurrentPosition = Double.MAX_VALUE;
}
