/*
 * Title-less Dialog showing the given layout; the title feature is removed before setContentView.
 */
package com.talsarel.BedAndBreakfast.uiparts;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

public class CustomDialog extends Dialog
{
    public CustomDialog(Context context, int layout)
    {
        super(context);
        // Set layout for this dialog popup
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layout);

    }
}
