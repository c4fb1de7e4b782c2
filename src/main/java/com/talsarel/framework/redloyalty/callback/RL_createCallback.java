/*
 * Single-method callback that hands an RL_CreateResponse to its implementer.
 */
package com.talsarel.framework.redloyalty.callback;

import com.talsarel.framework.redloyalty.model.RL_CreateResponse;

public interface RL_createCallback {
	public void onCallback(RL_CreateResponse createResponse);
}
