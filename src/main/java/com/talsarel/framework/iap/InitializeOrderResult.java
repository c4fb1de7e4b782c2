/*
 * Reply of InitializeOrder parsed into public fields. OrderNr, OrderPurchaseUrl and StatusCode
 * must all be present, or fromJson throws JSONException.
 */
package com.talsarel.framework.iap;

import org.json.JSONException;
import org.json.JSONObject;

public class InitializeOrderResult {
	public String OrderNr;
	public String OrderPurchaseUrl;
	public int StatusCode;
	
	public static InitializeOrderResult fromJson(JSONObject json) throws JSONException {
		InitializeOrderResult result = new InitializeOrderResult();
		
		result.OrderNr = json.getString("OrderNr");
		result.OrderPurchaseUrl = json.getString("OrderPurchaseUrl");
		result.StatusCode = json.getInt("StatusCode");
		
		return result;
	}
}
