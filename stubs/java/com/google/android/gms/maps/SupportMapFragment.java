/*
 * Stand-in for Google Maps Android API v2 (play-services-maps): SupportMapFragment. Its view is an
 * empty FrameLayout; the map draws nothing but measures its visible region on that view, and a tap
 * on that view is a tap on the map (GoogleMap.tap).
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout layout = new FrameLayout(getActivity());
		map.view = layout;
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) map.tap(event.getX(), event.getY());
				return true;
			}
		});
		return layout;
	}

	public GoogleMap getMap() {
		return map;
	}

}
