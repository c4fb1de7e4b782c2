/*
 * Contract for building an MpwListItem from the current cursor row.
 */
package com.talsarel.framework.list.model;

import android.content.Context;
import android.database.Cursor;

public interface ListItem {
    public MpwListItem getListItemFromCursor (Context context, Cursor cursor);
}
