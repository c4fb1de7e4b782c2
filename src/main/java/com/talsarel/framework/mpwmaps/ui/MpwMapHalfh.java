package com.talsarel.framework.mpwmaps.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import com.talsarel.framework.utils.MpwUtils;

public class MpwMapHalfh extends MpwMap
{


	//################################################ CLASS SPECIFIC MEMBERS #######################################################
	private final Context context2 ;

	
	//################################################# CONSTRUCTORS - ANNOTATIONS + OVERRIDE METHODS #########################################################
	public MpwMapHalfh(Activity context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context2 = context ;
	}

	public MpwMapHalfh(Activity context, AttributeSet attrs) {
		super(context, attrs);
		this.context2 = context  ;
	}

	public MpwMapHalfh(Activity context) {
		super(context);
		this.context2 = context  ;
	}
	
	@Override
	protected void onAttachedToWindow() {
		// By attach time the view has been added to a parent, so its layout params are normally
		// set and can be resized.
		super.onAttachedToWindow();
		// We link the layout_height for this view to the screen size
		this.setHalfHeight();
	}

	//################################################ PRIVATE OR PROTECTED METHODS #############################################
	/**
	 * Set Map layout height to be equal to half the screen width 
	 */
    private void setHalfHeight() {
	    DisplayMetrics displayMetrics = MpwUtils.getDisplayMetrics(context2);
	    if (displayMetrics != null) {
		    // Integer division rounds down, so a 1080-pixel-wide screen gives 540 and a 1081-pixel
		    // one also gives 540.
		    int newHeight = displayMetrics.widthPixels / 2 ;

		    this.setMinimumHeight(newHeight);
		    // The cast requires a LinearLayout parent; params of any other parent type throw
		    // ClassCastException here.
		    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)getLayoutParams();
		    if (lp != null) {
				lp.height = newHeight ;
				// Setting the params again requests a new layout so the new height takes effect.
				setLayoutParams(lp);
		    }
	    }
	}


}
