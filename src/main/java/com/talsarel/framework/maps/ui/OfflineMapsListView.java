/*
 * Shows offline maps in a list and lets the user download or delete them. refresh fetches the map
 * list in the background and merges local status from the database, or falls back to the database
 * alone. It then applies the optional filter and installs an OfflineMapsListAdapter. Row clicks go
 * to onOfflineMapItemClickAction, which asks for confirmation and then either starts downloadMap
 * or deletes the local file. At most one DownloadTask is held in mDownloadTask, and listeners set
 * on this view report clicks, finished downloads, errors and deletions.
 */
package com.talsarel.framework.maps.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.talsarel.framework.R;
import com.talsarel.framework.db.MpwDatabaseHelper;
import com.talsarel.framework.maps.MapsWebService;
import com.talsarel.framework.maps.OfflineMap;
import com.talsarel.framework.maps.OfflineMapList;
import com.talsarel.framework.misc.DownloadTask;
import com.talsarel.framework.misc.MpwEventListener;
import com.talsarel.framework.settings.MpwSettings;
import com.talsarel.framework.utils.MpwDialogs;
import com.talsarel.framework.utils.MpwServerUtils;
import com.talsarel.framework.utils.MpwUtils;

import java.io.File;

/** 
 * A listview of offline maps with actions for download etc.
 * 
 */
@SuppressLint("NewApi")
public class OfflineMapsListView extends FrameLayout {

	public final static int OFFLINE_MAPS_DEST_DB = 0;
	public final static int OFFLINE_MAPS_DEST_FILE = 1;

	/**
	 * A filter for the offline maps list.
	 *
	 */
	public interface FilterOfflineMapsListener {
		/**
		 * 
		 * Filter event.
		 *
		 * @param sender
		 * @return the filtered map List
		 */
		public OfflineMapList onFilter(View sender, OfflineMapList mapsList);
	}

	/**
	 * A progress listener.
	 *
	 */
	public interface ProgressListener {

		/**
		 * 
		 * Progress event.
		 *
		 * @param sender
		 * @param progress the current progress
		 */
		public void onProgress(View sender, int progress);
	}

	private OfflineMapNotifyListener mClickListener;
	private OfflineMapNotifyListener mNotifyListener;
	private OfflineMapNotifyListener mErrorListener;
	private OfflineMapNotifyListener mMapDeletedListener;
	private FilterOfflineMapsListener mFilterOfflineMapsListener;

	protected LayoutInflater inflater;
	private ProgressDialog mProgress;
	private ProgressDialog mDownloadProgress;
	private DownloadTask mDownloadTask;
	private OfflineMap mCurrentOfflineMap;

	private View mContent;
	private ListView mListView;
	public MapsWebService mapsWebservice;

	/**
	 * When true, refresh resizes the content view to the total height of all rows.
	 */
	private boolean mAutoHeight = false;

	/**
	 * When true, refresh appends a filler OfflineMap, which the adapter draws with the footer
	 * layout.
	 */
	private boolean mAddFiller = false;

	private int mLayout;
	private int mItemLayout;
	private int mItemHeight;
	private int mDownloadIcon;
	private int mDeleteIcon;

	/**
	 * Set by refresh from the item count before any filler is added; stays false until a refresh
	 * installs a list.
	 */
	private boolean mHasItems = false;


	public OfflineMapsListView(Context context) {
		super(context);
		init(context, null);
	}

