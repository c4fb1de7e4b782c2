/*
 * Holds one filter row's two TextViews, a CheckedTextView checkbox and two ImageViews, with no
 * logic.
 */
package com.talsarel.BedAndBreakfast.adapter.viewHolder;

import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

public class FilterItemViewHolder {

    public TextView toptext;
    public TextView selectedtext;
    public CheckedTextView checkbox;
    public ImageView image;
    public ImageView arrow;

}
