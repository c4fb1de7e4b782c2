/*
 * Writes, clears and reads text log files in the app's files directory through static methods that
 * share one lock object. appendLog writes on the caller's thread; removeLogFile and
 * getLogEntriesInList each do their file work on a new thread and return at once. The worker that
 * deletes and recreates a file takes the lock itself, so that step cannot interleave with an
 * append.
 */
package com.talsarel.framework.log;

import android.content.Context;
import android.util.Log;

import com.talsarel.framework.log.model.LogEntriesCallback;
import com.talsarel.framework.utils.MpwFileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MpwLogger {
	
	protected static final String LOG_TAG = MpwLogger.class.toString();

	/**
	 * Timestamp prefix of each line, day-month-year then 24-hour time; SimpleDateFormat is not
	 * thread-safe, and appendLog formats only while holding the lock.
	 */
	public static DateFormat logDateFormat = new SimpleDateFormat("dd-MM-yyyy' 'HH:mm:ss"); 

	private static Object logLockObject = new Object();

	/**
	 * Creates the file if needed and appends one line made of the timestamp, a colon, a space and
	 * the text. The writer is opened in append mode and closed on each call, so the line is
	 * flushed before the lock is released. On an IOException the stack trace is printed and the
	 * line is lost.
	 */
	public static final void appendLog(Context context, String logFileName, String text) {
		if (logLockObject == null) {
			logLockObject = new Object();
		}
		synchronized (logLockObject) {
			File logFile = new File(MpwFileUtils.getAppFilesDir(context), logFileName);
			Log.e(LOG_TAG, "logFile: " + logFile.getAbsolutePath());
			if (!logFile.exists()) {
				try {
					logFile.createNewFile();
				} 
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				//BufferedWriter for performance, true to set append to file flag
				BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
				buf.append(new StringBuffer().append(logDateFormat.format(new Date())).append(": ").append(text).toString());
				buf.newLine();
				buf.close();
			} 
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static final void removeLogFile(final Context context, final String logFileName) {
		if (logLockObject == null) {
			logLockObject = new Object();
		}
		// This outer lock only covers starting the thread; the worker takes the lock again around
		// the delete and recreate.
		synchronized (logLockObject) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					File logFile = new File(MpwFileUtils.getAppFilesDir(context), logFileName);
					try {
						Log.e(LOG_TAG, "removeLogFile; logFile: " + logFile.getCanonicalPath());
					} 
					catch (IOException e) {
						e.printStackTrace();
					}
					Log.e(LOG_TAG, "removeLogFile; logFile.exists(): " + logFile.exists());
					synchronized (logLockObject) {
					// A missing file is left missing; an existing one is replaced by an empty file
					// of the same name.
					if (logFile.exists()) {
						try {
							boolean result = logFile.delete();
							Log.e(LOG_TAG, "removeLogFile; logFile.delete(): " + result);
							result = logFile.createNewFile();
							Log.e(LOG_TAG, "removeLogFile; logFile.createNewFile(): " + result);
						}
						catch (IOException e) {
							e.printStackTrace();
						}
					}
					}
				}
			}).start();
		}
	}

	/**
	 * Collects every line of the file into a list and hands it to the callback on the worker
	 * thread, not the caller's.
	 */
	public static final void getLogEntriesInList(final Context context, final String logFileName, final LogEntriesCallback logEntriesCallback) {
		if (logLockObject == null) {
			logLockObject = new Object();
		}
		synchronized (logLockObject) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String readFileName = null;
					List<String> logEntriesList = new ArrayList<String>();
					File logFile = new File(MpwFileUtils.getAppFilesDir(context), logFileName);
					try {
						readFileName = logFile.getCanonicalPath();
					} 
					catch (IOException e) {
						e.printStackTrace();
					}
					Log.e(LOG_TAG, "READ FILE: " + readFileName);
					// A missing file is created empty, so the callback then receives an empty
					// list.
					if (!logFile.exists()) {
						try {
							logFile.createNewFile();
							Log.e(LOG_TAG, "CREATED READ FILE: " + readFileName);
						} 
						catch (IOException e) {
							e.printStackTrace();
						}
					}
					try {
						Log.e(LOG_TAG, "CREATED reader for FILE: " + readFileName);
						BufferedReader buf = new BufferedReader(new FileReader(logFile));
						String line;
						for (;;) {
							line = buf.readLine();
							if (line != null) {
								logEntriesList.add(line);
							}
							else {
								break;
							}
						}
						buf.close();
					} 
					catch (IOException e) {
						// On a read error the list still holds the lines read so far and is passed
						// to the callback.
						e.printStackTrace();
					}
					if (logEntriesCallback != null) {
						logEntriesCallback.onFinished(logEntriesList);
					}
				}
			}).start();
		}
	}
}
