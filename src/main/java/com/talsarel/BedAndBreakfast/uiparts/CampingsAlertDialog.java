package com.talsarel.BedAndBreakfast.uiparts;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

/**
 *
 * Derived 'AlertDialog' class to prevent extra code to handle remove the default window background.
*
 */
public class CampingsAlertDialog extends AlertDialog {
	
	
	// ======================================================================= //
	// Constructors															   //
	// ======================================================================= //

	public CampingsAlertDialog(Context context) {
		super(context);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
	}
	
	public CampingsAlertDialog(Context context, int theme) {
		super(context, theme);
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
	}
	
}
