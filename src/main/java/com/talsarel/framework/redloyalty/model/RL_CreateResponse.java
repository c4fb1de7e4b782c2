package com.talsarel.framework.redloyalty.model;

//!<
/** Result Datastructure for create Order
@ingroup HTTP
*/
//!>
public class RL_CreateResponse {
	/// All errors encountered in the request
	public String[] errors;
	/// The key of the created order
	public String order_key;
	/// The ID of the created order
	public String order_id;
	/// The Frame-URL where the order should be displayed
	public String frame_url;
	
	/**
	 * Text for logging; lists errors, order_key, order_id and frame_url.
	 */
	@Override
	public String toString() {
		return "RL_CreateResponse [errors=" + errors + ", order_key=" + order_key + ", order_id="
				+ order_id + ", frame_url=" + frame_url + "]";
	}

}
