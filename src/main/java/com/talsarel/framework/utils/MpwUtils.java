package com.talsarel.framework.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.maps.MapsInitializer;
import com.talsarel.framework.db.MpwDatabaseHelper;
import com.talsarel.framework.iap.IAPWebService;
import com.talsarel.pims.PIMSHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Static UI, display, version and thread helpers shared by the framework and the app.
 */
public class MpwUtils {

	/**
	 * "ClassName [field=value, ...]" over the class's own instance fields (statics left out).
	 * Values are printed with String.valueOf, so a field holding another object prints that
	 * object's own toString.
	 */
	public static String objectToString(Object o) {
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName()).append(" [");
		boolean first = true;
		for (Field field : o.getClass().getDeclaredFields()) {
			if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
				continue;
			}
			if (!first) {
				sb.append(", ");
			}
			first = false;
			sb.append(field.getName()).append("=");
			try {
				field.setAccessible(true);
				sb.append(String.valueOf(field.get(o)));
			} catch (Exception e) {
				sb.append("?");
			}
		}
		return sb.append("]").toString();
	}

	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	public static DisplayMetrics getDisplayMetrics(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	public static int getDisplayWidth(Display display) {
		Point size = new Point();
		display.getSize(size);
		return size.x;
	}

	/**
	 * The versionName of the app's package, "" when it cannot be read.
	 */
	public static String getVersionName(Context context) {
		return PIMSHelper.getAppVersion(context);
	}

	/**
	 * Hides the soft keyboard of the window the view is attached to; the view need not have focus.
	 */
	public static void hideKeyboard(View view) {
		if (view == null) {
			return; // a switch made by the code itself passes no view
		}
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showKeyboardForView(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	@SuppressWarnings("deprecation")
	public static void removeOnGlobalLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
		} else {
			view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
		}
	}

	public static void setAlpha(View view, float alpha) {
		view.setAlpha(alpha);
	}

	/**
	 * Sleeps until at least minMillis have passed since startMillis (System.currentTimeMillis);
	 * returns at once when they already have. An interrupt ends the sleep early.
	 */
	public static void threadSleepIfNecessary(long startMillis, long minMillis) {
		long remaining = minMillis - (System.currentTimeMillis() - startMillis);
		if (remaining > 0) {
			try {
				Thread.sleep(remaining);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * True when the Google Maps library initialises (result 0 = success).
	 */
	public static boolean checkIfMapsIsOk(Activity activity) {
		return MapsInitializer.initialize(activity) == 0;
	}

	/**
	 * Reads the products from the server and merges them into mpw.db. Runs network I/O, so call
	 * it off the UI thread.
	 */
	public static void UpdateUnlockedProducts(Context context) throws Exception {
		IAPWebService.GetInAppProducts(context).merge(MpwDatabaseHelper.getInstance(context));
	}

	/**
	 * Shows an OK dialog on the activity's UI thread, so it may be called from any thread.
	 * listener may be null.
	 */
	public static void showMultiMessageOkDialog(final Activity activity, final int title, final String message, final int okButton,
			final DialogInterface.OnClickListener listener, final boolean cancelable) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(okButton, listener)
						.setCancelable(cancelable)
						.show();
			}
		});
	}
}
