/*
 * Holds the name of another app.
 */
package com.talsarel.BedAndBreakfast.model;

public class OtherApp {
	
	public String Name;
	
}
