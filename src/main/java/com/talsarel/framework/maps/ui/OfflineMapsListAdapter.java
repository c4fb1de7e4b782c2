/*
 * Builds the list rows for offline maps. Each row shows the map name, a file-size line, and either
 * a download or a delete icon depending on whether the map is already downloaded. Filler entries
 * get a footer layout instead. Clicking a regular row passes the row view and its map to the
 * listener set through setItemClickListener, which is read at click time, so it can be set after
 * rows exist.
 */
package com.talsarel.framework.maps.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsarel.framework.R;
import com.talsarel.framework.maps.OfflineMap;
import com.talsarel.framework.maps.OfflineMapList;

public class OfflineMapsListAdapter extends ArrayAdapter<OfflineMap> {

	private LayoutInflater inflater;
	private OfflineMapList offlineMaps;
	/**
	 * Holds the most recently inflated regular row; each getView call overwrites it.
	 */
	private View view;
	private int itemLayoutResource = R.layout.maps_ui_offlinemapslist_item;
	private Context context;
	private OfflineMapNotifyListener itemClickListener;
	private int mDownloadIcon;
	private int mDeleteIcon;

	public OfflineMapsListAdapter(Context context, OfflineMapList list, int itemLayout, int downloadIcon, int deleteIcon) {
		// Resource id 0 is passed because getView inflates its own layouts and never uses
		// ArrayAdapter's default row.
		super(context, 0, list);
		this.context = context;
		itemLayoutResource = itemLayout;
		offlineMaps = list;
		mDownloadIcon = downloadIcon;
		mDeleteIcon = deleteIcon;
	}

	// getView is called each time a row item is drawn
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final OfflineMap offlineMap = this.offlineMaps.get(position);

		if (this.inflater == null)
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View row;
		// Filler rows get no click listener and no data, so tapping them does nothing.
		if (offlineMap.isFiller) {
			// this is an empty row filler for listview
			row = this.inflater.inflate(R.layout.maps_ui_offlinemapslist_footeritem, null);

		} else {
			// show a regular row item

			// load row xml layout using inflater

			this.view = this.inflater.inflate(itemLayoutResource, null);
			// assign a click event listener for this row object
			this.view.setOnClickListener(new View.OnClickListener() {	    	 
				@Override
				public void onClick(View v) {
					if (itemClickListener != null) {
						itemClickListener.onNotify(v, offlineMap);
					}
				}
			});

			if (offlineMap != null) {

				// fill in your items

				TextView text = (TextView) this.view.findViewById(R.id.offlinemapslist_item_name);
				text.setText(offlineMap.MapName);

				TextView text1 = (TextView) this.view.findViewById(R.id.offlinemapslist_item_size);
				// The string resource holds the token #FileSize#, which is replaced here by the
				// map's size text.
				String s = getContext().getText(R.string.offlinemap_download_file_size).toString().replace("#FileSize#", offlineMap.MapFileSize);
				text1.setText(s);

				// fill in image
				ImageView downloadIconImage = (ImageView) this.view.findViewById(R.id.offlinemapslist_item_image_download);
				ImageView deleteIconImage = (ImageView) this.view.findViewById(R.id.offlinemapslist_item_image_delete);
				boolean isDownloaded = offlineMap.isDownloaded();

				downloadIconImage.setImageResource(mDownloadIcon);
				// The two icons exclude each other: a downloaded map shows only the delete icon,
				// any other map only the download icon.
				if (isDownloaded) {
					downloadIconImage.setVisibility(View.GONE);
				} else {
					downloadIconImage.setVisibility(View.VISIBLE);
				}

				deleteIconImage.setImageResource(mDeleteIcon);
				if (isDownloaded) {
					deleteIconImage.setVisibility(View.VISIBLE);
				} else {
					deleteIconImage.setVisibility(View.GONE);
				}

			}

			row = this.view;
		}

		return row;
	}

	public void setItemClickListener(OfflineMapNotifyListener listener) {
		this.itemClickListener = listener;
	}

}
