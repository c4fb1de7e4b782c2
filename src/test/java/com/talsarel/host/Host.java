package com.talsarel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ProgressBar;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.ReplacementServer;

/**
 * What the Android host does for the app here, shared by the start command (AppHost) and the tests:
 * runs the main looper and waits for background work, follows started activities, answers dialogs,
 * and sets the network the device is on. Starts the replacement server first.
 */
public final class Host {
    private Host() {
    }

    static {
        // Robolectric gap: the support library's Resources of an AppCompat activity load drawable classes
        // through the JVM's class loader, which finds the platform's un-instrumented classes, so the first
        // ProgressBar shown in such an activity fails to inflate. One made with the application's Resources
        // first puts the drawable classes the platform caches by name in place for the whole run.
        new ProgressBar(RuntimeEnvironment.getApplication());
    }

    /** Starts the replacement server (once per JVM). Call before any network use. */
    public static void startServer() {
        ReplacementServer.start();
    }

    /**
     * Runs the main looper (its clock moving on) and waits for AsyncTasks and other background work,
     * until nothing has happened for about a second of real time, or at most a minute.
     */
    public static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long deadline = System.currentTimeMillis() + 60_000;
        int quiet = 0;
        while (quiet < 20 && System.currentTimeMillis() < deadline) {
            boolean due = !main.isIdle();
            main.idleFor(Duration.ofMillis(100));
            boolean working = pool.getActiveCount() > 0 || pool.getQueue().size() > 0;
            quiet = (due || working) ? 0 : quiet + 1;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The activity that {@code from} started last, created and resumed as the system would, or null. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity started = Robolectric.buildActivity(type, next).setup().get();
            settle();
            return started;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The dialog on screen now, or null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, _NEGATIVE, _NEUTRAL) of the alert on screen. */
    public static void answer(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        settle();
    }

    /** Puts the device on Wi-Fi, on the mobile network, or (both false) offline. */
    public static void network(boolean wifi, boolean mobile) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = info(ConnectivityManager.TYPE_WIFI, wifi);
        NetworkInfo mobileInfo = info(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
        shadowOf(cm).setActiveNetworkInfo(wifi ? wifiInfo : mobile ? mobileInfo : null);
    }

    /**
     * Opens the search screen AnwbList from the Intent AnwbSplash sends (not the first start: the
     * location notice was shown before), taps the side-menu button and returns the screen it starts.
     */
    public static Activity fromMenu(int menuButtonId) {
        Context context = RuntimeEnvironment.getApplication();
        com.talsarel.BedAndBreakfast.model.Settings.setShownLocationMessage(context, true);
        Activity list = Robolectric.buildActivity(com.talsarel.BedAndBreakfast.ui.AnwbList.class,
                new Intent(context, com.talsarel.BedAndBreakfast.ui.AnwbList.class)).setup().get();
        settle();
        list.findViewById(menuButtonId).performClick();
        return follow(list);
    }

    private static NetworkInfo info(int type, boolean connected) {
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }
}
