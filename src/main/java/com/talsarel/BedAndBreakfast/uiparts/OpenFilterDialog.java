/*
 * Title-less dialog showing dialog_layout_open, with a second constructor that takes cancel
 * options.
 */
package com.talsarel.BedAndBreakfast.uiparts;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

import com.talsarel.BedAndBreakfast.R;

public class OpenFilterDialog extends Dialog
{

    public OpenFilterDialog(Context context)
    {
        super(context);
        // Set layout for this dialog popup
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature has to run before setContentView, because window features cannot be
        // requested after content is added.
        setContentView(R.layout.dialog_layout_open);
    }

    /**
     * This constructor removes no title and sets no content view, leaving both to the caller.
     */
    protected OpenFilterDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
    }
}
