/*
 * Single-method callback used by the download task and the selection box to report events, with a
 * source object whose type depends on the caller.
 */
package com.talsarel.framework.misc;

public interface MpwEventListener
{
	public void onEvent(Object source);
}
