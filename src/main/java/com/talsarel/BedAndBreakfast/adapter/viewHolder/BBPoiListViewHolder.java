/*
 * Holds the text views, images and row layout of one list row, plus a counter, so a recycled row
 * can be filled without new lookups; it has no logic.
 */
package com.talsarel.BedAndBreakfast.adapter.viewHolder;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BBPoiListViewHolder {

    public TextView toptext;
    public TextView actiontext;
    public TextView fillerText;

    public TextView citytext;
    public TextView countrytext;

    public TextView pricetext;

    public TextView description;
    public TextView rating_description;
    public TextView distancetext;
    public ImageView bookableImageView;
    public ImageView ckeImageView;
    public ImageView imageView;

    /**
     * A plain int kept with the views; it starts at 0 and this class never changes it.
     */
    public int counter;
    public LinearLayout rowLayout;

    public ImageView bestImageView;
    public ImageView campingRatingStars;
    public ImageView deleteButton;

    public ImageView promotionCorner;

}
