/*
 * Bundles what an image download for one list row needs: the Activity, the row's view holder, the
 * POI and the row position.
 */
package com.talsarel.BedAndBreakfast.model;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.talsarel.BedAndBreakfast.adapter.viewHolder.BBPoiListViewHolder;

public class DrawableDownloadParams {
	/**
	 * The only non-final field; it is filled in with the image once the image is available.
	 */
	public Drawable drawable;
	public final BBPoiListViewHolder viewHolder;
	public final Poi poi;
	public final int position;
	public final Activity currentContext;

	public DrawableDownloadParams(Activity currentContext, BBPoiListViewHolder viewHolder, Poi poi, int position) {
		this.currentContext = currentContext;
		this.viewHolder = viewHolder;
		this.poi = poi;
		this.position = position;
	}
}
