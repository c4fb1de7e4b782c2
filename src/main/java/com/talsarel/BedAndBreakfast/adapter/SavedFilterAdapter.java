/*
 * Lists saved FilterState objects, one row per item, with each filter's name as the label in a
 * font loaded once from assets. getView either reuses a recycled row through the
 * SavedFilterItemViewHolder in its tag or inflates a new one, then fills it from the item at that
 * position. getView and creatViewHolder share the current row and holder through the view and
 * viewHolder fields, so view must be set before creatViewHolder runs.
 */
package com.talsarel.BedAndBreakfast.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.adapter.viewHolder.SavedFilterItemViewHolder;
import com.talsarel.BedAndBreakfast.model.filter.FilterState;
import com.talsarel.BedAndBreakfast.uiparts.SAutoBgButton;

import java.util.ArrayList;

public class SavedFilterAdapter extends ArrayAdapter<FilterState> {

    private SavedFilterItemViewHolder viewHolder;

    private FilterState filterStateItem;

    private LayoutInflater layoutInflater;

    private Context currentContext;

    private StringBuilder stringBuilder;
    private View view;
    private Typeface antsanor;

    public SavedFilterAdapter(Context context, int textViewResourceId, ArrayList<FilterState> objects) {
        super(context, textViewResourceId, objects);

        currentContext = context;
        layoutInflater = LayoutInflater.from(currentContext);


        if (stringBuilder == null) {
            stringBuilder = new StringBuilder();
        }

        // Read once here so every new row's label reuses this Typeface.
        antsanor = Typeface.createFromAsset(context.getAssets(), "fonts/antsanor.ttf");

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        view = convertView;

        if (view == null) {
            view = layoutInflater.inflate(R.layout.listing_row_filter_state_item, null);

            creatViewHolder();

            view.setTag(viewHolder);

        } else {

            viewHolder = (SavedFilterItemViewHolder)convertView.getTag();

            // A recycled view without a holder tag is replaced by a fresh row, because the fill
            // step below needs a holder.
            if(viewHolder == null){
                view = layoutInflater.inflate(R.layout.listing_row_filter_state_item, null);
                creatViewHolder();
                view.setTag(viewHolder);
            }

        }

        filterStateItem = getItem(position);

        // For a null item the row is returned unfilled, so a reused row keeps its previous label
        // and tags.
        if (filterStateItem != null) {

            viewHolder.text.setText(filterStateItem.name);
            // Tagging the row and the clear button with the position lets code handling either
            // view read back this row's index through getTag.
            viewHolder.row_pressable_layout.setTag(position);
            viewHolder.clearFiltersButton.setTag(position);

        }

        return view;

    }

    private void creatViewHolder() {

        viewHolder = new SavedFilterItemViewHolder();

        viewHolder.row_pressable_layout = view.findViewById(R.id.row_pressable_layout);
        viewHolder.clearFiltersButton = (SAutoBgButton) view.findViewById(R.id.clearFiltersButton);
        viewHolder.text = (TextView) view.findViewById(R.id.toptext);
        viewHolder.text.setTypeface(antsanor);

    }


}