	public OfflineMapsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public OfflineMapsListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {

		// Load attributes (indices into R.styleable.OfflineMapsListView)
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OfflineMapsListView);
		try {
			mAutoHeight = a.getBoolean(0, false);
			mAddFiller = a.getBoolean(4, false);

			mLayout = a.getResourceId(1, R.layout.maps_ui_offlinemapslist);
			mItemLayout = a.getResourceId(2, R.layout.maps_ui_offlinemapslist_item);
			TypedValue itemHeight = a.peekValue(3);
			// A dimension value is converted from pixels back to dp, e.g. 90 px at density 1.5
			// gives 60. A plain integer is taken as dp directly and defaults to 60.
			if (itemHeight != null && itemHeight.type == TypedValue.TYPE_DIMENSION) {
				mItemHeight = Math.round(a.getDimension(3, 0) / context.getResources().getDisplayMetrics().density);
			} else {
				mItemHeight = a.getInt(3, 60);
			}

			mDownloadIcon = a.getResourceId(5, R.drawable.offlinemap_icon_download);
			mDeleteIcon = a.getResourceId(6, R.drawable.offlinemap_icon_delete);


		} finally {
			a.recycle();
		}

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The chosen layout must contain a ListView with id offlinemapslist_listview, which all
		// later list operations use.
		mContent = inflater.inflate(mLayout, null);
		this.addView(mContent);
		mListView = (ListView) mContent.findViewById(R.id.offlinemapslist_listview);

	}

	/**
	 * Cancel the download task if any.
	 */
	@Override
	protected void onDetachedFromWindow() {
		if (mDownloadTask != null)
			mDownloadTask.cancel(true);
		super.onDetachedFromWindow();
	}

	/**
	 * Refresh this offline maps list : download the offline map information
	 * from web service ( progress ) and load the listview
	 */
	public void refresh() {
		// A call while the busy dialog is showing only dismisses it and starts no second fetch;
		// the running task still finishes and installs its list.
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		} else {
			mProgress = MpwDialogs.Busy(getContext(), R.string.offlinemap_refresh_progress, false);

			if(mListView== null) {
				mListView = (ListView) mContent.findViewById(R.id.offlinemapslist_listview);
			}

			// get the offline maps from web service.
			new AsyncTask<Void, Void, OfflineMapList>() {
				@Override
				protected OfflineMapList doInBackground(Void... v) {
					OfflineMapList onLineMaps = null;
					try {
						// Any failure of the web request becomes null, so onPostExecute can fall
						// back to the database.
						onLineMaps = MapsWebService.GetOfflineMapsInfo(getContext());
					} catch (Exception e1) {
						e1.printStackTrace();
						onLineMaps = null;
					}
					return onLineMaps;
				}

				@Override
				protected void onPostExecute(OfflineMapList onLineMaps) {

					// onPostExecute runs on the UI thread, so the list and dialogs can be touched
					// here. The finally block dismisses the busy dialog on every exit, including
					// the early return.
					try {
						// Add offline maps from database : status downloaded etc
						SQLiteDatabase db = MpwDatabaseHelper.getInstance(getContext());
						// With no online list, local maps from the database are shown if there are
						// any. Otherwise an error message appears and the current adapter is left
						// as it was.
						if (onLineMaps == null) {
							// no offline maps from online source
							// try to load local offline maps from db
							boolean hasLocalOfflineMaps = OfflineMapList.hasMaps(db);
							if (hasLocalOfflineMaps) {
								onLineMaps = OfflineMapList.fromDatabase(db);
							} else {
								MpwDialogs.Message(getContext(), R.string.offlinemap_offline_error, R.string.dialog_error_title, null);
								return;
							}

						} else {
							// merge offline maps from database
							onLineMaps.merge(db);
						}

						if (mFilterOfflineMapsListener != null) {
							// The filter may return a different list, and its result is used from
							// here on.
							onLineMaps = mFilterOfflineMapsListener.onFilter(OfflineMapsListView.this, onLineMaps);
						}

						// Counted before the filler is added, so getHasItems reflects real maps
						// only.
						mHasItems = (onLineMaps.size() > 0);
						
						if (mAddFiller) {
							onLineMaps.add(new OfflineMap(true));
						}

						// Create adapter
						OfflineMapsListAdapter adapter = new OfflineMapsListAdapter(getContext(), onLineMaps, mItemLayout, mDownloadIcon, mDeleteIcon);
						adapter.setItemClickListener(new OfflineMapNotifyListener()
						{
							@Override
							public void onNotify(View v, OfflineMap offlineMap) {
								if (mDownloadProgress == null) {
									// no task running
									onOfflineMapItemClickAction(offlineMap);
								}

							}
						});

						mListView.setAdapter(adapter);
						if (mAutoHeight) {
							ViewGroup.LayoutParams lp = mContent.getLayoutParams();
							// Height is the row count times the item height, in dp converted to
							// pixels, plus one divider between each pair of rows. For example, 3
							// rows at 60 dp give 180 dp plus 2 divider heights. The count includes
							// the filler row when one was added.
							lp.height = MpwUtils.dpToPx(getContext(), adapter.getCount() * mItemHeight);
							if (adapter.getCount() > 0) {
								lp.height += (adapter.getCount() - 1) * mListView.getDividerHeight();
							}
							mContent.setLayoutParams(lp);
							mContent.requestLayout();
						}

					} finally {
						if (mProgress != null) {
							mProgress.dismiss();
							mProgress = null;
						}
					}
				}
			}.execute();
		}
	}

	private void onOfflineMapItemClickAction(final OfflineMap offlineMap) {
		// Maps not yet downloaded are offered for download, and downloaded maps for deletion.
		// mClickListener fires only on the download path.
		if (!offlineMap.isDownloaded()) {

			if (mClickListener != null) {
				mClickListener.onNotify(this, offlineMap);
			}

			String message = getContext().getText(R.string.offlinemap_download_warning_download_map_message).toString();
			// The mobile-data warning is chosen only when a connection exists and it is not Wi-Fi.
			// With no connection, the default message is kept.
			if (MpwServerUtils.isInternetConnected(getContext())) {
				if (!MpwServerUtils.isWifiConnected(getContext())) {
					message = getContext().getText(R.string.offlinemap_download_warning_download_map_message_3g).toString();					
				}
			}
			
			// confirm download
			MpwDialogs.Confirm(getContext(),
					message, getContext().getText(R.string.offlinemap_download_warning_download_map_title),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Stored before downloadMap runs, because that method and the download
					// callbacks read the current map from this field.
					mCurrentOfflineMap = offlineMap;
					try {
						downloadMap();
					} catch (Exception e) {
						MpwDialogs.Error(getContext(), R.string.offlinemap_download_error);
					}
				}
			});


		} else {

			MpwDialogs.Confirm(getContext(), R.string.offlinemap_download_warning_delete_map_message, R.string.offlinemap_download_warning_delete_map_title, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The notifyDataSetChanged that follows redraws the rows, so their icons are
					// recomputed from isDownloaded.
					offlineMap.deleteDownloadedFile();

					((OfflineMapsListAdapter)mListView.getAdapter()).notifyDataSetChanged();

					if (mMapDeletedListener != null) {
						mMapDeletedListener.onNotify(OfflineMapsListView.this, offlineMap);
					}
				}

			});


		}

	}

	private void downloadMap() throws Exception {
		// Only one download runs at a time; while mDownloadTask is set, further calls do nothing.
		if (mDownloadTask == null) {
			// create download task
			mDownloadTask = new DownloadTask(getContext(),
					R.string.offlinemap_download_progress_download_map_message,
					new MpwEventListener() {
				// Each of the three callbacks clears mDownloadTask so that a later click can start
				// a new download. This one does nothing else.
				@Override
				public void onEvent(Object source) {
					mDownloadTask = null;
				}
			},
			new MpwEventListener() {
				@Override
				public void onEvent(Object source) {
					// This callback reports the failure with an error dialog and passes the
					// current map to the error listener.
					MpwDialogs.Error(getContext(), R.string.offlinemap_download_error);
					if (mErrorListener != null) {
						mErrorListener.onNotify(OfflineMapsListView.this, mCurrentOfflineMap);
					}

					mDownloadTask = null;
				}
			},
			new MpwEventListener() {
				// This callback redraws the list so the finished map shows its delete icon, then
				// passes the current map to the downloaded listener.
				@Override
				public void onEvent(Object source) {

					((OfflineMapsListAdapter)mListView.getAdapter()).notifyDataSetChanged();

					// raise event
					if (mNotifyListener != null) {
						mNotifyListener.onNotify(OfflineMapsListView.this, mCurrentOfflineMap);
					}

					mDownloadTask = null;
				}
			});

			// choose the destination directory
			File sdRoot = null;
			// A non-empty directory from MpwSettings takes precedence; otherwise maps go to an
			// osmdroid folder on external storage.
			if ((MpwSettings.offlineMapDirectory != null)&&(MpwSettings.offlineMapDirectory.length() > 0)) {
				sdRoot = new File(MpwSettings.offlineMapDirectory);
			} else {
				sdRoot = new File(Environment.getExternalStorageDirectory(),"osmdroid"); // osmdroid data path
			}

			// check if root path exists then create it
			if (!sdRoot.exists() || !sdRoot.isDirectory()) {
				// mkdir creates only the last path element. If it fails, an error is shown but the
				// download still proceeds.
				if (!sdRoot.mkdir()) {
					// create dir error                  
					MpwDialogs.Error(getContext(), getContext().getText(R.string.offlinemap_create_dir_error));


				}
			} 
			// Only a mounted or shared storage state is accepted. Otherwise the task is dropped
			// and the exception reaches the confirm handler, which shows a download error.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) &&
					!Environment.getExternalStorageState().equals(Environment.MEDIA_SHARED) ) {
				mDownloadTask = null;
				throw new Exception("Cannot write to the phone's storage!");
			}

			// extract the file name
			String filename = mCurrentOfflineMap.MapFile.substring(mCurrentOfflineMap.MapFile.lastIndexOf('/') + 1);
			Log.e("OfflineMapsListView", "##### mCurrentOfflineMap.MapFile: " + mCurrentOfflineMap.MapFile);
			// The target name is the text after the last slash of MapFile, e.g. maps/north.map
			// gives north.map. The task receives the source and the full destination path.
			mDownloadTask.execute(mCurrentOfflineMap.MapFile, new File(sdRoot, filename).toString());
		}

	}

	/**
	 * Fires when the row of a map not yet downloaded is clicked, before the download confirmation.
	 */
	public void setOfflineMapClickListener(OfflineMapNotifyListener listener) {
		mClickListener = listener;
	}

	public void setMapDownloadedListener(OfflineMapNotifyListener listener) {
		mNotifyListener = listener;
	}

	public void setMapDownloadErrorListener(OfflineMapNotifyListener listener) {
		mErrorListener = listener;
	}

	/**
	 * This listener event occurs when the map has been deleted from the phone's storage.
	 * @param listener
	 */
	public void setMapDeletedListener(OfflineMapNotifyListener listener) {
		mMapDeletedListener = listener;
	}

	/**
	 * Applied on each refresh, after the database step and before the filler row is added.
	 */
	public void setFilterOfflineMapsListener(FilterOfflineMapsListener listener) {
		mFilterOfflineMapsListener = listener;
	}

	public boolean getHasItems() {
		return mHasItems;
	}

	public MapsWebService getMapsWebservice() {
		return mapsWebservice;
	}

	public void setMapsWebservice(MapsWebService mapsWebservice) {
		this.mapsWebservice = mapsWebservice;
	}


}
