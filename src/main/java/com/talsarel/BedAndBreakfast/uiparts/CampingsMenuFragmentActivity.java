/*
 * Drives the app's slide-out main menu. Once the activity is attached to its window, each menu
 * entry gets a click handler that opens a screen, often only after a connectivity check, and the
 * header image passes its touches to a gesture detector. Horizontal flings on that image are
 * recorded as a list of directions. The pattern right, right, left, right sets a test flag and
 * shows a trial entry whose dialog resets or expires the trial on the server and on the device,
 * then exits the process. The offline-maps screen is started for a result so that a restart code
 * can finish this activity and relaunch the splash screen through the alarm service.
 */
package com.talsarel.BedAndBreakfast.uiparts;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.db.DBM;
import com.talsarel.BedAndBreakfast.model.PromotionsList;
import com.talsarel.BedAndBreakfast.model.Settings;
import com.talsarel.BedAndBreakfast.ui.AnwbFavorieten;
import com.talsarel.BedAndBreakfast.ui.AnwbInstellingen;
import com.talsarel.BedAndBreakfast.ui.AnwbList;
import com.talsarel.BedAndBreakfast.ui.AnwbSplash;
import com.talsarel.BedAndBreakfast.ui.DisclaimerActivity;
import com.talsarel.BedAndBreakfast.ui.OfflineMaps;
import com.talsarel.BedAndBreakfast.ui.OtherAppsActivity;
import com.talsarel.BedAndBreakfast.ui.RegisterNewsLetter;
import com.talsarel.BedAndBreakfast.utils.Utils;
import com.talsarel.framework.activity.AbstractMenuPimsFragmentActivity;
import com.talsarel.framework.iap.IAPWebService;
import com.talsarel.framework.misc.MpwEventListener;
import com.talsarel.framework.settings.MpwSettings;
import com.talsarel.framework.utils.MpwDialogs;
import com.talsarel.framework.utils.MpwServerUtils;
import com.talsarel.framework.utils.MpwUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class CampingsMenuFragmentActivity extends AbstractMenuPimsFragmentActivity implements GestureDetector.OnGestureListener {
	
	// ======================================================================= //
	// Constants                                                               //
	// ======================================================================= //
	
	private static final String LOG_TAG = CampingsMenuFragmentActivity.class.toString();
	
	// Used to get the result of the offline maps activity in order to restart the app.
	public static final int REQUESTCODE_OFFLINE_MAPS = 2000;
	/**
	 * Result code which, when it comes back for REQUESTCODE_OFFLINE_MAPS, makes onActivityResult
	 * finish this activity and schedule the splash screen.
	 */
	public static final int RESULT_RESTART = 99;
	
	
	// ======================================================================= //
	// UI elements                                                             //
	// ======================================================================= //
	
	private GestureDetector mDetector;
	
	
	// ======================================================================= //
	// Members                                                                 //
	// ======================================================================= //
	
	private ArrayList<Integer> mUnlockSequence = new ArrayList<Integer>();
	
	
	// ======================================================================= //
	// Activity event handlers                                                 //
	// ======================================================================= //

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity is its own OnGestureListener, so flings seen by this detector reach onFling
		// below; the detector must exist before onAttachedToWindow installs the touch listener
		// that feeds it.
		mDetector = new GestureDetector(this, this);
	}
	
	@Override
	protected void onResume() {
		// Runs on every return to the foreground, so the promotions entry follows the current
		// connection state and stored promotions.
		showOrHidePromotionsButton();
		super.onResume();
	}

	@Override
	public void onAttachedToWindow() {
		// Every menu listener is attached here, and each findViewById call expects its id to exist
		// in the layout already set on this activity.
		super.onAttachedToWindow();
		
		findViewById(R.id.searchCampingsImage).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event){
				// The detector reports the down event as unhandled because onDown returns false,
				// so onTouch returns true and the image keeps receiving the rest of the gesture; a
				// detected fling returns true, so that event is passed on to the view's own
				// handling.
				return !mDetector.onTouchEvent(event);
			}
		});
		
		findViewById(R.id.searchCampingsMenuButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The menu is toggled at once, while the list screen is opened later from the
				// background thread below.
				menu.toggle();

				// AnwbList.reset(..., false) runs off the UI thread, followed by a 350 ms pause;
				// the activity is then started back on the UI thread through runOnUiThread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Reset Anwb list with filters
						AnwbList.reset(CampingsMenuFragmentActivity.this, false);

						try {Thread.sleep(350);} catch (InterruptedException e) {e.printStackTrace();}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Show main activity
								startActivity(new Intent(CampingsMenuFragmentActivity.this, AnwbList.class));
							}
						});
					}
				})
				.start();
				
                // Flurry event log
                FlurryAgent.logEvent("home_zoekopcamping");
			}
		});
				
		// Favourites open with CLEAR_FORM_DATA set to true and need no connection.
		findViewById(R.id.favorietenMenuButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flurry event log
				FlurryAgent.logEvent("home_favorieten");
				// Show favorites activity
				startActivity(new Intent(CampingsMenuFragmentActivity.this, AnwbFavorieten.class).putExtra("CLEAR_FORM_DATA", true));
			}
		});
		
		// Hide promotions button if necessary
		showOrHidePromotionsButton();
		// Show promotions button
		findViewById(R.id.promotiesMenuButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When offline, only a warning is shown, but menu.toggle() and the event log
				// further down still run in both branches.
				if (!Utils.isInternetConnected(CampingsMenuFragmentActivity.this)) {
					MpwDialogs.Message(CampingsMenuFragmentActivity.this, R.string.menu_offline_warning_message, R.string.menu_offline_warning_title, R.string.menu_offline_warning_ok, null);
				} else {
					// The busy dialog is dismissed only from the refresh callback below, once the
					// promotions list has been reloaded.
					final ProgressDialog busy = MpwDialogs.Busy(CampingsMenuFragmentActivity.this, R.string.action_get_acties, false);
					
					// Unlike the search entry, this calls reset with true, waits 200 ms and then
					// refreshes the promotions; the callback posts its dialog and activity work to
					// the UI thread with runOnUiThread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Reset Anwb list with filters
							AnwbList.reset(CampingsMenuFragmentActivity.this, true);

							try {Thread.sleep(200);} catch (InterruptedException e) {e.printStackTrace();}

							PromotionsList.refreshList(CampingsMenuFragmentActivity.this, new MpwEventListener() {
								@Override
								public void onEvent(Object sender) {
									
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Dismiss busy dialog
											if (busy != null && busy.isShowing()) busy.dismiss();
											// Show main activity
											startActivity(new Intent(CampingsMenuFragmentActivity.this, AnwbList.class));
										}
									});
								}
							});
						}
					})
					.start();
				}
				
				// Reached right after the thread starts, so the menu toggles while the promotions
				// are still loading.
				menu.toggle();
				
                // Flurry event log
                FlurryAgent.logEvent("home_promoties");
			}
		});
		
		// Started for a result so that onActivityResult can react to RESULT_RESTART from this
		// screen.
		findViewById(R.id.offlineKaartenMenuButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isInternetConnected(CampingsMenuFragmentActivity.this)) {
					showOfflineMessage();
				} else {
					startActivityForResult(new Intent(CampingsMenuFragmentActivity.this, OfflineMaps.class), REQUESTCODE_OFFLINE_MAPS);
				}
			}
		});

		// The newsletter and other-apps entries follow the same pattern: show the offline message,
		// or else open their screen.
		findViewById(R.id.newsLetterMenuButton).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if (!Utils.isInternetConnected(CampingsMenuFragmentActivity.this)) {
					showOfflineMessage();
				} else {
					startActivity(new Intent(CampingsMenuFragmentActivity.this, RegisterNewsLetter.class));
				}
			}
		});
		
		findViewById(R.id.instellingenMenuButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Flurry event log
                FlurryAgent.logEvent("home_instellingen");
				// Show configuration activity
				startActivity(new Intent(CampingsMenuFragmentActivity.this, AnwbInstellingen.class));
			}
		});

		findViewById(R.id.otherAppsMenuButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Utils.isInternetConnected(CampingsMenuFragmentActivity.this)) {
					showOfflineMessage();
				} else {
					startActivity(new Intent(CampingsMenuFragmentActivity.this, OtherAppsActivity.class));
				}
			}
		});
		
		// getMarkAndModel is called before DBM.manufacturer and DBM.model are read into the mail
		// body below; the #AppVersion#, #OsVersion# and #DeviceModel# placeholders in the string
		// resource are replaced, and any that are absent leave the text unchanged.
		findViewById(R.id.feedbackMenuButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){

				// Retrieve phone model
				DBM.getMarkAndModel();
				
				// Create email and allow sending
				Utils.doCreateEmail(
						CampingsMenuFragmentActivity.this,
						CampingsMenuFragmentActivity.this.getString(R.string.feedback_email_recipient),
						CampingsMenuFragmentActivity.this.getString(R.string.feedback_email_subject),
						CampingsMenuFragmentActivity.this.getString(R.string.feedback_email_body)
							.replace("#AppVersion#", MpwUtils.getVersionName(CampingsMenuFragmentActivity.this))
							.replace("#OsVersion#", Build.VERSION.RELEASE)
							.replace("#DeviceModel#", DBM.manufacturer + " " + DBM.model));
			}
		});
		
		findViewById(R.id.disclaimerMenuButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				startActivity(new Intent(CampingsMenuFragmentActivity.this, DisclaimerActivity.class));
			}
		});
		
		// This entry is the one that checkUnlockSequence makes visible.
		findViewById(R.id.menuTrialExpiration).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doTrialExpiration();
			}
		});
		
	}
	
	// Show or hide the promotions button depending on the internet connection and the availability of promotions info in the database
	private void showOrHidePromotionsButton() {
		// When online, the entry is always shown; when offline, it is shown only if the database
		// returns a non-null list with at least one promotion, so an empty or null result hides it
		// with GONE.
		if (MpwServerUtils.isInternetConnected(this)) {
			findViewById(R.id.promotiesMenuButton).setVisibility(View.VISIBLE);
		} else {
			PromotionsList promotions = PromotionsList.getPromotionsFromDb(this);
			
			if (promotions != null && promotions.size() > 0) {
				findViewById(R.id.promotiesMenuButton).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.promotiesMenuButton).setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this request code paired with RESULT_RESTART is handled; any other result is
		// ignored.
		if (requestCode == REQUESTCODE_OFFLINE_MAPS && resultCode == RESULT_RESTART) {
			// Restart activity
			finish();
			// Schedule the splash activity to restart the app
			Intent mStartActivity = new Intent(this, AnwbSplash.class);
			// With FLAG_CANCEL_CURRENT, an earlier pending intent with this same request id is
			// cancelled and replaced, so repeated restarts leave one scheduled launch.
			int mPendingIntentId = 123456;
			PendingIntent mPendingIntent = PendingIntent.getActivity(
					this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// An RTC alarm fires 500 ms after the current wall-clock time and launches the splash
			// screen after this activity has finished.
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, mPendingIntent);
		}
	}
	

	// ======================================================================= //
	// OnGestureListener Implementation                                        //
	// ======================================================================= //
	
	@Override
	public boolean onDown(MotionEvent e) {		
		return false;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		Log.d(LOG_TAG, "onFling: " + e1.toString() + e2.toString() + "; " + velocityX + "; " + velocityY);
		// velocityX is in pixels per second, with positive values moving right. For example, 800
		// appends 0 and -800 appends 1, while 300 appends nothing, though the sequence is still
		// checked.
		if (velocityX > 500) {
			mUnlockSequence.add(0);
		}
		if (velocityX < -500) {
			mUnlockSequence.add(1);
		}
		checkUnlockSequence();
		// Returning true marks the fling as handled, which makes onTouch return false for that
		// event.
		return true;
	}
	
	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	
	@Override
	public void onShowPress(MotionEvent e) {
		
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	@Override
	public void recreate() {
		// recreate() exists only from Honeycomb on; older versions start the same intent again and
		// then finish this instance.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.recreate();
		} else {
			startActivity(getIntent());
			finish();
		}
	}
	
	private void checkUnlockSequence() {
		// Only the last four entries are compared, so earlier flings don't matter. For example,
		// [1,0,0,1,0] matches through its tail 0,0,1,0. The list is never cleared, so every later
		// qualifying fling checks it again.
		if (mUnlockSequence.size() >= 4) {
			if (mUnlockSequence.get(mUnlockSequence.size() - 4) == 0 &&
				mUnlockSequence.get(mUnlockSequence.size() - 3) == 0 &&
				mUnlockSequence.get(mUnlockSequence.size() - 2) == 1 &&
				mUnlockSequence.get(mUnlockSequence.size() - 1) == 0) {
				// Sets the static test-functions flag, then tells the user and reveals the trial
				// entry.
				MpwSettings.accountTestFunctions = true;
				
				MpwDialogs.Message(this, "Developer mode unlocked", "Developer mode", null);
				
				findViewById(R.id.menuTrialExpiration).setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void showOfflineMessage() {
		MpwDialogs.Message(this, R.string.menu_offline_warning_message, R.string.menu_offline_warning_title, R.string.menu_offline_warning_ok, null);
	}
	
	@SuppressWarnings("deprecation")
	private void doTrialExpiration() {
		// Build options dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Trial");
		// The item index decides the action: 0 resets, 1 forces expiration, and any other index
		// cancels the dialog.
		CharSequence[] actions = { "Reset", "Force expiration", "Cancel" };
		builder.setItems(actions, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					// The server call runs in doInBackground, and any exception turns into false;
					// onPostExecute runs on the UI thread and clears the local trial settings
					// whatever the server result was.
					new AsyncTask<Void,Void,Boolean>() {
						@Override protected Boolean doInBackground(Void... params) {
							try {
								IAPWebService.DeleteTrialProductPurchase(CampingsMenuFragmentActivity.this);
								return true;
							} catch (Exception e) {
								e.printStackTrace();
								return false;
							}
						}
						@Override protected void onPostExecute(Boolean result) {
							// Reset local trial variables
							Settings.setTrialEnded(CampingsMenuFragmentActivity.this, false);
							Settings.setLastTrialShown(CampingsMenuFragmentActivity.this, false);
							Settings.setEndTrial(CampingsMenuFragmentActivity.this, null);
							
							// Only the wording depends on the server result; in both cases,
							// pressing OK exits the process.
							String message = result ? "Trial period reset, the app will now exit." : "Failed to reset trial on server, but the trial settings have been reset on the device.";
							
							MpwDialogs.Message(CampingsMenuFragmentActivity.this, message, "Trial reset", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Exiting...
									System.exit(0);
								}
							});
						}
					}.execute();
				} else if (which == 1) {
					// Expire on server
					new AsyncTask<Void,Void,Boolean>() {
						@Override protected Boolean doInBackground(Void... params) {
							try {
								IAPWebService.ExpireTrialProductPurchase(CampingsMenuFragmentActivity.this);
								return true;
							} catch (Exception e) {
								e.printStackTrace();
								return false;
							}
						}
						@Override protected void onPostExecute(Boolean result) {
							// Expire locally
							Settings.setEndTrial(CampingsMenuFragmentActivity.this, Calendar.getInstance());
							String message = result ? "Trial period expired, the app will now exit." : "Failed to expire trial on server, but the trial settings have been set to expire locally on the device.";
							MpwDialogs.Message(CampingsMenuFragmentActivity.this, message, "Expire trial", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Exiting...
									System.exit(0);
								}
							});
						}
					}.execute();
				} else {
					dialog.cancel();
				}
			}
		});
		builder.show();
	}
	
}
