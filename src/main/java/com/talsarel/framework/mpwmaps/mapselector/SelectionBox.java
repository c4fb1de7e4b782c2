/*
 * Compound view holding a single-choice list of options plus Cancel and Select buttons, which
 * reports user actions through MpwEventListener callbacks. Callers fill it with addOptionsToBox
 * and addEnabledStatusListToBox, which push arrays into the inner OfflineMapSelector adapter.
 * Tapping an enabled row records selectedIndex and fires the item callback, and Select later
 * reports that same index. Callback sources are strings: the index in decimal or the word CANCEL.
 */
package com.talsarel.framework.mpwmaps.mapselector;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.talsarel.framework.R;
import com.talsarel.framework.misc.MpwEventListener;

import java.util.ArrayList;

public class SelectionBox extends LinearLayout {
	 
	private MpwEventListener onCancelCallback;
	private MpwEventListener onSelectCallback;
	private MpwEventListener onChoiceItemClickedCallback;
	
	private ListView listView;
	private OfflineMapSelector offlineMapSelector;	
	private String[] optionsStringArray;	
	private View mContent;
	
	/**
	 * Starts at 0 and changes only when an enabled row is tapped, so pressing Select before any
	 * tap reports "0".
	 */
	protected int selectedIndex;
	
	public SelectionBox(Context context)
	{
		super(context);
		init(context, null, 0);
	}
	
	public SelectionBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs, 0);
	}
	
	private void init(Context context, AttributeSet attrs, int defStyle)
	{	
		// -- Need to do this so the designer will show the selection box correctly.
		if (isInEditMode())
			return;
		// --
		
		/* --------------------------------
		 * --- Layout handling ------------
		 * -------------------------------- */
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContent = inflater.inflate(R.layout.selectionbox_view, null);
		addView(mContent);
		
		listView = (ListView) mContent.findViewById(R.id.selection_list);
    	// optionsStringArray is null at this point, so the list starts empty until addOptionsToBox
    	// replaces the adapter's array.
    	offlineMapSelector = new OfflineMapSelector(context, optionsStringArray);
    	listView.setAdapter(offlineMapSelector);
    	listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	{
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position, long identifier) 
			{			
				// Taps on disabled rows are ignored, and the previous selectedIndex stays in
				// place.
				if (offlineMapSelector.optionsEnabled.get(position))
				{
					selectedIndex = position;
					
					if (onChoiceItemClickedCallback != null)
						onChoiceItemClickedCallback.onEvent(String.valueOf(selectedIndex));
				}
			}
    	});
		
	    Button cancelButton = (Button) mContent.findViewById(R.id.cancelButton);
	    cancelButton.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View view) 
			{
				if (onCancelCallback != null)
					onCancelCallback.onEvent("CANCEL");
			}
		});
		
	    Button selectButton = (Button) mContent.findViewById(R.id.selectButton);
	    selectButton.setOnClickListener(new View.OnClickListener() 
	    {
			public void onClick(View view) 
			{
				if (onSelectCallback != null)
					onSelectCallback.onEvent(String.valueOf(selectedIndex));
			}
		});
		// end of layout
	}
	
	public void addOptionsToBox(String[] stringArray)
    {
	    // The null check covers edit mode, where init returns before the adapter is created.
	    if (offlineMapSelector != null)
	    {
	    	offlineMapSelector.optionsStringArray = stringArray;
	    	offlineMapSelector.notifyDataSetChanged();
	    }
    }
	
	public void addEnabledStatusListToBox(ArrayList<Boolean> enabledItems)
	{
		// The list must hold at least as many flags as there are options, because the adapter
		// reads flags at the same positions as the labels.
		offlineMapSelector.optionsEnabled = enabledItems;
		offlineMapSelector.notifyDataSetChanged();
	}
	
	/* --------------------------------
	 * --- View events ----------------
	 * -------------------------------- */
	public void setOnCancelPressed(MpwEventListener callback)
	{
		// These setters only store the callback; passing null turns that event off, since each
		// handler checks for null before calling it.
		onCancelCallback = callback;
	}
	
	public void setOnSelectPressed(MpwEventListener callback)
	{
		onSelectCallback = callback;
	}
	
	public void setOnChoiceItemClicked(MpwEventListener callback)
	{
		onChoiceItemClickedCallback = callback;
	}
	// --- end
}
