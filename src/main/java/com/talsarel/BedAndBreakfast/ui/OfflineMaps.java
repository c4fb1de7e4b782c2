/*
 * Shows the offline map list, logs each list event to Flurry with the map's name, and decides how
 * the screen closes. A successful download sets mRestartApp, and leaving by back or home then
 * shows a restart message and finishes with result code 99; without a download it just finishes.
 * Deleting a map sets the AnwbList reloadData and initOfflineMap flags.
 */
package com.talsarel.BedAndBreakfast.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.applicationActivity.AbstractActionBarActivity;
import com.talsarel.framework.maps.OfflineMap;
import com.talsarel.framework.maps.ui.OfflineMapNotifyListener;
import com.talsarel.framework.maps.ui.OfflineMapsListView;
import com.talsarel.framework.settings.MpwSettings;
import com.talsarel.framework.utils.MpwDialogs;
import com.talsarel.framework.utils.MpwFileUtils;

import java.util.HashMap;

public class OfflineMaps extends AbstractActionBarActivity {

	private OfflineMapsListView mListView;
	/**
	 * Set once any download succeeds and never cleared, so one success is enough to bring up the
	 * restart prompt on leaving.
	 */
	private boolean mRestartApp = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offlinemaps);

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		// Points the shared offline map directory setting at this app's files folder, in onCreate
		// so it is set before onResume's first refresh.
		MpwSettings.offlineMapDirectory = MpwFileUtils.getAppFilesDir(this).getAbsolutePath();

		mListView = (OfflineMapsListView) findViewById(R.id.offlinemaps_listview);

		mListView.setOfflineMapClickListener(new OfflineMapNotifyListener() {
			@Override
			public void onNotify(View view, OfflineMap map) {
				HashMap<String, String> eventAttributes = new HashMap<String, String>();
				eventAttributes.put("land", map.MapName);
				FlurryAgent.logEvent("offline_kaarten_downloaden_land", eventAttributes);
			}
		});

		mListView.setMapDownloadedListener(new OfflineMapNotifyListener() {
			@Override
			public void onNotify(View view, OfflineMap map) {
				mRestartApp = true;
				HashMap<String, String> eventAttributes = new HashMap<String, String>();
				eventAttributes.put("land", map.MapName);
				FlurryAgent.logEvent("actie_offline_kaart_downloaden_succes", eventAttributes);
			}
		});

		mListView.setMapDownloadErrorListener(new OfflineMapNotifyListener() {
			@Override
			public void onNotify(View view, OfflineMap map) {
				HashMap<String, String> eventAttributes = new HashMap<String, String>();
				eventAttributes.put("land", map.MapName);
				FlurryAgent.logEvent("actie_offline_kaart_downloaden_fout", eventAttributes);
			}
		});

		mListView.setMapDeletedListener(new OfflineMapNotifyListener() {
			@Override
			public void onNotify(View view, OfflineMap map) {
				AnwbList.reloadData = true;
				AnwbList.initOfflineMap = true;

				HashMap<String, String> eventAttributes = new HashMap<String, String>();
				eventAttributes.put("land", map.MapName);
				FlurryAgent.logEvent("offline_kaarten_verwijderen_land", eventAttributes);
			}
		});

		FlurryAgent.logEvent("info_offline_kaarten");
	}

	@Override
	protected void onResume() {
		// The list is refreshed on every resume, so changes made while away show up.
		mListView.refresh();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		FlurryAgent.onEndSession(this);
		super.onDestroy();
	}

	/**
	 * Back and the home button share one exit path, so both show the restart prompt when needed.
	 */
	@Override
	public void onBackPressed() {
		home();
	}

	@Override
	public void onHomeClick() {
		home();
	};

	private void home() {
		if (mRestartApp) {
			// Result 99 and finish happen only from the dialog's button, so the caller learns of
			// the download only after the user has closed the message.
			MpwDialogs.Message(OfflineMaps.this, R.string.restart_app_message, R.string.restart_app_title, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					OfflineMaps.this.setResult(99);
					OfflineMaps.this.finish();
				}
			});
		} else {
			finish();
		}
	}
}
