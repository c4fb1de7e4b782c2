/*
 * Mutable request holder for one paged query: the target database, the query text, which page to
 * fetch and how many rows per page. The context is fixed, and every other field may be reassigned.
 * The listener is not a constructor argument, so it stays null until assigned directly.
 */
package com.talsarel.framework.db.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class QueryObject {
	public final Context context;
	public SQLiteDatabase db;
	public String queryString;
	public int currentPageNr;
	public int pageSize;
	public QueryResultListener queryResultListener;
	
	public QueryObject(Context context, SQLiteDatabase db,
			String queryString, int currentPageNr, int pageSize) {
		super();
		this.context = context;
		this.db = db;
		this.queryString = queryString;
		this.currentPageNr = currentPageNr;
		this.pageSize = pageSize;
	}

	@Override
	public String toString() {
		return "QueryObject [context=" + context + ", db=" + db
				+ ", queryString=" + queryString + ", currentPageNr="
				+ currentPageNr + ", pageSize=" + pageSize
				+ ", queryResultListener=" + queryResultListener + "]";
	}
}
