/*
 * Static calls to the app's JSON web service through MpwServerUtils.executeHttpPost. Each call
 * builds a request object, posts it, and copies named fields of the reply into a result object.
 * Two calls check for an app update: one against the app's own service URL, the other against a
 * fixed endpoint with a key the caller gives. The third fetches database info and turns its
 * wrapped date string into a long. Any exception from the post or from a missing reply key goes to
 * the caller.
 */
package com.talsarel.framework.misc;

import android.content.Context;
import android.provider.Settings;

import com.talsarel.framework.utils.MpwLanguageUtils;
import com.talsarel.framework.utils.MpwServerUtils;
import com.talsarel.framework.utils.MpwUtils;

import org.json.JSONObject;

public class MiscWebService
{
	public static CheckForAppUpdateResult CheckForAppUpdate(Context ctx) throws Exception
	{
		// The device's ANDROID_ID is sent both as apiKey and as deviceId to this service.
		final String androidid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID); 

		JSONObject jsonParams = new JSONObject();
		jsonParams.put("apiKey", androidid);
		jsonParams.put("deviceId", androidid);
		jsonParams.put("platform", "ANDROID");
		jsonParams.put("currentAppVersion", MpwUtils.getVersionName(ctx));
		jsonParams.put("languageCode", MpwLanguageUtils.getLanguageId());

		// The operation name is appended straight onto the base URL from getServiceUrl.
		JSONObject jsonObject = MpwServerUtils.executeHttpPost(MpwServerUtils.getServiceUrl(ctx) + "CheckForAppUpdate", jsonParams);
		
		CheckForAppUpdateResult result = new CheckForAppUpdateResult();
		// In org.json, getString, getInt and getBoolean throw JSONException when a key is missing,
		// so the reply must carry all four keys.
		result.message = jsonObject.getString("Message");
		// Only a status of exactly 1 counts as an update; any other value means none.
		result.updateAvailable = jsonObject.getInt("Status") == 1;
		result.updatedAppUrl = jsonObject.getString("UpdatedAppUrl");
		result.mandatory = jsonObject.getBoolean("Mandatory");
		
		return result;
	}
	
	public static CheckForAppUpdateResult GlobalCheckForAppUpdate(Context ctx, String apiKey) throws Exception
	{
		final String url = "https://services.updates.example/appupdater/update/checkforappupdate";

		JSONObject jsonParams = new JSONObject();
		// Unlike CheckForAppUpdate, the key comes from the caller and no deviceId is sent.
		jsonParams.put("apiKey", apiKey);
		jsonParams.put("platform", "ANDROID");
		jsonParams.put("currentAppVersion", MpwUtils.getVersionName(ctx));
		jsonParams.put("languageCode", MpwLanguageUtils.getLanguageId());

		JSONObject jsonObject = MpwServerUtils.executeHttpPost(url, jsonParams);
		
		CheckForAppUpdateResult result = new CheckForAppUpdateResult();
		result.message = jsonObject.getString("Message");
		// This endpoint names the field StatusCode, where the app's own service uses Status.
		result.updateAvailable = jsonObject.getInt("StatusCode") == 1;
		result.updatedAppUrl = jsonObject.getString("UpdatedAppUrl");
		result.mandatory = jsonObject.getBoolean("Mandatory");
		
		return result;
	}
	
	public static GetDatabaseInfoResult GetDatabaseInfo(Context ctx) throws Exception
	{ 
		final String androidid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("deviceId", androidid);

		JSONObject jsonObject = MpwServerUtils.executeHttpPost(MpwServerUtils.getServiceUrl(ctx) + "GetDatabaseInfo", jsonParams);
		
		GetDatabaseInfoResult result = new GetDatabaseInfoResult();
		result.ResultCode = jsonObject.getInt("ResultCode");
		result.DatabaseLocation = jsonObject.getString("DatabaseLocation");
		
		/*
			The date is reported as following, so we need to parse it and transform it to a UNIX date
			"LastModificationDate" : "/Date(1401921396000)/"
		*/
		String jsonDateValue = jsonObject.getString("LastModificationDate");
		// The prefix "/Date(" is six characters long, so index 6 is the first digit, and the cut
		// ends just before the first ')', which leaves only the number for parseLong. If there is
		// no ')', indexOf returns -1 and substring throws.
		String dateValue = jsonDateValue.substring(6, jsonDateValue.indexOf(")"));
		result.LastModificationDate = Long.parseLong(dateValue);
		
		return result;
	}
}
