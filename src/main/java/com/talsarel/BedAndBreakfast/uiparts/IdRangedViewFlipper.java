/*
 * ViewFlipper subclass with the two standard constructors plus a public int field, incId, for its
 * users.
 */
package com.talsarel.BedAndBreakfast.uiparts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

public class IdRangedViewFlipper extends ViewFlipper
{
    public int incId;

    public IdRangedViewFlipper(Context context)
    {
        super(context);

    }

    public IdRangedViewFlipper(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

}
