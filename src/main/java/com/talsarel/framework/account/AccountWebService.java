/*
 * Calls account operations on a remote service by posting a JSON body to the service URL with the
 * operation name appended. Each call sends the device's Android ID and a fixed deviceId along with
 * its own arguments. It then reads StatusCode, ResultCode or Success from the reply. Some methods
 * turn status codes into exceptions and others return the value to the caller. No state is kept
 * between calls.
 */
package com.talsarel.framework.account;

import android.content.Context;
import android.provider.Settings;

import com.talsarel.framework.utils.MpwServerUtils;

import org.json.JSONObject;

public class AccountWebService {

	// RegisterUser
	public static void RegisterUser(Context context, String email, String password, boolean newsletter) throws Exception {
		// The Android ID comes from secure settings and goes into every request.
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// Prepare the JSON parameters
		JSONObject jsonParams = new JSONObject();
		// deviceId is the same constant string on every request.
		jsonParams.put("deviceId", "DUMMY_DEVICE_ID");
		jsonParams.put("androidId", androidId);
		jsonParams.put("email", email);
		jsonParams.put("password", password);
		jsonParams.put("newsletter", newsletter);
		
		// The operation name is concatenated directly onto the service URL, so that URL must
		// already end where the name belongs.
		JSONObject status = MpwServerUtils.executeHttpPost(MpwServerUtils.getServiceUrl(context) + "RegisterUser", jsonParams);
		
		// Check status and throw relevant exception
		int statusCode = status.getInt("StatusCode");
		// 1 means the email is already registered and 2 is a general failure; any other code
		// returns normally. A reply without StatusCode makes getInt throw.
		if (statusCode == 1) {
			throw new EMpwAccountExists();
		} else if (statusCode == 2) {
			throw new Exception();
		}
		
	}
	
	// LoginUser
	public static void LoginUser(Context context, String email, String password) throws Exception {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// Prepare the JSON parameters
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("deviceId", "DUMMY_DEVICE_ID");
		jsonParams.put("androidId", androidId);
		jsonParams.put("email", email);
		jsonParams.put("password", password);

		JSONObject status = MpwServerUtils.executeHttpPost(MpwServerUtils.getServiceUrl(context) + "LoginUser", jsonParams);
		
		// Check status and throw relevant exception
		int statusCode = status.getInt("StatusCode");
		if (statusCode == 1) {
			// 1 means the email and password did not match.
			throw new EMpwInvalidCredentials();
		} else if (statusCode == 2) {
			throw new Exception();
		}

	}
	
	// ResetPassword
	public static void ResetPassword(Context context, String email) throws Exception {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// Prepare the JSON parameters
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("deviceId", "DUMMY_DEVICE_ID");
		jsonParams.put("androidId", androidId);
		jsonParams.put("email", email);
		
		JSONObject status = MpwServerUtils.executeHttpPost(MpwServerUtils.getServiceUrl(context) + "ResetPassword", jsonParams);
		
		// Check status and throw relevant exception
		int statusCode = status.getInt("StatusCode");
		if (statusCode == 1) {
			// 1 means no account has this email.
			throw new EMpwUnknownEmail();
		} else if (statusCode == 2) {
			throw new Exception();
		}
		
	}

	// RegisterProduct
	public static int RegisterProduct(Context context, String activationCode, String email) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// 999 is what callers get if the request or the read of ResultCode fails, since the
		// exception is caught below.
		int resultCode = 999;
		
		try {
			// Prepare the JSON parameters
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("deviceId", "DUMMY_DEVICE_ID");
			jsonParams.put("androidId", androidId);
			jsonParams.put("email", email);
			jsonParams.put("activationCode", activationCode);
	
			JSONObject status = MpwServerUtils.executeHttpPost(MpwServerUtils.getServiceUrl(context) + "RegisterProduct", jsonParams);
			
			// Check status and return
			resultCode = status.getInt("ResultCode");
			
		} catch (Exception e) {
			// The failure is only logged; the caller sees it as result 999.
			e.printStackTrace();
		}
		
		// Return the ResultCode
		return resultCode;
		
	}
	
	// ChangeEmail
	public static int ChangeEmail(Context context, String oldEmail, String newEmail, String password) throws Exception {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// Prepare the JSON parameters
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("deviceId", "DUMMY_DEVICE_ID");
		jsonParams.put("androidId", androidId);
		jsonParams.put("oldEmail", oldEmail);
		jsonParams.put("newEmail", newEmail);
		jsonParams.put("password", password);
		
		JSONObject status = MpwServerUtils.executeHttpPost(MpwServerUtils.getServiceUrl(context) + "ChangeEmail", jsonParams);
		
		// The raw StatusCode is returned for the caller to interpret, and no code is turned into
		// an exception here.
		return status.getInt("StatusCode");
	}
	
	// DeleteUser
	public static boolean DeleteUser(Context context, String email) throws Exception {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		// Prepare the JSON parameters
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("deviceId", "DUMMY_DEVICE_ID");
		jsonParams.put("androidId", androidId);
		jsonParams.put("email", email);

		JSONObject status = MpwServerUtils.executeHttpPost(MpwServerUtils.getServiceUrl(context) + "DeleteUser", jsonParams);
		
		// getBoolean throws if the reply has no Success field.
		return status.getBoolean("Success");
	}
		
}
