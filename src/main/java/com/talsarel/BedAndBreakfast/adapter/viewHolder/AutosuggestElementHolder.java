/*
 * Holds one row's layout and four TextViews, set by callers, with no logic of its own.
 */
package com.talsarel.BedAndBreakfast.adapter.viewHolder;

import android.widget.RelativeLayout;
import android.widget.TextView;

public class AutosuggestElementHolder {

    public RelativeLayout rowLayout;
    public TextView title;
    public TextView name;
    public TextView value;
    public TextView location;

}
