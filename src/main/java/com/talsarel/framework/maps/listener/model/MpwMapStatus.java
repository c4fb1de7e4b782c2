/*
 * Mutable holder for a map status stored as a plain int that starts at 0.
 */
package com.talsarel.framework.maps.listener.model;

public class MpwMapStatus {
	
	public int mapStatus = 0;
	
}
