/*
 * Holds a row's checkbox, two texts and image; arrow is typed as a plain View, so any view type
 * fits.
 */
package com.talsarel.BedAndBreakfast.adapter.viewHolder;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

public class InfoObjectViewHolder {

    public CheckedTextView checkbox;
    public TextView selectedtext;
    public ImageView image;
    public TextView toptext;

    public View arrow;



}
