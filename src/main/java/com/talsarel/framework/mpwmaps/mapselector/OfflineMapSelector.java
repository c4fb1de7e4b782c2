/*
 * Adapter that shows an array of option strings as single-choice rows and greys out the options
 * whose flag is false in a parallel list of enabled flags. SelectionBox owns it, replaces its
 * public options and flags fields directly, and then calls notifyDataSetChanged.
 */
package com.talsarel.framework.mpwmaps.mapselector;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.talsarel.framework.R;

import java.util.ArrayList;

public class OfflineMapSelector extends BaseAdapter {
	
	public Context context;
	public LayoutInflater inflater;
	public String[] optionsStringArray;
	public ArrayList<Boolean> optionsEnabled;
	
	/**
	 * Stored on each row through setTag, so a recycled row finds its text view without another
	 * lookup.
	 */
	public static class ViewHolder
	{
		CheckedTextView txtViewTitle;	
	}
	
	public OfflineMapSelector(Context context, String[] options)
	{
		this.context = context;
		optionsStringArray = options;
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount()
	{
		 // A null array, as held before any options are set, shows an empty list.
		 return optionsStringArray != null ? optionsStringArray.length : 0;
	}

	@Override
	public Object getItem(int pos)
	{
		// Positions at or past the end return null instead of throwing.
		return optionsStringArray != null && pos < optionsStringArray.length ? optionsStringArray[pos] : null;
	}

	@Override
	public long getItemId(int pos)
	{
		// Every row reports id 0, so click handlers must use the position rather than the id.
		return 0;
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(int pos, View view, ViewGroup parent)
	{
		ViewHolder holder;
		if (view == null)
		{
			 holder = new ViewHolder();
			 // Platform single-choice row layout; its text1 view is a CheckedTextView, which lets
			 // the ListView mark the chosen row.
			 view = inflater.inflate(android.R.layout.simple_list_item_single_choice, null);
			 holder.txtViewTitle = (CheckedTextView)view.findViewById(android.R.id.text1);
			 view.setTag(holder);
		}
		else
		{
			 holder = (ViewHolder)view.getTag(); 
		}
		
		holder.txtViewTitle.setText(optionsStringArray[pos]);
		holder.txtViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		// optionsEnabled must be set and hold an entry for every position before rows are drawn,
		// because each call reads it without a null check.
		if (optionsEnabled.get(pos))
		{
			holder.txtViewTitle.setTextColor(context.getResources().getColor(R.color.offline_mapselector_list_text_active));
			holder.txtViewTitle.setEnabled(true);
			holder.txtViewTitle.setClickable(false);
		}
		else
		{
			holder.txtViewTitle.setTextColor(context.getResources().getColor(R.color.offline_mapselector_list_text_normal));
			holder.txtViewTitle.setEnabled(false);
			holder.txtViewTitle.setClickable(true);
		}	
		
		return view;
	}
}
