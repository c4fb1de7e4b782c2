package com.talsarel.BedAndBreakfast.model;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's progress dialog type.
 */
public class ApplicationProgressDialog extends ProgressDialog {

	public ApplicationProgressDialog(Context context) {
		super(context);
	}
}
