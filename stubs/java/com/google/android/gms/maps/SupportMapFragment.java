/*
 * Stand-in for Google Maps Android API v2 (play-services-maps): SupportMapFragment. Its view is an
 * empty FrameLayout; the map draws nothing but measures its visible region on that view.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout layout = new FrameLayout(getActivity());
		map.view = layout;
		return layout;
	}

	public GoogleMap getMap() {
		return map;
	}

}
