/*
 * Keeps one shared helper and one writable database for the "mpw.db" file, both created on the
 * first getInstance call and reused afterwards. The Product, User and OfflineMap table classes
 * create the tables and apply upgrades.
 */
package com.talsarel.framework.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.talsarel.framework.account.User;
import com.talsarel.framework.iap.Product;
import com.talsarel.framework.maps.OfflineMap;

import java.io.IOException;

public class MpwDatabaseHelper extends MpwSQLiteOpenHelper {

	public static final String MPW_DB_NAME = "mpw.db";

	private static final String LOG_TAG = MpwDatabaseHelper.class.toString();

	/**
	 * Raising this makes the platform call onUpgrade on existing databases with the stored and new
	 * numbers.
	 */
	private static final int DATABASE_VERSION = 25;

	private static MpwDatabaseHelper sInstance = null;

	private static SQLiteDatabase sDatabase = null;

	public MpwDatabaseHelper(Context context) throws IOException {
		super(context, MPW_DB_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Returns null if constructing the helper throws IOException; once the database is open, the
	 * context passed on later calls is ignored.
	 */
	public static SQLiteDatabase getInstance(Context context) {
		if (sInstance == null) {
			try {
				sInstance = new MpwDatabaseHelper(context);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		if (sDatabase == null) {
			sDatabase = sInstance.getWritableDatabase();
		}

		return sDatabase;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		Product.createTable(database);
		User.createTable(database);
		OfflineMap.createTable(database);
		Log.d(LOG_TAG, "Mpw database created");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		OfflineMap.upgradeTable(database, oldVersion, newVersion);
		User.upgradeTable(database, oldVersion, newVersion);
		Product.upgradeTable(database, oldVersion, newVersion);
		Log.d(MpwDatabaseHelper.class.getName(), "Mpw database upgraded from " + oldVersion + " to " + newVersion);
	}

}
