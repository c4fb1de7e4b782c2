/*
 * Opens the settings database, settings.db, as a lazily created singleton, with favorite and
 * promotion tables made by onCreate on first open. getInstance builds the helper once and keeps
 * one writable handle; closeInstance closes both and clears them so they can be reopened. DB_NAME
 * is public so ContentDatabaseHelper can find this file and attach it.
 */
package com.talsarel.BedAndBreakfast.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talsarel.BedAndBreakfast.model.Favorite;
import com.talsarel.BedAndBreakfast.model.PromotionsList;
import com.talsarel.framework.db.MpwSQLiteOpenHelper;

import java.io.IOException;

/**
 * SettingsDatabaseHelper is responsible to handle the settings database.
 *
 */
public class SettingsDatabaseHelper extends MpwSQLiteOpenHelper {


    private static final int DATABASE_VERSION = 1;

    /**
     * Also read by ContentDatabaseHelper to build the path it attaches as SettingsDb.
     */
    public static final String DB_NAME = "settings.db";

    private static SettingsDatabaseHelper sInstance = null;

    private static SQLiteDatabase sDatabase = null;


    public SettingsDatabaseHelper(Context context) throws IOException {

        super(context, DB_NAME, null, DATABASE_VERSION);

    }


    /**
     * Runs only when the file does not exist yet, creating both tables in the same open.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        Log.e("#### SettingsDatabaseHelper", "onCreate: START");

        // Favorite
        Favorite.createTable(db);
        // Promotions
        PromotionsList.createTable(db);

        Log.e("#### SettingsDatabaseHelper", "onCreate: DONE");
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // No implementation
    }



    /**
     * Returns null only when the constructor throws; otherwise it returns the single cached
     * handle.
     */
    public static SQLiteDatabase getInstance(Context context) {

        if (sInstance == null) {

            try {
                sInstance = new SettingsDatabaseHelper(context);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }

        }

        // getWritableDatabase is what triggers onCreate on first use.
        if (sDatabase == null)
            sDatabase = sInstance.getWritableDatabase();

        return sDatabase;
    }



    /**
     * Closes the handle before the helper and nulls both, so the next getInstance reopens.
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
}
