package com.talsarel.BedAndBreakfast.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.adapter.viewHolder.InfoObjectViewHolder;
import com.talsarel.BedAndBreakfast.model.InfoObject;

import java.util.ArrayList;

/**
 * Rows of InfoObject text. A new row's views are looked up once and kept as the row's tag.
 */
public class InfoObjectAdapter extends ArrayAdapter<InfoObject> {
	
	private ArrayList<InfoObject> items;
	
	private View v;
		
	private InfoObjectViewHolder viewHolder;
	private LayoutInflater vi;
	
	private InfoObject infoObject;
	private Context currentContext;	
	
	public InfoObjectAdapter(Context context, int textViewResourceId, ArrayList<InfoObject> objects) {
		super(context, textViewResourceId, objects);
		
		currentContext = context;	
		
		// setItems changes only this field. The base adapter keeps the list given here, but
		// getCount is overridden, so the row count comes from this field.
		items=objects;
		
		vi=LayoutInflater.from(currentContext);
	}

	/*
     * Getters
     */
    public ArrayList<InfoObject> getItems()
    {
        return items;
    }
    
    public void setItems(ArrayList<InfoObject> items) {
        this.items=items;
    }
    
    @Override
    public int getCount() {
        return items.size();
    }
    
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
        // Reads from items rather than getItem, so a list set by setItems is used here.
        infoObject = items.get(position);
        v=convertView;

		//first check to see if the view is null. if so, we have to inflate it.
		//to inflate it basically means to render, or show, the view
		if (v == null) {

			v = vi.inflate(R.layout.listing_row_info_object, null);
			viewHolder=createInfoObjectViewHolder();
			v.setTag(viewHolder);

		} else {
			viewHolder=(InfoObjectViewHolder) v.getTag();
		}

        if (infoObject != null) {    
            
            // For text starting with "AAA", every "AAAA " in it is removed, not only a leading
            // one.
            if (infoObject.text.startsWith("AAA")) {
            	viewHolder.toptext.setText(infoObject.text.replace("AAAA ", ""));
            } else {
            	viewHolder.toptext.setText(infoObject.text);
            }
            
            viewHolder.toptext.setVisibility(View.VISIBLE);
        }
        return v;
    }
	
	/**
	 * Must run after v points at the new row, since toptext is looked up from that field.
	 */
	private InfoObjectViewHolder createInfoObjectViewHolder() {
		viewHolder = new InfoObjectViewHolder();
		
		viewHolder.toptext = (TextView) v.findViewById(R.id.toptext);
		
		return viewHolder;
	}
}
