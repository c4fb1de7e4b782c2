/*
 * Builds the analytics parameters for a detail view from the current POI's name and id, stored
 * under the two label keys.
 */
package com.talsarel.BedAndBreakfast.model.flurry;

import com.talsarel.BedAndBreakfast.ui.AnwbList;

import java.util.HashMap;
import java.util.Map;

public class FlurryConsts {
	public static final String FLURRY_NAAM_LABEL = "naam";
	public static final String FLURRY_EVAID_LABEL = "evaid";

	public static Map<String, String> getFlurryParmsForDetail() {
		Map<String, String> flurryParms = new HashMap<>();
		// With no current POI the map is returned empty. String.valueOf turns a null name into the
		// text "null".
		if (AnwbList.currentPoi != null) {
			flurryParms.put(FLURRY_NAAM_LABEL, String.valueOf(AnwbList.currentPoi.name));
			flurryParms.put(FLURRY_EVAID_LABEL, String.valueOf(AnwbList.currentPoi.id));
		}
		return flurryParms;
	}	
	
}
