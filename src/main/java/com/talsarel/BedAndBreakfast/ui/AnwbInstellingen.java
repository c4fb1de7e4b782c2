/*
 * A settings screen that binds switches and radio buttons to stored preferences and lets the user
 * check for, download and install a new content database. Each control starts from the stored
 * value in Settings or PIMS and writes back on change. The update button leads through CheckDb,
 * which handles the offline and non-wifi cases, to doCheckDb. doCheckDb records the check dates,
 * fetches database info in the background and, if the server copy is newer, offers a download. The
 * download goes to a ".dl" file that then replaces the database. mDownloadDbTask is the shared
 * state: set while a download runs, it blocks new checks, and every download callback clears it.
 */
package com.talsarel.BedAndBreakfast.ui;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.applicationActivity.AbstractActionBarActivity;
import com.talsarel.BedAndBreakfast.db.ContentDatabaseHelper;
import com.talsarel.BedAndBreakfast.model.Settings;
import com.talsarel.BedAndBreakfast.utils.Utils;
import com.talsarel.framework.misc.DownloadTask;
import com.talsarel.framework.misc.GetDatabaseInfoResult;
import com.talsarel.framework.misc.MiscWebService;
import com.talsarel.framework.misc.MpwEventListener;
import com.talsarel.framework.utils.MpwDialogs;
import com.talsarel.framework.utils.MpwUtils;
import com.talsarel.pims.PIMS;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;

public class AnwbInstellingen extends AbstractActionBarActivity {
	private static final String LOG_TAG = AnwbInstellingen.class.toString();

