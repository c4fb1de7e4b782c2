/*
 * Signals that login was refused for the given email and password.
 */
package com.talsarel.framework.account;

public class EMpwInvalidCredentials  extends Exception {
    private static final long serialVersionUID = 2669748741926318753L;
}
