/*
 * Stand-in for Google Maps Android API v2 (play-services-maps): GoogleMap. It draws nothing. It keeps
 * the camera (target, zoom, bearing), the markers (ids "m0", "m1", ...) and the map type. Camera
 * updates are applied at once; the camera-change listener and a CancelableCallback's onFinish are
 * then called on the main looper, after the call returns. The visible region is computed in Web
 * Mercator with 256-px tiles from the camera and the size in px of the fragment's view (the display
 * size while that view has no size yet). A tap on that view clicks the marker within 24 px of it (the
 * last added first), else the map.
 */
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	private static final float MIN_ZOOM = 2f;
	private static final float MAX_ZOOM = 21f;
	private static final double TILE_SIZE = 256;
	private static final double MAX_LATITUDE = 85.05112878;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();
		void onCancel();
	}

	/** The map's view, set by SupportMapFragment.onCreateView. */
	View view;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private int nextMarkerId;
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0);
	private int mapType = MAP_TYPE_NORMAL;
	private OnCameraChangeListener onCameraChangeListener;
	private OnMapClickListener onMapClickListener;
	private OnMarkerClickListener onMarkerClickListener;

	public final void setMyLocationEnabled(boolean enabled) {
		// No location layer is drawn.
	}

	public final void setPadding(int left, int top, int right, int bottom) {
		// Nothing is drawn, so there are no controls to keep clear of.
	}

	public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public final void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public final UiSettings getUiSettings() {
		return uiSettings;
	}

	public final void setMapType(int type) {
		mapType = type;
	}

	public final CameraPosition getCameraPosition() {
		return camera;
	}

	public final Projection getProjection() {
		int[] size = size();
		double scale = TILE_SIZE * Math.pow(2, camera.zoom);
		double x = x(camera.target.longitude);
		double y = y(camera.target.latitude);
		double halfWidth = size[0] / 2.0 / scale;
		double halfHeight = size[1] / 2.0 / scale;
		LatLng southwest = new LatLng(latitude(Math.min(1, y + halfHeight)), Math.max(-180, longitude(x - halfWidth)));
		LatLng northeast = new LatLng(latitude(Math.max(0, y - halfHeight)), Math.min(180, longitude(x + halfWidth)));
		return new Projection(new VisibleRegion(new LatLngBounds(southwest, northeast)));
	}

	public final void moveCamera(CameraUpdate update) {
		animateCamera(update, 0, null);
	}

	public final void animateCamera(CameraUpdate update) {
		animateCamera(update, 0, null);
	}

	public final void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		final CameraPosition position = apply(update);
		camera = position;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(position);
				if (callback != null) callback.onFinish();
			}
		});
	}

	public final void clear() {
		markers.clear();
	}

	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + nextMarkerId++, options, markers);
		markers.add(marker);
		return marker;
	}

	/** A tap at px x, y of the map's view: the marker-click listener for a marker there, else the map-click one. */
	void tap(float x, float y) {
		int[] size = size();
		double scale = TILE_SIZE * Math.pow(2, camera.zoom);
		double cx = x(camera.target.longitude);
		double cy = y(camera.target.latitude);
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			double mx = size[0] / 2.0 + (x(marker.getPosition().longitude) - cx) * scale;
			double my = size[1] / 2.0 + (y(marker.getPosition().latitude) - cy) * scale;
			if (Math.hypot(mx - x, my - y) <= 24) {
				if (onMarkerClickListener != null) onMarkerClickListener.onMarkerClick(marker);
				return;
			}
		}
		if (onMapClickListener != null) {
			onMapClickListener.onMapClick(new LatLng(latitude(cy + (y - size[1] / 2.0) / scale), longitude(cx + (x - size[0] / 2.0) / scale)));
		}
	}

	private CameraPosition apply(CameraUpdate update) {
		if (update.bounds == null) {
			LatLng target = update.target != null ? update.target : camera.target;
			float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
			return new CameraPosition(target, clampZoom(zoom), camera.bearing);
		}
		int width = update.width;
		int height = update.height;
		if (width == 0 || height == 0) {
			int[] size = size();
			width = size[0];
			height = size[1];
		}
		LatLng sw = update.bounds.southwest;
		LatLng ne = update.bounds.northeast;
		double west = x(sw.longitude);
		double east = x(ne.longitude);
		double north = y(ne.latitude);
		double south = y(sw.latitude);
		double zoomX = log2(Math.max(1, width - 2 * update.padding) / TILE_SIZE / (east - west));
		double zoomY = log2(Math.max(1, height - 2 * update.padding) / TILE_SIZE / (south - north));
		LatLng target = new LatLng(latitude((north + south) / 2), longitude((west + east) / 2));
		return new CameraPosition(target, clampZoom((float) Math.min(zoomX, zoomY)), camera.bearing);
	}

	/** Width and height in px of the map's view, or of the display while the view has no size. */
	private int[] size() {
		if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
			return new int[] {view.getWidth(), view.getHeight()};
		}
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		return new int[] {metrics.widthPixels, metrics.heightPixels};
	}

	private static float clampZoom(float zoom) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}

	/** Web Mercator x of a longitude, 0 (west edge) to 1 (east edge) of the world. */
	private static double x(double longitude) {
		return (longitude + 180) / 360;
	}

	/** Web Mercator y of a latitude, 0 (north edge) to 1 (south edge) of the world. */
	private static double y(double latitude) {
		double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
		return 0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI);
	}

	private static double longitude(double x) {
		return x * 360 - 180;
	}

	private static double latitude(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
	}

}
