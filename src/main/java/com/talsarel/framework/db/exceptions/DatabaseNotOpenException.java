/*
 * Checked exception type carrying no fields or message of its own.
 */
package com.talsarel.framework.db.exceptions;

public class DatabaseNotOpenException extends Exception {
	private static final long serialVersionUID = 3771714917918670876L;

}
