/*
 * Adapts a list of SearchResultItem objects into two kinds of rows: result rows, and separator
 * rows that show only a title. addSeparatorItem records the index of each separator in a sorted
 * set, and getItemViewType checks that set so the list knows which layout each position needs.
 * getView inflates the matching layout and picks which text goes where from the item's inRegion,
 * inCity and inName flags. Every text view gets a font loaded once from the app's assets.
 */
package com.talsarel.BedAndBreakfast.adapter;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.adapter.viewHolder.AutosuggestElementHolder;
import com.talsarel.BedAndBreakfast.model.SearchResultItem;

import java.util.LinkedList;
import java.util.TreeSet;

public class AutosuggestAdapter extends ArrayAdapter<SearchResultItem> {
	
	// Members used for row type
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;
	private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

	/**
	 * This is the same list object the constructor hands to the base adapter, so items appended
	 * here are also in the base adapter's list.
	 */
	private LinkedList<SearchResultItem> mData = null;
	private LayoutInflater vi;
	/**
	 * Holds the indices of separator rows. These stay correct only while items are appended at the
	 * end, because nothing here shifts them when items move.
	 */
	private TreeSet<Integer> mSeparatorsSet = null;
	/**
	 * Set at the start of each getView call and read only during that call.
	 */
	private SearchResultItem currentSearchResultDestination;

	private Typeface antsanor;

	public AutosuggestAdapter(Activity activityContext, int textViewResourceId, LinkedList<SearchResultItem> objects) {
		super(activityContext, textViewResourceId, objects);

		mData = objects;
		vi = LayoutInflater.from(activityContext);
		mSeparatorsSet = new TreeSet<Integer>();

		AssetManager asset_manager = activityContext.getAssets();
		antsanor = Typeface.createFromAsset(asset_manager, "fonts/antsanor.ttf");
	}

	/*
	 * Getters
	 */
	public LinkedList<SearchResultItem> getItems() {
		return mData;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// For example, after addItem(a) and then addSeparatorItem(b), position 0 is TYPE_ITEM and
		// position 1 is TYPE_SEPARATOR.
		return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	public void addItem(final SearchResultItem item) {
		mData.add(item);
		notifyDataSetChanged();
	}

	public void addSeparatorItem(final SearchResultItem item) {
		mData.add(item);
		// save separator position
		mSeparatorsSet.add(mData.size()-1);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData != null ? mData.size() : 0;
	}

	@Override
	public SearchResultItem getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever rows move or the adapter is
		// cleared.
		return position;
	}

	@Override
	public void clear() {
		// Both the list and the separator set are emptied, or recreated if null, so no stale
		// separator index can match a new item.
		if (mData!=null) {
			mData.clear();	
		} else {
			mData=new LinkedList<SearchResultItem>();
		}

		if (mSeparatorsSet!=null) {
			mSeparatorsSet.clear();
		} else {
			mSeparatorsSet=new TreeSet<Integer>();
		}

		// The base clear also tells observers that the data changed.
		super.clear();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		AutosuggestElementHolder viewHolder = null;

		currentSearchResultDestination = mData.get(position);

		// For a null item no view is built, and convertView is returned as it was passed in.
		if (currentSearchResultDestination != null) {
			int type = getItemViewType(position);
			switch (type) {

			case TYPE_ITEM:
				// A fresh row is inflated on every call, so each row gets its own holder rather
				// than reusing convertView's.
				v = vi.inflate(R.layout.listing_row_search_result, null);

				viewHolder = createViewHolder(v);

				// The flags are tested in order and the first true one wins. inRegion shows region
				// over country, inCity shows city over "region, country", and inName shows name
				// over "city, region, country".
				if (currentSearchResultDestination.inRegion) {
					viewHolder.location.setText(currentSearchResultDestination.country);
					viewHolder.name.setText(currentSearchResultDestination.region);				
					viewHolder.location.setVisibility(View.VISIBLE);
				} else if (currentSearchResultDestination.inCity) {
					viewHolder.location.setText(new StringBuilder(currentSearchResultDestination.region).append(", ").append(currentSearchResultDestination.country).toString());
					viewHolder.name.setText(currentSearchResultDestination.city);				
					viewHolder.location.setVisibility(View.VISIBLE);
				} else if (currentSearchResultDestination.inName) {
					viewHolder.location.setText(new StringBuilder(currentSearchResultDestination.city).append(", ").append(currentSearchResultDestination.region).append(", ").append(currentSearchResultDestination.country).toString());
					viewHolder.name.setText(currentSearchResultDestination.name);
					viewHolder.location.setVisibility(View.VISIBLE);
				} else {
					viewHolder.location.setVisibility(View.GONE);
					viewHolder.name.setText(currentSearchResultDestination.name);	
				}

				viewHolder.name.setVisibility(View.VISIBLE);

				break;

			case TYPE_SEPARATOR:
				v = vi.inflate(R.layout.seperator_item, null);
				viewHolder = createSeperatorViewHolder(v);

				// A separator row shows the item's name as its title.
				viewHolder.title.setText(currentSearchResultDestination.name);
			}
			v.setTag(viewHolder);
		}
		return v;

	}

	private AutosuggestElementHolder createSeperatorViewHolder(View v) {
		AutosuggestElementHolder viewHolder = new AutosuggestElementHolder();
		viewHolder.title = (TextView) v.findViewById(R.id.row_title);
		viewHolder.title.setTypeface(antsanor);

		return viewHolder;
	}

	private AutosuggestElementHolder createViewHolder(View v) {
		AutosuggestElementHolder viewHolder = new AutosuggestElementHolder();

		viewHolder.name = (TextView) v.findViewById(R.id.row_name);
		viewHolder.name.setTypeface(antsanor);

		viewHolder.location = (TextView) v.findViewById(R.id.row_location);
		viewHolder.location.setTypeface(antsanor);

		return viewHolder;
	}

}
