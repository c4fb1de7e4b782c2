/*
 * Callback contract that delivers a Poi result to an implementer, tagged with an integer callback
 * id.
 */
package com.talsarel.BedAndBreakfast.model;

public interface RemoteCallbackClass {
	abstract void handleCallback(int callbackId, Poi resultPoi);
}
