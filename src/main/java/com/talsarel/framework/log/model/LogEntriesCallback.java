/*
 * Receives the lines read from a log file once reading finishes.
 */
package com.talsarel.framework.log.model;

import java.util.List;

public interface LogEntriesCallback {

	public void onFinished(List<String> logEntriesInList);

}