	private RadioButton mUpdateDbAutomatically;
	private RadioButton mUpdateDbManually;
	private RadioButton mRadioOnline;
	private RadioButton mRadioOffline;
	private TextView mLastUpdateText;
	private Button mUpdateButton;
	private TextView mVersionText;
	/**
	 * Non-null only while a download is running; doCheckDb does nothing while it is set, and each
	 * DownloadTask callback resets it to null.
	 */
	private DownloadTask mDownloadDbTask;
	private CompoundButton mWifiButton;
	private View wifiSwitchLayout;
	private View pimsSwitchLayout;
	private CompoundButton mPimsButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.campings_instellingen);
		
		// Set Switches
		this.wifiSwitchLayout = findViewById(R.id.wifiSwitchLayout);
		this.mWifiButton = (CompoundButton) wifiSwitchLayout.findViewById(R.id.switchButton);
		// The stored flag is the inverse of the switch: the switch is checked when sending on all
		// connections is off, and toggling it stores the negated value.
		this.mWifiButton.setChecked(!Settings.getSendOnAllConnections(this));
		this.mWifiButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Settings.setSendOnAllConnections(AnwbInstellingen.this, !isChecked);
			}
		});
		
		// Set Switches
		this.pimsSwitchLayout = findViewById(R.id.pimsSwitchLayout);
		this.mPimsButton = (CompoundButton) pimsSwitchLayout.findViewById(R.id.switchButton);
		boolean allowBackgoundCommunication = PIMS.getAllowBackgoundCommunication(this);
		Log.e(LOG_TAG, "#### allowBackgoundCommunication: " + allowBackgoundCommunication);
		this.mPimsButton.setChecked(allowBackgoundCommunication);
		this.mPimsButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Log.e(LOG_TAG, "#### setOnCheckedChangeListener; allowBackgoundCommunication: " + isChecked);
				PIMS.setAllowBackgoundCommunication(AnwbInstellingen.this, isChecked);
			}
		});
		
		this.mRadioOnline	=	(RadioButton) findViewById(R.id.settingsRadioOnline);
		// Both map radios reflect one setting. Only the offline button has a listener, so the
		// setting is written only when the offline button's checked state changes.
		this.mRadioOnline.setChecked(!Settings.getShowOfflineMapAt3G(this));
		
		
		this.mRadioOffline	=	(RadioButton) findViewById(R.id.settingsRadioOffline);
		this.mRadioOffline.setChecked(Settings.getShowOfflineMapAt3G(this));
		this.mRadioOffline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Settings.setShowOfflineMapAt3G(AnwbInstellingen.this, isChecked);			}
		});
		mUpdateDbAutomatically	=	(RadioButton) findViewById(R.id.settingsUpdateDbAutomatically);
		// As with the map radios, only the automatic button writes the setting; the manual button
		// just shows its inverse.
		mUpdateDbAutomatically.setChecked(Settings.getAutoUpdateDb(this));
		mUpdateDbAutomatically.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Settings.setAutoUpdateDb(AnwbInstellingen.this, isChecked);
			}
		});
		mUpdateDbManually			=	(RadioButton) findViewById(R.id.settingsUpdateDbManually);
		mUpdateDbManually.setChecked(!Settings.getAutoUpdateDb(this));
		
		this.mUpdateButton	=	(Button) findViewById(R.id.updateButton);
		this.mUpdateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CheckDb();
			}
		});

		this.mVersionText = (TextView) findViewById(R.id.versionText);
		this.mVersionText.setText(MpwUtils.getVersionName(this));

		UpdateLastUpdateText();

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	
	@Override
	protected void onDestroy() {
		FlurryAgent.onEndSession(this);
		super.onDestroy();
	}

	@Override
	public void onDetachedFromWindow() {
		// A download still running when the window goes away is cancelled rather than left to
		// finish.
		if (this.mDownloadDbTask!=null)
			this.mDownloadDbTask.cancel(true);
		
		super.onDetachedFromWindow();
	}

	private void UpdateLastUpdateText() {
		mLastUpdateText = (TextView) findViewById(R.id.lastUpdateText);
		// A stored time of zero or less means no check has been recorded, and the text is cleared.
		if (ContentDatabaseHelper.getLastDbCheck(this).getTimeInMillis() > 0) {
			String dateTimeFormat = DateFormat.getDateInstance(DateFormat.SHORT).format(ContentDatabaseHelper.getLastDbCheck(this).getTime());
			// The date is inserted by replacing the #LastUpdateDate# placeholder in the localized
			// string.
			String infoText = getText(R.string.settings_offdb_update_last_update_date).toString().replace("#LastUpdateDate#", dateTimeFormat);
			mLastUpdateText.setText(infoText);
		} else
			mLastUpdateText.setText(null);
	}

	private void CheckDb() {
		if (!Utils.isInternetConnected(this)) {
			// Without any connection, the user only gets a warning and no check starts.
			MpwDialogs.Message(	this, 
						R.string.menu_offline_warning_message, 
						R.string.menu_offline_warning_title, 
						R.string.menu_offline_warning_ok, null);
		} else {
			if (Utils.isInternetConnected(this) && !Utils.isWifiConnected(this)) {
				// On a connection that is not wifi, doCheckDb runs only from the confirm dialog's
				// listener, so the user is asked before any data is used.
				MpwDialogs.Confirm(
						this, 
						getString(R.string.menu_offlinedb_update_warning_message),
						getString(R.string.menu_offlinedb_update_warning_title),
						getString(R.string.menu_offlinedb_update_warning_ok),
						getString(R.string.menu_offlinedb_update_warning_annuleren),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								doCheckDb();
							}
						});
			} else
				doCheckDb();
		}
	}

	/**
	 * The update failed: the error message offers a retry through CheckDb.
	 */
	private void showUpdateError() {
		MpwDialogs.YesNo(this, R.string.database_update_error_message, 
				R.string.database_update_error_title, 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				// Only the positive button retries, going back through CheckDb so the connectivity
				// checks run again.
				if (button==DialogInterface.BUTTON_POSITIVE)
					CheckDb();
			}
		});
	}

	private void doCheckDb() {
		// A second tap while a download is running is ignored.
		if (mDownloadDbTask == null) {
			// The last-check time is saved before the request, so a check that later fails still
			// counts. The next check is set one week ahead: a check made on the 3rd is next due on
			// the 10th.
			ContentDatabaseHelper.setLastDbCheck(this, Calendar.getInstance());
			Calendar d = Calendar.getInstance();
			d.add(Calendar.WEEK_OF_YEAR, 1);
			ContentDatabaseHelper.setNextDbCheck(this, d);

			// Refreshes the label now, so it shows today's date before the server answers.
			UpdateLastUpdateText();

			new AsyncTask<Void, Void, GetDatabaseInfoResult>() {
				@Override
				protected GetDatabaseInfoResult doInBackground(Void... params) {
					GetDatabaseInfoResult result;
					try {
						// The network call runs in doInBackground, off the UI thread;
						// onPostExecute then runs on the UI thread.
						result = MiscWebService.GetDatabaseInfo(AnwbInstellingen.this);
					} catch (Exception e) {
						e.printStackTrace();
						// A null result leads to the error message in onPostExecute.
						result = null;
					}
					return result;
				}

				@Override
				protected void onPostExecute(final GetDatabaseInfoResult result) {
					// An update is offered only when the server's LastModificationDate is strictly
					// greater than the stored timestamp. An equal or older date gives the
					// up-to-date message, and a null result gives the error dialog.
					if (result != null && result.LastModificationDate>ContentDatabaseHelper.getDbTimeStamp(AnwbInstellingen.this)) {
						MpwDialogs.YesNo(AnwbInstellingen.this, R.string.database_update_ready_download_message, 
								R.string.database_update_ready_download_title, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int button) {
								if (button== DialogInterface.BUTTON_POSITIVE) {
									String dbUrl = result.DatabaseLocation;
									String dbName = getResources().getString(R.string.db_name);
									// The server date is kept as a pending timestamp. It only
									// becomes the database timestamp after the downloaded file has
									// replaced the old one, so a failed download leaves the
									// current timestamp in place.
									ContentDatabaseHelper.setNewDbTimeStamp(AnwbInstellingen.this, result.LastModificationDate);
									// Of the three listeners, the first only clears the task, the
									// second also shows the update error with a retry, and the
									// third installs the downloaded file.
									mDownloadDbTask = new DownloadTask(AnwbInstellingen.this, 
											getText(R.string.database_update_progress).toString(), new MpwEventListener() {
										@Override
										public void onEvent(Object sender) {
											mDownloadDbTask	=	null;
										}
									}, new MpwEventListener() {
										@Override
										public void onEvent(Object sender) {
											mDownloadDbTask	=	null;
											showUpdateError();
										}
									}, new MpwEventListener() {
										@Override
										public void onEvent(Object sender) {
											mDownloadDbTask	=	null;
											
											String dbName = getResources().getString(R.string.db_name);
											File fDl = getDatabasePath(dbName+".dl");
											File f = getDatabasePath(dbName);
											// The shared helper is closed before the file is
											// deleted, so no open connection still refers to the
											// old database.
											ContentDatabaseHelper.closeInstance();
											if (f.exists())
												f.delete();
											// The old file is deleted first, then the download is
											// renamed to the database name.
											fDl.renameTo(f);
											// Promotes the pending timestamp saved before the
											// download, so the next check compares against the
											// installed database.
											ContentDatabaseHelper.setDbTimeStamp(AnwbInstellingen.this, 
																				 ContentDatabaseHelper.getNewDbTimeStamp(AnwbInstellingen.this));
											MpwDialogs.Message(AnwbInstellingen.this, R.string.database_update_success_message, 
													R.string.database_update_success_title, null);
										}
									});
									// Downloads next to the live database under a ".dl" name,
									// leaving the current database usable until the swap.
									mDownloadDbTask.execute(dbUrl, getDatabasePath(dbName+".dl").getPath());
							}
							}
						});
					} else if (result == null)
						showUpdateError();
					else
						MpwDialogs.Message(AnwbInstellingen.this, R.string.database_update_already_uptodate_message, R.string.database_update_already_uptodate_title, null);
				}
			}.execute();
		}
	}
}
