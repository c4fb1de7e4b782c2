package com.talsarel.framework.redloyalty.utils;

import android.util.Patterns;

public class RL_Utils {

	/**
	 * True when the address has a valid e-mail format (android.util.Patterns.EMAIL_ADDRESS).
	 */
	public static boolean isAcceptedEmailAddress(String emailAddress) {
		return Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
	}
}
