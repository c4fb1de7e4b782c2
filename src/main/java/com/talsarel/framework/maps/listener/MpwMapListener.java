/*
 * Abstract callback pair through which a map reports status changes and exposes its current
 * status.
 */
package com.talsarel.framework.maps.listener;

import com.talsarel.framework.maps.listener.model.MpwMapStatus;

public abstract class MpwMapListener {

	public abstract void onStatusChanged(MpwMapStatus status);

	public abstract MpwMapStatus getMapStatus();

}
