/*
 * Immutable holder for a query outcome: the cursor, the rows of the current page and an optional
 * listener. The three-argument constructor leaves the listener null, and the four-argument one
 * stores the listener it is given.
 */
package com.talsarel.framework.db.model;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class QueryResult {
	public final Context context;
	public final Cursor cursor;
	public final ArrayList<Object> currentPageResults;
	public final QueryResultListener queryResultListener;
	
	public QueryResult(Context context, Cursor cursor, ArrayList<Object> currentPageResults) {
		super();
		this.context = context;
		this.cursor = cursor;
		this.currentPageResults  = currentPageResults;
		this.queryResultListener = null;
	}

	public QueryResult(Context context, Cursor cursor, ArrayList<Object> currentPageResults, 
			QueryResultListener queryResultListener) {
		super();
		this.context = context;
		this.cursor = cursor;
		this.currentPageResults  = currentPageResults;
		this.queryResultListener = queryResultListener;
	}
}
