/*
 * Keeps one process-wide OrderData with a person's name, address and contact fields, stored by
 * Java serialization in the file "overuitOdata" in the app files directory. fromFile returns the
 * cached instance if there is one. Otherwise it reads the file, or else makes an empty instance,
 * and caches whatever it returns. saveToFile writes the given instance to that same file and
 * leaves the cache unchanged.
 */
package com.talsarel.framework.redloyalty.model;

import android.content.Context;
import android.util.Log;

import com.talsarel.framework.utils.MpwFileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class OrderData implements Serializable {
	/**
	 * Must stay the same for earlier files to deserialize; a mismatch throws
	 * InvalidClassException, which fromFile logs as an IOException before falling back to an empty
	 * instance.
	 */
	private static final long serialVersionUID = -155232438355773576L;

	private static final String LOG_TAG = OrderData.class.toString();

	/**
	 * Once set, fromFile returns this without reading the disk again.
	 */
	private static OrderData orderData = null;

	public String firstname;
	public String lastname;
	public String zipcode;
	public String streetnumber;
	public String streetnumberAddition;
	public String city;
	public String emailaddress;
	public String telephone;
	public String tussenvoegsel;
	public boolean isMan;
	public boolean isVrouw;

	public String address;

	public static OrderData fromFile(Context appCtx) {
		if (orderData != null) {
			return orderData;
		}

		File appRootDir = MpwFileUtils.getAppRootDir(appCtx);
		if (appRootDir.exists() && appRootDir.canRead()) {
			try {
				if (appRootDir.exists()) {
					final File authFile = new File(MpwFileUtils.getAppFilesDir(appCtx), "overuitOdata");
					if (authFile.exists()) {
						FileInputStream fileIn = new FileInputStream(authFile);
						ObjectInput in;
						try {
							in = new ObjectInputStream(new BufferedInputStream(fileIn));
						} catch (IOException ex) {
							// If the stream header cannot be read, in was never created, so fileIn
							// is closed here before rethrowing to the outer catch.
							fileIn.close();
							throw ex;
						}
						try {
							orderData = (OrderData) in.readObject();
						} finally {
							in.close();
						}
					}
				}
			} catch (ClassNotFoundException ex) {
				Log.e(LOG_TAG, "Cannot perform input. Class not found.", ex);
			} catch (IOException ex) {
				Log.e(LOG_TAG, "Cannot perform input.", ex);
			}
		}

		// Reached when the directory checks fail, the file is absent or reading failed, so
		// fromFile never returns null.
		if (orderData == null) {
			orderData = new OrderData();
		}
		return orderData;
	}

	/**
	 * A null data writes nothing; IO failures are printed rather than thrown, and the file may
	 * already have been deleted by then.
	 */
	public static void saveToFile(Context appCtx, OrderData data) {
		File appRootDir = MpwFileUtils.getAppRootDir(appCtx);
		if (!appRootDir.exists()) {
			appRootDir.mkdirs();
		}

		try {
			if (data != null) {
				if (appRootDir.canWrite()) {
					// Same location that fromFile reads from
					File newFile = new File(MpwFileUtils.getAppFilesDir(appCtx), "overuitOdata");
					if (newFile.exists()) {
						newFile.delete();
					} else {
						newFile.getParentFile().mkdirs();
					}

					newFile.createNewFile();
					ObjectOutput out;

					out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(newFile)));

					try {
						out.writeObject(data);
					} finally {
						// Closing flushes the buffered stream, so skipping it could leave the file
						// truncated.
						out.close();
					}
				} else {
					Log.e(LOG_TAG, "ERROR: saveSettings; CAN'T WRITE TO EXTERNAL STORAGE");
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return "OrderData [firstname=" + firstname + ", lastname=" + lastname + ", zipcode=" + zipcode
				+ ", streetnumber=" + streetnumber + ", streetnumberAddition=" + streetnumberAddition + ", city=" + city
				+ ", emailaddress=" + emailaddress + ", telephone=" + telephone + ", tussenvoegsel=" + tussenvoegsel
				+ ", isMan=" + isMan + ", isVrouw=" + isVrouw + "]";
	}

}
