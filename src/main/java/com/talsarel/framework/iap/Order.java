/*
 * Order details that toJson turns into the request body for IAPWebService.InitializeOrder, with
 * one key per field under the same name.
 */
package com.talsarel.framework.iap;

import org.json.JSONException;
import org.json.JSONObject;

public class Order {
	public String UserId;
	public String DeviceId;
	public String Email;
	public int ProductId;
	public double Price;
	public String Currency;
	public String Language;
	public String CustomerName;
	public String Address;
	public String ZipCode;
	public String City;
	public String Country;
	public String Telephone;
	
	public JSONObject toJson() throws JSONException {
		JSONObject result = new JSONObject();
		
		// org.json removes a key that is put with null, so unset string fields are left out of the
		// JSON; a NaN or infinite Price makes put throw JSONException.
		result.put("UserId", UserId);
		result.put("DeviceId", DeviceId);
		result.put("ProductId", ProductId);
		result.put("Price", Price);
		result.put("Currency", Currency);
		result.put("Language", Language);
		result.put("CustomerName", CustomerName);
		result.put("Email", Email);
		result.put("Address", Address);
		result.put("ZipCode", ZipCode);
		result.put("City", City);
		result.put("Country", Country);
		result.put("Telephone", Telephone);
		
		return result;
	}
}
