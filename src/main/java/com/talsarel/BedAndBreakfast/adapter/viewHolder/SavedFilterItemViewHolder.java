/*
 * Holds the three views SavedFilterAdapter looks up in each row; its creatViewHolder sets all of
 * them.
 */
package com.talsarel.BedAndBreakfast.adapter.viewHolder;

import android.view.View;
import android.widget.TextView;

import com.talsarel.BedAndBreakfast.uiparts.SAutoBgButton;

public class SavedFilterItemViewHolder {

    public SAutoBgButton clearFiltersButton;
    public TextView text;
    public View row_pressable_layout;
}
