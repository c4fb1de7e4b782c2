package com.talsarel.BedAndBreakfast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.db.ContentDatabaseHelper;
import com.talsarel.BedAndBreakfast.db.SettingsDatabaseHelper;
import com.talsarel.BedAndBreakfast.model.Poi;
import com.talsarel.BedAndBreakfast.model.Settings;
import com.talsarel.BedAndBreakfast.utils.Utils;
import com.talsarel.host.Host;

import java.io.File;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ReplacementServer;

/** The downloads a first start on Wi-Fi offers: the newer content database and the first photos. */
@RunWith(RobolectricTestRunner.class)
public class AnwbSplashDownloadTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void onWifi() {
        Host.startServer();
        Host.network(true, false);
    }

    @After
    public void closeDatabases() {
        ContentDatabaseHelper.closeInstance();
        SettingsDatabaseHelper.closeInstance();
    }

    private static String message() {
        return shadowOf((AlertDialog) Host.dialog()).getMessage().toString();
    }

    /**
     * The newer database is accepted; its download fails once (server gone) and is retried: it replaces the
     * shipped one and the search screen lists its 9 B&Bs, 109 among them.
     */
    @Test
    public void newerDatabaseReplacesOldAndIsListed() {
        AnwbSplash splash = AnwbSplashTest.launch();
        assertEquals(app.getString(R.string.database_update_ready_download_message), message());
        ReplacementServer.stop();
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.database_update_error_message), message());
        Host.startServer();
        Host.answer(DialogInterface.BUTTON_POSITIVE); // retry
        assertEquals(app.getString(R.string.database_update_ready_download_message), message());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
                && app.getString(R.string.database_update_success_message).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
        assertFalse(app.getDatabasePath(app.getString(R.string.db_name) + ".dl").exists());
        Host.answer(DialogInterface.BUTTON_NEGATIVE); // no photos now

        AnwbList list = (AnwbList) Host.follow(splash);
        assertEquals("(9 B&B's)", ((TextView) list.findViewById(R.id.campingZoekenTitle)).getText().toString());
        ListAdapter rows = list.listView.getAdapter();
        boolean listed = false;
        for (int i = 0; i < rows.getCount(); i++) {
            listed |= rows.getItem(i) instanceof Poi && ((Poi) rows.getItem(i)).id == 109;
        }
        assertTrue(listed);
    }

    /** The first photos are accepted: the zip is unpacked where the detail screen reads photos and thumbnails. */
    @Test
    public void firstPhotosUnpackedForDetailScreen() {
        AnwbSplash splash = AnwbSplashTest.launch();
        Host.answer(DialogInterface.BUTTON_NEGATIVE); // no new database now
        assertEquals(app.getString(R.string.download_first_images_message), message());
        Host.answer(DialogInterface.BUTTON_POSITIVE);

        for (String id : new String[] { "101", "109" }) {
            assertTrue(new File(Utils.getDownloadedImagesDir(app), id + ".jpg").length() > 0);
            assertTrue(new File(Utils.getThumbImagesDir(app), id + ".jpg").length() > 0);
        }
        assertFalse(new File(Utils.getDownloadedImagesDir(app), "all.zip").exists());
        assertEquals(AnwbList.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The first start stores the weekly check for new photos; a start after it came due asks the server
     * which B&Bs have new photos (those changed since the default last check) and, accepted, fetches them
     * and closes its progress.
     */
    @Test
    public void weekLaterStartFetchesNewPhotos() {
        AnwbSplash splash = AnwbSplashTest.launch();
        Host.answer(DialogInterface.BUTTON_NEGATIVE); // no new database now
        Host.answer(DialogInterface.BUTTON_NEGATIVE); // no first photos now
        assertEquals(AnwbList.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        long week = 7 * 24 * 3600 * 1000L;
        long stored = app.getSharedPreferences("CONTENT_DATABASE_HELPER", 0).getLong("NEXT_NEW_IMAGE_CHECK_TIMESTAMP", 0);
        assertTrue(Math.abs(stored - System.currentTimeMillis() - week) < 60_000);

        Calendar due = Calendar.getInstance();
        due.setTimeInMillis(stored - week - 60_000); // as a start a week later finds it
        Settings.setNextNewImagesDownloadCheck(app, due);
        closeDatabases();
        splash = AnwbSplashTest.launch();
        assertEquals(app.getString(R.string.warning_new_images_message), message());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        for (String id : new String[] { "103", "106", "109" }) {
            assertTrue(new File(Utils.getDownloadedImagesDir(app), id + ".jpg").length() > 0);
        }
        assertFalse(new File(Utils.getDownloadedImagesDir(app), "101.jpg").exists());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals(AnwbList.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
