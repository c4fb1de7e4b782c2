/*
 * Callback interface that receives the Poi that was clicked.
 */
package com.talsarel.BedAndBreakfast.uiparts;

import com.talsarel.BedAndBreakfast.model.Poi;

public interface PoiClickListener
{
    public void OnClick(Poi item);
}
