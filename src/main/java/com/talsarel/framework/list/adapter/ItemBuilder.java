/*
 * Lets an adapter choose each item's row layout, fill the row view, and turn a cursor row into an
 * item.
 */
package com.talsarel.framework.list.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;

public interface ItemBuilder {
    public void Build (int position, Object item, View rowView, Activity activity);
    public int getItemResource(Object item);
    public Object cursorToItem(Context context, Cursor cursor);
}
