/*
 * Abstract support Fragment whose subclasses must supply getMenu and allowBackPressed.
 */
package com.talsarel.BedAndBreakfast.uiparts;

import android.support.v4.app.Fragment;

public abstract class CustomFragment extends Fragment
{
    public abstract void getMenu();
    public abstract boolean allowBackPressed();

}
