/*
 * Callback for ClearableEditText, told when the field is cleared and when its text becomes empty.
 */
package com.talsarel.BedAndBreakfast.uiparts;

import android.view.View;

public interface ClearableEditTextListener
{

        public void onClearEditText(View view) ;
        public void onTextChanged(CharSequence s, int start, int before, int count);
}
