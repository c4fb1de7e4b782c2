/*
 * Two callbacks: one receives a page's rows, one a page number.
 */
package com.talsarel.framework.db.model;

import java.util.ArrayList;

public interface QueryResultListener {
	public void onResult(ArrayList<Object> currentPageResults);
	public void onAfterQuery(int pageNr);
}
