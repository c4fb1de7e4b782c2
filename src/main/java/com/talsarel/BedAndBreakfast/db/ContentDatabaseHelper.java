/*
 * Opens the POI content database as a lazily created, process-wide singleton and keeps its update
 * bookkeeping in private shared preferences. getInstance first calls checkCreateDataBase with the
 * name from the db_name string resource, then builds the helper and opens one writable handle. It
 * attaches the settings database to that handle under the alias SettingsDb, so one connection can
 * query both files. closeInstance clears both statics, and a later getInstance then reopens and
 * re-attaches. The timestamp accessors each read or write one long under a fixed key in the
 * CONTENT_DATABASE_HELPER preferences.
 */
package com.talsarel.BedAndBreakfast.db;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.talsarel.BedAndBreakfast.R;
import com.talsarel.framework.db.MpwSQLiteOpenHelper;

import java.io.IOException;
import java.util.Calendar;

/**
 * ContentDatabaseHelper is responsible to handle the content database (data of the POIs).
 *
 */
public class ContentDatabaseHelper extends MpwSQLiteOpenHelper {


    /**
     * Passed to the open helper; onCreate and onUpgrade are both empty, so raising this number
     * runs no schema change here.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Cached helper shared by every caller of getInstance; it is reset only by closeInstance.
     */
    private static ContentDatabaseHelper sInstance = null;

    /**
     * Cached writable handle that already has the settings database attached; it is null until the
     * first getInstance call and after closeInstance.
     */
    private static SQLiteDatabase sDatabase = null;


    public ContentDatabaseHelper(Context context) throws IOException {

        super(context, getDbName(context), null, DATABASE_VERSION);

    }


    @Override
    public void onCreate(SQLiteDatabase db) {}


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}


    private static String getDbName(Context context) throws IOException {

        String dbName = context.getResources().getString(R.string.db_name);
        return dbName;
    }



    /**
     * Returns null only when the constructor throws; an IOException from checkCreateDataBase is
     * only printed, and construction still goes ahead.
     */
    public static SQLiteDatabase getInstance(Context context) {

        if (sInstance == null) {

            String dbName = context.getString(R.string.db_name);

            try {
                checkCreateDataBase(context, dbName);
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            try {
                sInstance = new ContentDatabaseHelper(context);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

        }

        // The ATTACH runs once per opened handle, because SQLite refuses to attach a second
        // database under an alias that is already in use on the same connection.
        if (sDatabase == null) {

            sDatabase = sInstance.getWritableDatabase();

            // Resolves the app's database directory path for settings.db, the same name
            // SettingsDatabaseHelper opens.
            String settingsDbPath = context.getDatabasePath(SettingsDatabaseHelper.DB_NAME).getPath();
            sDatabase.execSQL("ATTACH '" + settingsDbPath + "' AS SettingsDb");
        }

        return sDatabase;
    }



    /**
     * Closes the handle before its helper and nulls both, so the next getInstance starts from
     * scratch.
     */
    public static void closeInstance() {

        if (sDatabase != null) {
            sDatabase.close();
            sDatabase = null;
        }

        if (sInstance != null) {
            sInstance.close();
            sInstance = null;
        }
    }



    /**
     * Milliseconds since the epoch; it is the default for both DB timestamps, so before anything
     * is stored, the current and the newest version both report the packaged database.
     */
    private final static long PACKAGED_DATABASE_TIMESTAMP = 1394042400000L; // Timestamp of the database that is packaged with the app.

    /**
     * Falls back to the packaged timestamp while DB_TIMESTAMP has never been written.
     */
    public static long getDbTimeStamp(Context ctx) { // The last time the local DB was upgraded.

        SharedPreferences prefs = ctx.getSharedPreferences("CONTENT_DATABASE_HELPER", Activity.MODE_PRIVATE);

        long timestamp = prefs.getLong("DB_TIMESTAMP", PACKAGED_DATABASE_TIMESTAMP);

        return timestamp;
    }

    /**
     * commit writes synchronously and returns a success flag, which is ignored here.
     */
    public static void setDbTimeStamp(Context ctx, long timestamp) {

        SharedPreferences prefs = ctx.getSharedPreferences("CONTENT_DATABASE_HELPER", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong("DB_TIMESTAMP", timestamp);
        editor.commit();
    }

    /**
     * Has the same default as getDbTimeStamp, so the two are equal until setNewDbTimeStamp stores
     * something newer.
     */
    public static long getNewDbTimeStamp(Context ctx) { // Timestamp of the newest known DB version.

        SharedPreferences prefs = ctx.getSharedPreferences("CONTENT_DATABASE_HELPER", Activity.MODE_PRIVATE);

        long timestamp = prefs.getLong("NEW_DB_TIMESTAMP", PACKAGED_DATABASE_TIMESTAMP);

        return timestamp;
    }

    public static void setNewDbTimeStamp(Context ctx, long timestamp) {

        SharedPreferences prefs = ctx.getSharedPreferences("CONTENT_DATABASE_HELPER", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong("NEW_DB_TIMESTAMP", timestamp);
        editor.commit();
    }

    /**
     * The default of 0 yields a Calendar at the epoch, which is earlier than any current time.
     */
    public static Calendar getNextDbCheck(Context ctx) { // The next time the DB should be checked for updates.

        SharedPreferences prefs = ctx.getSharedPreferences("CONTENT_DATABASE_HELPER", Activity.MODE_PRIVATE);

        Calendar nextCheckTimeStamp = Calendar.getInstance();
        nextCheckTimeStamp.setTimeInMillis(prefs.getLong("NEXTCHECK_TIMESTAMP", 0));

        return nextCheckTimeStamp;
    }

    /**
     * Only the Calendar's millisecond value is stored, so its time zone is not kept.
     */
    public static void setNextDbCheck(Context ctx, Calendar nextCheckTimeStamp) {

        SharedPreferences prefs = ctx.getSharedPreferences("CONTENT_DATABASE_HELPER", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong("NEXTCHECK_TIMESTAMP", nextCheckTimeStamp.getTimeInMillis());
        editor.commit();
    }

    /**
     * The default of 0 is the epoch, meaning the database was never checked.
     */
    public static Calendar getLastDbCheck(Context ctx) { // The last time the DB was checked for updates.

        SharedPreferences prefs = ctx.getSharedPreferences("CONTENT_DATABASE_HELPER", Activity.MODE_PRIVATE);

        Calendar lastCheckTimeStamp = Calendar.getInstance();
        lastCheckTimeStamp.setTimeInMillis(prefs.getLong("LASTCHECK_TIMESTAMP", 0));

        return lastCheckTimeStamp;
    }

    public static void setLastDbCheck(Context ctx, Calendar lastCheckTimeStamp) {

        SharedPreferences prefs = ctx.getSharedPreferences("CONTENT_DATABASE_HELPER", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong("LASTCHECK_TIMESTAMP", lastCheckTimeStamp.getTimeInMillis());
        editor.commit();
    }

}
