/*
 * Shows an array of strings as rows, each with a text view and a checkbox found by the ids given
 * to the constructor. The adapter stores no checked state. Each bind asks the optional
 * ItemCheckedListener whether a position is checked, and a tap on the row toggles the box and then
 * reports the position to the optional ItemClickListener.
 */
package com.talsarel.BedAndBreakfast.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

public class CheckListArrayAdapter extends ArrayAdapter<String>
{
	private LayoutInflater mLayoutInflater;
	private int mTextId, mCheckId, mLayout;
	private ItemClickListener _itemClickListener = null;
	private ItemCheckedListener _itemCheckedListener = null;

	public CheckListArrayAdapter(Context context, int layout, int textId, int checkId, String[] profiles)
	{
		super( context, layout, profiles);

		mLayoutInflater = LayoutInflater.from(context);
		mLayout = layout;
		mTextId = textId;
		mCheckId = checkId;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A row is inflated only when no recycled view is supplied.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(mLayout, null);
		}

		String profile = this.getItem(position);

		TextView toptext = (TextView) convertView.findViewById(mTextId);
		toptext.setText(profile);

		final CheckBox checkbox = (CheckBox) convertView.findViewById(mCheckId);


		// Without a checked listener, every row shows as unchecked.
		boolean checked = false;
		if (_itemCheckedListener != null) {
			checked = _itemCheckedListener.onGetChecked(position);
		}
		checkbox.setChecked(checked);

		// A new click listener is set on every bind, so a recycled row always reports its current
		// position.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The box is toggled before the callback runs, so the callback sees the new visual
				// state.
				checkbox.toggle();

				if (_itemClickListener != null) {
					_itemClickListener.onClick( position);
				}                 
			}
		});

		return convertView;
	}

	public void setItemClickListener( ItemClickListener itemClickListener) 
	{
		_itemClickListener = itemClickListener;
	}

	public interface ItemClickListener {
		void onClick(int position);
	}

	public void setItemCheckedListener( ItemCheckedListener itemCheckedListener)
	{
		_itemCheckedListener = itemCheckedListener;
	}

	public interface ItemCheckedListener {
		boolean onGetChecked(int position);
	}

}
