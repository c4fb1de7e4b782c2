/*
 * Checked exception type with no fields or message of its own.
 */
package com.talsarel.framework.db.exceptions;

public class DatabaseNotInitializedException extends Exception {
	private static final long serialVersionUID = 2801731656355736079L;

}
