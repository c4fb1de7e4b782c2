/*
 * Adds a full-size transparent FrameLayout on top of the Google map view and provides helpers to
 * move the camera, show or hide the view, and read the visible bounds. After the activity is
 * created, it waits for the first global layout. It then caches the GoogleMap in mapOnline and
 * notifies the registered listener with code 10. The camera and bounds methods dereference
 * mapOnline, so they depend on that layout callback having run first. Data reloads run the
 * runnable given to setLoadingRunnable on a new thread.
 */
package com.talsarel.framework.maps.gv2.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.talsarel.framework.maps.model.MapBounds;
import com.talsarel.framework.misc.MpwEventListener;
import com.talsarel.framework.utils.MpwUtils;

public class TransparentSupportMapFragment extends SupportMapFragment {

	private static final String LOG_TAG = TransparentSupportMapFragment.class.toString();
	/**
	 * A new Thread is started with this runnable on every reloadMapItems call. If it was never
	 * set, that thread has nothing to run.
	 */
	private Runnable reloadRunnable;
	protected com.google.android.gms.maps.GoogleMap mapOnline;
	private MpwEventListener viewCreatedListener;
	private View view;

	public void setLoadingRunnable(Runnable loadingRunnable) {
		this.reloadRunnable = loadingRunnable;
	}
	
	public void setOnViewCreatedListener(MpwEventListener listener) {
		this.viewCreatedListener = listener;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parentView,
			Bundle savedInstanceState) {
		// The super view is cast to ViewGroup so the overlay can be added as its last child, which
		// places it above the map at full parent size.
		View layout = super.onCreateView(inflater, parentView, savedInstanceState);
		FrameLayout overlay = new FrameLayout(getActivity());
		overlay.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		((ViewGroup) layout).addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		view = getView();
		if (view != null) {
			view.getViewTreeObserver()
					.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressWarnings("deprecation")
						@Override
						public void onGlobalLayout() {
							// The listener removes itself first, so the map is cached and the
							// listener notified only once, on the first layout.
							MpwUtils.removeOnGlobalLayoutListener(view, this);
							Log.e(LOG_TAG, "MAP CREATED mapFragment: " + this + ", callback: " + viewCreatedListener);
							mapOnline = getMap();
							if (viewCreatedListener != null) {
								viewCreatedListener.onEvent(10);
							}
						}
					});
		}
	}

	public void setVisible() {
		view = getView();
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	public void setHidden() {
		view = getView();
		if (view != null) {
			view.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * With animate set, the camera moves over 2000 ms. The reload runs on both finish and cancel,
	 * so an interrupted animation does not lose a requested reload. Without animation, the reload
	 * starts right after the camera move.
	 */
	public void zoomToLocation(double lat, double lon, boolean animate, final boolean reloadData, float zoom) {
		Log.e(LOG_TAG, "zoomToLocation; lat: " + lat + ", lon: " + lon + ", mapOnline: " + mapOnline);
		if (animate) {
			mapOnline.animateCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(lat, lon), zoom), 2000,
					new GoogleMap.CancelableCallback() {
						@Override
						public void onFinish() {
							if (reloadData) reloadMapItems();
						}
						@Override
						public void onCancel() {
							if (reloadData) reloadMapItems();
						}
					});
		} else {
			mapOnline.moveCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(lat, lon), zoom));
			if (reloadData) reloadMapItems();
		}
	}

	public void reloadMapItems() {
		Thread thread = new Thread(reloadRunnable);
		thread.start();
	}

	/**
	 * Only onlineBounds is filled, taken from the latLngBounds of the projection's current visible
	 * region.
	 */
	public MapBounds getCurrentMapBounds() {
		MapBounds result = new MapBounds();
		// Just store the bounds
		VisibleRegion visibleregion = mapOnline.getProjection().getVisibleRegion();
		result.onlineBounds = visibleregion.latLngBounds;
		return result;
	}

}
