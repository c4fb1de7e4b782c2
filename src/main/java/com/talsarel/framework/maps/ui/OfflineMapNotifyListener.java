package com.talsarel.framework.maps.ui;

import android.view.View;

import com.talsarel.framework.maps.OfflineMap;

/**
 * Carries the view that raised the event and the map it concerns.
 */
public interface OfflineMapNotifyListener // notify events for RowClick and Download Complete
{
	public void onNotify(View view, OfflineMap offlineMap);
}
