package com.talsarel.BedAndBreakfast.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.TextView;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.BedAndBreakfast.db.ContentDatabaseHelper;
import com.talsarel.BedAndBreakfast.model.Settings;
import com.talsarel.host.Host;
import com.talsarel.pims.PIMS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class AnwbInstellingenTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The settings screen from the menu shows the version and stores each switch and radio. */
    @Test
    public void switchesAndRadiosAreStored() {
        Host.startServer();
        Host.network(true, false);
        AnwbInstellingen screen = (AnwbInstellingen) Host.fromMenu(R.id.instellingenMenuButton);
        assertEquals("1.0", ((TextView) screen.findViewById(R.id.versionText)).getText().toString());

        screen.findViewById(R.id.wifiSwitchLayout).findViewById(R.id.switchButton).performClick();
        screen.findViewById(R.id.pimsSwitchLayout).findViewById(R.id.switchButton).performClick();
        screen.findViewById(R.id.settingsRadioOffline).performClick();
        screen.findViewById(R.id.settingsUpdateDbManually).performClick();

        assertTrue(Settings.getSendOnAllConnections(context));
        assertFalse(PIMS.getAllowBackgoundCommunication(context));
        assertTrue(Settings.getShowOfflineMapAt3G(context));
        assertFalse(Settings.getAutoUpdateDb(context));
    }

    /**
     * "Update now": offline only a message; on mobile data a confirmation first; the server's newer
     * database is downloaded and swapped in (B&B 109 appears); the same date again is "up to date"; a
     * check the server does not answer is an error, not "up to date".
     */
    @Test
    public void updateNowDownloadsOnlyANewerDatabase() {
        Host.startServer();
        Host.network(false, false);
        AnwbInstellingen screen = (AnwbInstellingen) Host.fromMenu(R.id.instellingenMenuButton);

        screen.findViewById(R.id.updateButton).performClick();
        assertEquals(screen.getString(R.string.menu_offline_warning_message), message());
        Host.answer(DialogInterface.BUTTON_POSITIVE);

        Host.network(false, true);
        screen.findViewById(R.id.updateButton).performClick();
        assertEquals(screen.getString(R.string.menu_offlinedb_update_warning_message), message());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.database_update_ready_download_message), message());
        assertTrue(((TextView) screen.findViewById(R.id.lastUpdateText)).getText().toString().startsWith("Laatst gecontroleerd: "));
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(screen.getString(R.string.database_update_success_message), message());
        Host.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, count("SELECT COUNT(*) FROM POIs WHERE ID = 109"));

        Host.network(true, false);
        screen.findViewById(R.id.updateButton).performClick();
        Host.settle();
        assertEquals(screen.getString(R.string.database_update_already_uptodate_message), message());
        Host.answer(DialogInterface.BUTTON_POSITIVE);

        ReplacementServer.stop();
        screen.findViewById(R.id.updateButton).performClick();
        assertEquals(screen.getString(R.string.database_update_error_message), message());
        Host.startServer();
    }

    private static String message() {
        Host.settle();
        return shadowOf((AlertDialog) Host.dialog()).getMessage().toString();
    }

    private int count(String sql) {
        Cursor c = ContentDatabaseHelper.getInstance(context).rawQuery(sql, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }
}
