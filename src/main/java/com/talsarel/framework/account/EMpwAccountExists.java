/*
 * Signals that registration failed because the account already exists.
 */
package com.talsarel.framework.account;

public class EMpwAccountExists extends Exception {
    private static final long serialVersionUID = -2402395588374466929L;
}
