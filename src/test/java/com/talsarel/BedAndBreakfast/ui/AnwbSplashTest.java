package com.talsarel.BedAndBreakfast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.db.ContentDatabaseHelper;
import com.talsarel.BedAndBreakfast.db.SettingsDatabaseHelper;
import com.talsarel.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ReplacementServer;

/** The start-up chain from the launcher AnwbSplash to the search screen (each method a fresh install). */
@RunWith(RobolectricTestRunner.class)
public class AnwbSplashTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void closeDatabases() {
        ContentDatabaseHelper.closeInstance();
        SettingsDatabaseHelper.closeInstance();
    }

    static AnwbSplash launch() {
        AnwbSplash splash = Robolectric.buildActivity(AnwbSplash.class).setup().get();
        Host.settle();
        return splash;
    }

    static String column(SQLiteDatabase db, String sql) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) sb.append(c.getString(0)).append(' ');
        }
        return sb.toString().trim();
    }

    /** No update, mobile network: the shipped database is copied, promotions are stored, the search screen lists 8 B&Bs. */
    @Test
    public void startReachesSearchScreenWithPromotions() {
        Host.startServer();
        Host.network(false, true);
        assertFalse(app.getDatabasePath(app.getString(R.string.db_name)).exists());

        AnwbSplash splash = launch();
        assertNull(Host.dialog());
        assertTrue(splash.isFinishing());
        Activity list = Host.follow(splash);

        assertTrue(list instanceof AnwbList);
        assertTrue(app.getDatabasePath(app.getString(R.string.db_name)).exists());
        assertEquals("(8 B&B's)", ((TextView) list.findViewById(R.id.campingZoekenTitle)).getText().toString());
        assertEquals("1 2 3 4", column(SettingsDatabaseHelper.getInstance(app), "SELECT Id FROM Promotions ORDER BY Id"));
        assertEquals("101 103 105 106", column(ContentDatabaseHelper.getInstance(app),
                "SELECT poiID FROM POIValues WHERE varID=90102 ORDER BY poiID"));
    }

    /** An update is offered: Yes opens its page in the browser, No on a mandatory update closes the app. */
    @Test
    public void updateOfferedOpensBrowserOrClosesWhenMandatory() {
        Host.startServer();
        Host.network(false, true);
        ReplacementServer.publishAppVersion("2.0", true);
        try {
            AnwbSplash splash = launch();
            assertEquals(app.getString(R.string.app_update_available_title),
                    shadowOf((AlertDialog) Host.dialog()).getTitle().toString());
            Host.answer(DialogInterface.BUTTON_POSITIVE);
            Intent browser = shadowOf(splash).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("http://app.example/app_webservices/download/bandb.apk", browser.getDataString());
            assertTrue(splash.isFinishing());

            closeDatabases();
            splash = launch();
            Host.answer(DialogInterface.BUTTON_NEGATIVE);
            assertTrue(splash.isFinishing());
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            ReplacementServer.publishAppVersion("1.0", false);
        }
    }

    /** The servers are down (Wi-Fi, photos asked for): each step fails quietly or with its message and the search screen opens. */
    @Test
    public void serverDownStillReachesSearchScreen() {
        ReplacementServer.stop();
        Host.network(true, false);

        AnwbSplash splash = launch();
        assertEquals(app.getString(R.string.download_first_images_message),
                shadowOf((AlertDialog) Host.dialog()).getMessage().toString());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.download_first_images_error),
                shadowOf((AlertDialog) Host.dialog()).getMessage().toString());
        Host.answer(DialogInterface.BUTTON_POSITIVE);

        Activity list = Host.follow(splash);
        assertTrue(list instanceof AnwbList);
        assertEquals("(8 B&B's)", ((TextView) list.findViewById(R.id.campingZoekenTitle)).getText().toString());
    }
}
