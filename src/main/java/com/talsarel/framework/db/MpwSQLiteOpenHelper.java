package com.talsarel.framework.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.talsarel.framework.db.exceptions.DatabaseNotInitializedException;
import com.talsarel.framework.db.exceptions.DatabaseNotOpenException;
import com.talsarel.framework.utils.MpwFileUtils;
import com.talsarel.framework.utils.MpwStringUtils;

import java.io.File;
import java.io.IOException;

public abstract class MpwSQLiteOpenHelper extends SQLiteOpenHelper {

	private static String LOG_TAG = MpwSQLiteOpenHelper.class.toString();

	private static final String LIMIT = " LIMIT ";

	public MpwSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * Copies the database from the assets if it does not exist yet.
	 * 
	 * @return true if the database has been copied, false if it already existed
	 **/
	public static final boolean checkCreateDataBase(Context context, String DB_NAME) throws IOException {
		boolean mDataBaseExist = false;

		File databasePath = context.getDatabasePath(DB_NAME);
		// The directory is found by cutting the name from the full path. For example,
		// ".../databases/mpw.db" gives ".../databases/".
		String DB_PATH = databasePath.getAbsolutePath().replace(DB_NAME, "");
		mDataBaseExist = checkDataBase(DB_PATH, DB_NAME);
		Log.e(LOG_TAG, "checkCreateDataBase; mDataBaseExist: " + mDataBaseExist);
		// The asset is copied only when no file exists, so an existing database file is never
		// replaced here.
		if (!mDataBaseExist) {
			try {
				// Copy the database from assests
				MpwFileUtils.copyDataBaseFromAssets(context, DB_PATH, DB_NAME);
				Log.e(LOG_TAG, "checkCreateDataBase; createDatabase database created");
			} catch (IOException mIOException) {
				mIOException.printStackTrace();
				// The IOException becomes an Error, so callers catching IOException will not see
				// this failure.
				throw new Error("ErrorCopyingDataBase");
			}
		}

		// if the mDataBaseExist is !true, then create db
		return !mDataBaseExist;
	}

	/**
	 * Copies the database from the assets, replacing an existing one.
	 **/
	public static final void createDataBase(Context context, String DB_NAME) throws IOException {

		File databasePath = context.getDatabasePath(DB_NAME);
		String DB_PATH = databasePath.getAbsolutePath().replace(DB_NAME, "");

		// Copies the asset with no existence check.
		try {
			// Copy the database from assests
			MpwFileUtils.copyDataBaseFromAssets(context, DB_PATH, DB_NAME);
			Log.e(LOG_TAG, "reateDataBase; database created");
		} catch (IOException mIOException) {
			mIOException.printStackTrace();
			// The IOException becomes an Error, so callers catching IOException will not see this
			// failure.
			throw new Error("ErrorCopyingDataBase");
		}

	}

	/**
	 * Check if the database already exist to avoid re-copying the file each time you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private static final boolean checkDataBase(String DB_PATH, String DB_NAME) {
		File dbFile = new File(DB_PATH + DB_NAME);
		return dbFile.exists();
	}

	/**
	 * Get the total count of items in the query (string passed will be enclosed by SELECT Count(*) FROM)
	 * 
	 * @param database
	 *            The database to perform the query on.
	 * @param tableName
	 *            The name of the table to count the entries in
	 * @param selection
	 *            The optional WHERE clause (without the WHERE keyword)
	 * @param selectionArgs
	 *            The arguments to be passed into statement (array of parameters)
	 * @return The count of the results.
	 */
	public static int getCount(SQLiteDatabase database, String tableName, String selection, String[] selectionArgs) {
		// tableName and selection are put straight into the SQL. Only values passed as
		// selectionArgs with ? placeholders are bound.
		String query = "SELECT Count(*) FROM " + tableName;
		if (!MpwStringUtils.isNullOrEmpty(selection)) {
			query += " WHERE " + selection;
		}
		Cursor cursor = database.rawQuery(query, selectionArgs);

		try {
			// Count(*) always returns exactly one row, so the result of moveToFirst is not
			// checked.
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			// close the cursor anyway
			cursor.close();
		}
	}

	/**
	 * Get the total count of items in the query (string passed will be enclosed by SELECT Count(*) FROM)
	 * 
	 * @param database
	 *            The database to perform the query on.
	 * @param tableName
	 *            The name of the table to count the entries in
	 * @return The count of the results.
	 */
	public static int getCount(SQLiteDatabase database, String tableName) {
		return getCount(database, tableName, null, null);
	}

	/**
	 * Do a paged query on the DB (util method to translate paging parameters into an SQL LIMIT statement).
	 * 
	 * @param context
	 *            The context to perform the query in.
	 * @param db
	 *            The database to use.
	 * @param queryString
	 *            The query string (SELECT ...)
	 * @param currentPageNr
	 *            The current page nr (zero-based)
	 * @param pageSize
	 *            The nr of items per page
	 * @return A cursor to the result set on the current page.
	 * @throws DatabaseNotOpenException
	 * @throws DatabaseNotInitializedException
	 */
	public static Cursor doQueryOnDB(Context context, SQLiteDatabase db, String queryString, int currentPageNr, int pageSize)
			throws DatabaseNotInitializedException, DatabaseNotOpenException {

		// A null database and a closed database raise different exceptions.
		if (db == null) {
			throw new DatabaseNotInitializedException();
		}

		// The lock is on the database object, so the open check and the query run under it only
		// against callers that lock the same object.
		synchronized (db) {
			if (!db.isOpen()) {
				throw new DatabaseNotOpenException();
			}

			// append a limit clause to the query (offset, row count)
			int offset = (currentPageNr) * pageSize;
			// Offset equals page times pageSize. For example, page 2 with size 20 gives " LIMIT
			// 40, 20", which is rows 41 to 60. queryString must not already end in a LIMIT or a
			// semicolon.
			queryString += LIMIT + offset + ", " + String.valueOf(pageSize);

			// perform the query within the scope of the passed connection
			Cursor result = db.rawQuery(queryString, null);
			// The cursor is returned open, and the caller must close it.
			return result;
		}

	}

}
