/*
 * Flipper from IdRangedViewFlipper whose height is set to half the screen width each time it is
 * attached to a window. setHalfHeight reads the display metrics, sets the minimum height and, when
 * layout params exist, writes the same height into them.
 */
package com.talsarel.BedAndBreakfast.uiparts;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import com.talsarel.framework.utils.MpwUtils;

public class HalfWidthHeightImageFlipper extends IdRangedViewFlipper
{
    private final Context context;

    public HalfWidthHeightImageFlipper(Context context)
    {
        super(context);
        this.context = context;
    }

    public HalfWidthHeightImageFlipper(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        setHalfHeight();
    }

    // Set the height to half the screen width
    private void setHalfHeight()
    {
        DisplayMetrics metrics = MpwUtils.getDisplayMetrics(context);
        if(metrics != null)
        {
            // For example, a display 1080 px wide gives a height of 540 px.
            int height = metrics.widthPixels / 2;
            setMinimumHeight(height);
            // The cast requires a RelativeLayout parent; params of any other type throw
            // ClassCastException.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
            // Params stay null until the view has been given layout params, in which case only the
            // minimum height applies.
            if(params != null)
            {
                params.height = height;
                setLayoutParams(params);
            }
        }
    }
}
