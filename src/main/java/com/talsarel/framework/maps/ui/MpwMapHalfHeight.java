/*
 * Sets this map view's height to half the screen width once it is attached to a window, both as
 * its minimum height and as its layout height. Each constructor keeps the context so setHalfHeight
 * can read the display metrics later.
 */
package com.talsarel.framework.maps.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import com.talsarel.framework.utils.MpwUtils;

/**
 * A map view whose height is half of the screen width.
 *
 */
public class MpwMapHalfHeight extends MpwMapGv2Osm {

	private final Context context2;

	public MpwMapHalfHeight(Context context) {
		super(context);
		context2 = context;
	}

	public MpwMapHalfHeight(Context context, AttributeSet attrs) {
		super(context, attrs);
		context2 = context;
	}

	public MpwMapHalfHeight(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		context2 = context;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		setHalfHeight();
	}

	private void setHalfHeight() {
		DisplayMetrics metrics = MpwUtils.getDisplayMetrics(context2);
		if (metrics != null) {
			// For a screen 1080 pixels wide, the height becomes 540 pixels.
			int halfHeight = metrics.widthPixels / 2;
			setMinimumHeight(halfHeight);
			// The parent must be a LinearLayout, because the parameters are cast to
			// LinearLayout.LayoutParams.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
			if (lp != null) {
				lp.height = halfHeight;
				setLayoutParams(lp);
			}
		}
	}
}
