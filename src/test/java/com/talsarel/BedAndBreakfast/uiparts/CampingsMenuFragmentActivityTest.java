package com.talsarel.BedAndBreakfast.uiparts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.talsarel.BedAndBreakfast.R;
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
import com.talsarel.framework.iap.IAPWebService;
import com.talsarel.framework.iap.Product;
import com.talsarel.framework.settings.MpwSettings;
import com.talsarel.framework.utils.MpwUtils;
import com.talsarel.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The side menu of the search screen (AnwbList), as AnwbSplash starts it. */
@RunWith(RobolectricTestRunner.class)
public class CampingsMenuFragmentActivityTest {

	/** The search screen, built from the Intent that AnwbSplash (or the menu) starts it with; not the first start. */
	private static AnwbList startList(Intent intent) {
		Host.startServer();
		Settings.setShownLocationMessage(RuntimeEnvironment.getApplication(), true);
		AnwbList list = Robolectric.buildActivity(AnwbList.class, intent).setup().get();
		Host.settle();
		return list;
	}

	private static AnwbList startList() {
		return startList(new Intent(RuntimeEnvironment.getApplication(), AnwbList.class));
	}

	private static Intent click(Activity activity, int button) {
		activity.findViewById(button).performClick();
		Host.settle();
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The home button and the menu key open and close the menu, back closes it; "search" starts a reset list. */
	@Test
	public void homeButtonTogglesMenuAndSearchResetsTheList() {
		Host.network(false, true);
		AnwbList list = startList();
		View menuItem = list.findViewById(R.id.searchCampingsMenuButton);
		assertFalse(menuItem.isShown());
		list.findViewById(R.id.button_home).performClick();
		assertTrue(menuItem.isShown());
		list.onBackPressed();
		assertFalse(menuItem.isShown());
		assertFalse(list.isFinishing());
		list.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertTrue(menuItem.isShown());
		list.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertFalse(menuItem.isShown());

		list.findViewById(R.id.button_home).performClick();
		AnwbList.isPromotionsList = true;
		Intent next = click(list, R.id.searchCampingsMenuButton);
		assertFalse(menuItem.isShown());
		assertEquals(AnwbList.class.getName(), next.getComponent().getClassName());
		assertFalse(AnwbList.isPromotionsList);
		assertEquals(8, startList(next).listView.getCount());
	}

	/** Favourites, settings, newsletter, other apps, disclaimer and the feedback e-mail. */
	@Test
	public void menuEntriesOpenTheirScreens() {
		Host.network(false, true);
		AnwbList list = startList();
		Intent favourites = click(list, R.id.favorietenMenuButton);
		assertEquals(AnwbFavorieten.class.getName(), favourites.getComponent().getClassName());
		assertTrue(favourites.getBooleanExtra("CLEAR_FORM_DATA", false));
		assertEquals(AnwbInstellingen.class.getName(), click(list, R.id.instellingenMenuButton).getComponent().getClassName());
		assertEquals(RegisterNewsLetter.class.getName(), click(list, R.id.newsLetterMenuButton).getComponent().getClassName());
		assertEquals(OtherAppsActivity.class.getName(), click(list, R.id.otherAppsMenuButton).getComponent().getClassName());
		assertEquals(DisclaimerActivity.class.getName(), click(list, R.id.disclaimerMenuButton).getComponent().getClassName());

		Intent chooser = click(list, R.id.feedbackMenuButton);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertFalse(body, body.contains("#"));
		assertTrue(body, body.contains("App-versie: " + MpwUtils.getVersionName(list)));
		assertTrue(body, body.contains("Android-versie: " + Build.VERSION.RELEASE));
		assertTrue(body, body.contains(Build.MODEL));
	}

	/** Promotions: the promotions are fetched, then the list opens in promotions mode with the promoted B&Bs. */
	@Test
	public void promotionsRefreshThenOpenTheListInPromotionsMode() {
		Host.network(false, true);
		AnwbList list = startList();
		Intent next = click(list, R.id.promotiesMenuButton);
		assertEquals(AnwbList.class.getName(), next.getComponent().getClassName());
		assertTrue(AnwbList.isPromotionsList);
		assertEquals(4, PromotionsList.getPromotionsFromDb(list).size());
		assertEquals(4, startList(next).listView.getCount());
	}

	/** Offline maps: result 99 from OfflineMaps closes the screen and schedules AnwbSplash to restart the app. */
	@Test
	public void offlineMapsRestartResultRestartsTheAppThroughTheSplash() {
		Host.network(false, true);
		AnwbList list = startList();
		Intent maps = click(list, R.id.offlineKaartenMenuButton);
		assertEquals(OfflineMaps.class.getName(), maps.getComponent().getClassName());
		long now = System.currentTimeMillis();
		shadowOf(list).receiveResult(maps, CampingsMenuFragmentActivity.RESULT_RESTART, null);
		assertTrue(list.isFinishing());
		AlarmManager alarms = (AlarmManager) list.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertTrue(alarm.getTriggerAtMs() >= now + 500 && alarm.getTriggerAtMs() < now + 5000);
		Intent restart = shadowOf(alarm.operation).getSavedIntent();
		assertTrue(shadowOf(alarm.operation).isActivityIntent());
		assertEquals(AnwbSplash.class.getName(), restart.getComponent().getClassName());
	}

	/** A fast horizontal swipe over the menu image: right (0) or left (1). */
	private static void fling(View view, boolean right) {
		long t = SystemClock.uptimeMillis();
		float from = right ? 50 : 250, to = right ? 250 : 50;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (from + to) / 2, 50, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, to, 50, 0));
	}

	private static boolean serverTrialExpired(Context context) throws Exception {
		for (Product product : IAPWebService.GetInAppProducts(context)) {
			if (product.IsTrial) return product.IsExpired;
		}
		throw new AssertionError("no trial product");
	}

	/**
	 * The fling sequence ending 0,0,1,0 unlocks developer mode; its trial menu forces the expiration and resets
	 * the trial, on the server and in the prefs, up to the message whose OK exits the app.
	 */
	@Test
	public void flingSequenceUnlocksTrialExpirationAndReset() throws Exception {
		Host.network(false, true);
		AnwbList list = startList();
		list.findViewById(R.id.button_home).performClick();
		View image = list.findViewById(R.id.searchCampingsImage);
		View trialMenu = list.findViewById(R.id.menuTrialExpiration);
		for (boolean right : new boolean[] { false, true, true, false }) {
			fling(image, right);
		}
		assertEquals(View.GONE, trialMenu.getVisibility());
		fling(image, true);
		assertEquals(View.VISIBLE, trialMenu.getVisibility());
		assertTrue(MpwSettings.accountTestFunctions);
		assertEquals("Developer mode unlocked", texts(Host.dialog()));
		Host.dialog().dismiss();

		trialMenu.performClick();
		shadowOf((AlertDialog) Host.dialog()).clickOnItem(1);
		Host.settle();
		assertTrue(serverTrialExpired(list));
		long endTrial = Settings.getEndTrial(list, null).getTimeInMillis();
		assertTrue(Math.abs(endTrial - System.currentTimeMillis()) < 60_000);
		assertTrue(texts(Host.dialog()).contains("Trial period expired, the app will now exit."));
		Host.dialog().dismiss();

		Settings.setTrialEnded(list, true);
		trialMenu.performClick();
		shadowOf((AlertDialog) Host.dialog()).clickOnItem(0);
		Host.settle();
		assertFalse(serverTrialExpired(list));
		assertFalse(Settings.getTrialEnded(list));
		assertNull(Settings.getEndTrial(list, null));
		assertTrue(texts(Host.dialog()).contains("Trial period reset, the app will now exit."));
	}

	private static String texts(Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** The menu's offline branch: jobs that need the network show the offline message; promotions hide without stored ones. */
	@Test
	public void offlineMenuShowsTheOfflineMessageAndHidesEmptyPromotions() {
		Host.network(false, false);
		AnwbList list = startList();
		assertEquals(View.GONE, list.findViewById(R.id.promotiesMenuButton).getVisibility());
		for (int button : new int[] { R.id.offlineKaartenMenuButton, R.id.newsLetterMenuButton, R.id.otherAppsMenuButton }) {
			assertNull(click(list, button));
			assertEquals("Hiervoor is een internetverbinding nodig.", texts(Host.dialog()));
			Host.dialog().dismiss();
		}

		Host.network(false, true);
		PromotionsList.refreshList(list, sender -> { });
		Host.network(false, false);
		AnwbList again = startList();
		assertEquals(View.VISIBLE, again.findViewById(R.id.promotiesMenuButton).getVisibility());
	}
}
