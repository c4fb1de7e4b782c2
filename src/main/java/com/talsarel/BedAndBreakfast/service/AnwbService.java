package com.talsarel.BedAndBreakfast.service;

import android.content.Context;
import android.provider.Settings.Secure;
import android.util.Base64;

import com.talsarel.BedAndBreakfast.model.PromotionsList;
import com.talsarel.BedAndBreakfast.model.Settings;
import com.talsarel.BedAndBreakfast.model.promotions.Promotion;
import com.talsarel.BedAndBreakfast.utils.Utils;
import com.talsarel.framework.utils.MpwLanguageUtils;
import com.talsarel.framework.utils.MpwServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static wrappers for the app's own calls. Each posts JSON to the service URL plus the operation
 * name and reads the reply.
 */
public class AnwbService {

	// GetPromotions
	public static PromotionsList getPromotionItems(Context context) throws Exception {
		String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);

		// Prepare the JSON parameters
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("deviceId", androidId);
		jsonParams.put("appId", Utils.getAppId(context));
		jsonParams.put("languageCode", MpwLanguageUtils.getLanguageId());

		JSONObject jsonObject = MpwServerUtils.executeHttpPost(MpwServerUtils.getServiceUrl(context) + "GetPromotions", jsonParams);

		// A StatusCode other than 0 returns null, so the caller falls back to the database.
		if (jsonObject.getInt("StatusCode") != 0) {
			return null;
		}

		PromotionsList result = new PromotionsList();
		JSONArray promotions = jsonObject.getJSONArray("Promotions");
		for (int i = 0; i < promotions.length(); i++) {
			JSONObject item = promotions.getJSONObject(i);

			Promotion promotion = new Promotion();
			promotion.Id = item.getInt("Id");
			promotion.BedrijfsObjectId = item.getInt("BedrijfsObjectId");
			promotion.TypeId = item.getInt("TypeId");
			promotion.Start = parseDate(item.getString("Start"));
			promotion.End = parseDate(item.getString("End"));
			promotion.Title = item.getString("Title");
			promotion.Description = item.getString("Description");
			result.add(promotion);
		}

		return result;
	}

	// GetCampsitesWithNewImages
	public static JSONArray getCampsitesWithNewImages(Context context) throws Exception {
		String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);

		// Prepare the JSON parameters
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("deviceId", androidId);
		jsonParams.put("appId", Utils.getAppId(context));
		jsonParams.put("since", "/Date(" + Settings.getLastImageCheck(context).getTime() + ")/");

		JSONObject jsonObject = MpwServerUtils.executeHttpPost(MpwServerUtils.getServiceUrl(context) + "GetCampsitesWithNewImages", jsonParams);

		// The POI ids whose photo changed after "since"
		return jsonObject.getJSONArray("PoiIds");
	}

	// AddImage
	public static boolean addImage(Context context, File image, int poiId) throws Exception {
		String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);

		// Read the JPEG
		byte[] bytes = new byte[(int) image.length()];
		FileInputStream in = new FileInputStream(image);
		try {
			int read = 0;
			while (read < bytes.length) {
				int n = in.read(bytes, read, bytes.length - read);
				if (n < 0) break;
				read += n;
			}
		} finally {
			in.close();
		}

		// Prepare the JSON parameters
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("deviceId", androidId);
		jsonParams.put("appId", Utils.getAppId(context));
		jsonParams.put("poiId", poiId);
		jsonParams.put("fileName", image.getName());
		jsonParams.put("image", Base64.encodeToString(bytes, Base64.NO_WRAP));

		JSONObject status = MpwServerUtils.executeHttpPost(MpwServerUtils.getServiceUrl(context) + "AddImage", jsonParams);

		// getBoolean throws if the reply has no Success field.
		return status.getBoolean("Success");
	}

	// RegisterNewsletter. The only caller passes null as name, so only the e-mail address is sent.
	public static String sendPersonaliaForNewsletter(Context context, String email, String name) {
		// Like RegisterProduct this never throws. A failed request or a reply without Result
		// returns null.
		String result = null;

		try {
			String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);

			// Prepare the JSON parameters
			JSONObject jsonParams = new JSONObject();
			jsonParams.put("deviceId", androidId);
			jsonParams.put("appId", Utils.getAppId(context));
			jsonParams.put("email", email);

			JSONObject status = MpwServerUtils.executeHttpPost(MpwServerUtils.getServiceUrl(context) + "RegisterNewsletter", jsonParams);

			// "OK" or "ERROR"
			result = status.getString("Result");

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/*
		The date is reported as following, so we need to parse it
		"Start" : "/Date(1401921396000)/"
	*/
	private static Date parseDate(String jsonDateValue) {
		String dateValue = jsonDateValue.substring(6, jsonDateValue.indexOf(")"));
		return new Date(Long.parseLong(dateValue));
	}
}
