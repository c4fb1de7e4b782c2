/*
 * Fetches the offline map catalogue from the server and returns it sorted by SortId.
 */
package com.talsarel.framework.maps;

import android.content.Context;
import android.provider.Settings;

import com.talsarel.framework.utils.MpwLanguageUtils;
import com.talsarel.framework.utils.MpwServerUtils;

import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapsWebService {

	/**
	 * Posts device and language fields to the service URL plus GetOfflineMapsInfo, parses each
	 * element of the OffLineMaps array with OfflineMap.fromJson and sorts the result; any network
	 * or JSON error is thrown to the caller.
	 */
	public static OfflineMapList GetOfflineMapsInfo(Context context) throws Exception {
		OfflineMapList result = new OfflineMapList();
		
		String androidid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
		
		JSONObject jsonParams = new JSONObject();
		jsonParams.put("deviceId", "DUMMY_DEVICE_ID");
		jsonParams.put("platform", "ANDROID");
		jsonParams.put("languageCode", MpwLanguageUtils.getLanguageId());
		jsonParams.put("androidId", androidid);

		JSONObject json = MpwServerUtils.executeHttpPost(MpwServerUtils.getServiceUrl(context) + "GetOfflineMapsInfo", jsonParams);
		JSONArray jsonMaps = json.getJSONArray("OffLineMaps");
		for (int i = 0; i < jsonMaps.length(); i++) {
			JSONObject jsonMap = jsonMaps.getJSONObject(i);
			OfflineMap product = OfflineMap.fromJson(jsonMap);
			result.add(product);
		}

		Collections.sort(result, COMPARATOR_SORT_ID);
		return result;
	}

	/**
	 * Sorts ascending by SortId; equal ids compare as 0, and because Collections.sort is stable
	 * they keep the server's order.
	 */
	public static final Comparator<OfflineMap> COMPARATOR_SORT_ID = new Comparator<OfflineMap>() {
		@Override
		public int compare(OfflineMap lhs, OfflineMap rhs) {
			int result = 0;
			if (lhs.SortId != rhs.SortId) {
				if (lhs.SortId < rhs.SortId) {
					result = -1;
				}			
				else if (lhs.SortId > rhs.SortId) {
					result = 1;
				}	
			}
			return result;
		}
	};
}
