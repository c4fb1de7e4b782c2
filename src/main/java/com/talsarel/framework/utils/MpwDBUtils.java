/*
 * Checks a cursor for rows by moving it to the first row.
 */
package com.talsarel.framework.utils;

import android.database.Cursor;

public class MpwDBUtils {
	public static final boolean doesCursorHaveResults(Cursor cursor) {
		return cursor.moveToFirst();
	}
}
