/*
 * Callback receiving a click's source view name, an int code and an untyped payload.
 */
package com.talsarel.framework.maps.model;

public interface OnClickEvent {

	public void clicked(String view, int code, Object data);
	
}
