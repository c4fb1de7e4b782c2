/*
 * Signals that a password reset named an email with no account.
 */
package com.talsarel.framework.account;

public class EMpwUnknownEmail  extends Exception {
    private static final long serialVersionUID = 1953117766836357694L;
}
