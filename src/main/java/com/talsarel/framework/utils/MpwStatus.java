package com.talsarel.framework.utils;

//!<
/** Status response codes that can be produced by various API calls
 * 
 */
//!>
public class MpwStatus {
	//!<
	/** Status response code used for "Everything is OK".
	 */
	public static final int STATUS_OK = 10;
	
	//!<
	/** Status response code used for "Error".
	 */
	public static final int STATUS_ERROR = 11;
}
