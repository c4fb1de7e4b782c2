/*
 * ScrollView that can stand aside during a swipe: with isInSwipe set it neither intercepts nor
 * handles touch events. Returning false from onInterceptTouchEvent leaves events with the child,
 * and from onTouchEvent passes them back to the parent; otherwise normal scrolling applies.
 */
package com.talsarel.BedAndBreakfast.uiparts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class DelegatingScrollView extends ScrollView
{
    /**
     * Set by callers and read on every touch event, so a change takes effect with the next event.
     */
    public boolean isInSwipe = false;

    public DelegatingScrollView(Context context)
    {
        super(context);
    }

    public DelegatingScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DelegatingScrollView(Context context, AttributeSet attrs, int defStype)
    {
        super(context, attrs, defStype);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (isInSwipe)
            return false;
        else
            return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (isInSwipe)
            return false;
        else
            return super.onTouchEvent(ev);
    }
}
