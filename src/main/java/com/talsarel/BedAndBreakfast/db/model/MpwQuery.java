/*
 * Holds a SQL text builder together with a flag that records whether that text already contains a
 * WHERE clause.
 */
package com.talsarel.BedAndBreakfast.db.model;

public class MpwQuery {
	public StringBuilder query;
	public boolean whereClauseUsed;

	public MpwQuery() {
		query = new StringBuilder();
		whereClauseUsed = false;
	}

	public MpwQuery(StringBuilder query, boolean whereClauseUsed) {
		this.query = query;
		this.whereClauseUsed = whereClauseUsed;
	}
}
