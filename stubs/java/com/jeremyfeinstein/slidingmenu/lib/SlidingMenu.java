/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu): a small
 * replacement without sliding gestures, shadow or fade. attachToActivity lays this view over the
 * left part of the activity's content frame (android.R.id.content), as wide as the display less the
 * behind offset; setMenu inflates the menu layout into it, so the activity's findViewById finds the
 * menu's views. The menu starts hidden; toggle shows or hides it at once.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int SLIDING_CONTENT = 1;

	private int behindOffset;

	public SlidingMenu(Context context) {
		super(context);
		setVisibility(View.GONE);
	}

	public void setMode(int mode) {
		// The menu is always on the left.
	}

	public void setTouchModeAbove(int touchMode) {
		// No sliding gestures.
	}

	public void setShadowWidthRes(int resId) {
		// No shadow is drawn.
	}

	public void setShadowDrawable(int resId) {
		// No shadow is drawn.
	}

	public void setFadeDegree(float degree) {
		// No fade.
	}

	/** Width of the content left visible beside the open menu. */
	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
	}

	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		int width = getResources().getDisplayMetrics().widthPixels - behindOffset;
		content.addView(this, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, this, true);
	}

	public boolean isMenuShowing() {
		return getVisibility() == View.VISIBLE;
	}

	public void toggle() {
		setVisibility(isMenuShowing() ? View.GONE : View.VISIBLE);
	}

	public void toggle(boolean animate) {
		toggle();
	}

}
