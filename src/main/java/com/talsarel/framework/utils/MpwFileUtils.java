package com.talsarel.framework.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MpwFileUtils {

	/**
	 * The app's private root: external <storage>/Android/data/<package>, or the internal app data
	 * directory (parent of getFilesDir) when the external one cannot be created. Created here.
	 */
	public static File getAppRootDir(Context context) {
		File root = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName());
		if (!root.exists() && !root.mkdirs()) {
			root = context.getFilesDir().getParentFile();
		}
		return root;
	}

	/**
	 * The "files" directory under getAppRootDir; created here.
	 */
	public static File getAppFilesDir(Context context) {
		File dir = new File(getAppRootDir(context), "files");
		dir.mkdirs();
		return dir;
	}

	/**
	 * Copies assets/<dbName> to dbDirPath + dbName (dbDirPath ends in "/"), creating the directory
	 * and replacing an existing file.
	 */
	public static void copyDataBaseFromAssets(Context context, String dbDirPath, String dbName) throws IOException {
		new File(dbDirPath).mkdirs();
		copy(context.getAssets().open(dbName), new FileOutputStream(dbDirPath + dbName));
	}

	public static void copyFile(File src, File dst) throws IOException {
		FileInputStream in = new FileInputStream(src);
		FileOutputStream out;
		try {
			out = new FileOutputStream(dst);
		} catch (IOException e) {
			in.close();
			throw e;
		}
		copy(in, out);
	}

	/**
	 * Copies in to out and closes both.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
