/*
 * Static client for the in-app purchase web service. Each call builds a JSON body, posts it
 * through MpwServerUtils to the service base URL plus an endpoint name, and maps the reply.
 * GetInAppProducts turns the reply into a ProductList, InitializeOrder sends an Order and returns
 * the parsed reply, and CheckStatusForOrder maps a numeric result code to an enum. The trial calls
 * send only the Android ID and discard the reply. Errors propagate to the caller, except in
 * CheckStatusForOrder.
 */
package com.talsarel.framework.iap;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.util.Log;

import com.talsarel.framework.account.User;
import com.talsarel.framework.db.MpwDatabaseHelper;
import com.talsarel.framework.utils.MpwServerUtils;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class IAPWebService {
	public static ProductList GetInAppProducts(Context context) throws Exception {
		ProductList result = new ProductList();
		
		// The user row with id 1 supplies the email, and only while that user is logged in;
		// otherwise an empty email is sent.
		SQLiteDatabase db = MpwDatabaseHelper.getInstance(context);
		User u = User.fromDatabase(1, db);
		String email = "";
		if (u != null && u.LoggedIn)
			email = u.Email;
		
		String androidid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
		
		JSONObject params = new JSONObject();
		params.put("deviceId", "DUMMY_DEVICE_ID");
		params.put("email", email);
		params.put("androidId", androidid);
		
		Log.e("IAPService", "URL: " + MpwServerUtils.getServiceUrl(context) + "GetInAppProducts");
		JSONObject jsonResponse = MpwServerUtils.executeHttpPost(MpwServerUtils.getServiceUrl(context) + "GetInAppProducts", params);
		// A reply without a Products array throws JSONException. Products keep the server's order
		// and are returned without being written to the local table; ProductList.merge does that.
		JSONArray jsonProducts = jsonResponse.getJSONArray("Products");
		for (int i = 0; i < jsonProducts.length(); i++) {
			JSONObject jsonProduct = jsonProducts.getJSONObject(i);
			
			Product product = Product.fromJson(jsonProduct);
			result.add(product);
		}
		
		return result;
	}
	
	public static InitializeOrderResult InitializeOrder(Context context, Order order) throws Exception {
		JSONObject params = order.toJson();
		JSONObject jsonResponse = MpwServerUtils.executeHttpPost(MpwServerUtils.getServiceUrl(context) + "InitializeOrder", params);
		
		InitializeOrderResult result = InitializeOrderResult.fromJson(jsonResponse);
		
		return result;
	}
	
	public static enum CheckOrderStatusEnum {
		Ok, Pending, Error, OtherError
	}
	
	/**
	 * Never throws: network or parsing failures are printed and reported as OtherError, the same
	 * value an unknown code gets.
	 */
	public static CheckOrderStatusEnum CheckStatusForOrder(Context context, String orderId) {
		CheckOrderStatusEnum result;
		
		try {
			String androidid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
			
			JSONObject params = new JSONObject();
			params.put("androidId", androidid);
			params.put("orderId", orderId);
			
			JSONObject jsonResponse = MpwServerUtils.executeHttpPost(MpwServerUtils.getServiceUrl(context) + "CheckStatusForOrder", params);
			
			int statuscode = jsonResponse.getInt("ResultCode");
			// Code 0 maps to Ok, 1 to Pending and 2 to Error; any other number, for example 3,
			// becomes OtherError.
			switch (statuscode) {
			case 0:
				result = CheckOrderStatusEnum.Ok;
				break;
			case 1:
				result = CheckOrderStatusEnum.Pending;
				break;
			case 2:
				result = CheckOrderStatusEnum.Error;
				break;
			default:
				result = CheckOrderStatusEnum.OtherError;
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			
			result = CheckOrderStatusEnum.OtherError;
		}
		
		return result;
	}
	
	public static void DeleteTrialProductPurchase(Context context) throws Exception {
		String androidid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
		
		JSONObject params = new JSONObject();
		// Unlike GetInAppProducts, this call sends the Android ID under the key deviceId.
		params.put("deviceId", androidid);
		
		MpwServerUtils.executeHttpPostStringResult(MpwServerUtils.getServiceUrl(context) + "DeleteTrialProductPurchase", params);
	}
	
	public static void ExpireTrialProductPurchase(Context context) throws Exception {
		String androidid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
		
		JSONObject params = new JSONObject();
		params.put("deviceId", androidid);
		
		MpwServerUtils.executeHttpPostStringResult(MpwServerUtils.getServiceUrl(context) + "ExpireTrialProductPurchase", params);
	}
	
	/**
	 * GMT calendar used by Product.getNotifyExpiration, so expiry comparisons do not depend on the
	 * device time zone.
	 */
	public static Calendar getServerCalendarInstance() {
		return Calendar.getInstance(TimeZone.getTimeZone("GMT"));
	}
}
