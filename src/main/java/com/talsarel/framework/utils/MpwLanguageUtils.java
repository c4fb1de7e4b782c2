/*
 * Maps the default locale to a short language code for site use, with "us" as the fallback.
 * languageIsNL separately tests whether the language's display name is "Nederlands".
 */
package com.talsarel.framework.utils;

import java.util.Locale;

public class MpwLanguageUtils {
	private static final String DEFAULT_SITE_VARIATION_CODE = "us";

	/**
	 * Holds the last result only; getLanguageId recomputes it on every call.
	 */
	private static String languageId = null;
	
	//!<
	/** Provide the language ID of the current user's locale
	 * 
	 * @return the language ID (e.g. en)
	 */
	//!>
	public static String getLanguageId() {
		// Locale.toString gives forms such as "nl", "nl_BE" or "en_US". The first matching branch
		// wins, so order matters. For example, "de_CH" passes every earlier test and hits
		// startsWith("de_CH"), giving "de". "nb_NO" matches nothing and falls to "us", while
		// "no_NO" gives "en".
		String strLocale = Locale.getDefault().toString();
		languageId = DEFAULT_SITE_VARIATION_CODE;
		if (strLocale.equals("nl")) {
			languageId = "nl";
		} else if (strLocale.equals("nl_BE")) {
			languageId = "nl";
		} else if (strLocale.startsWith("nl")) {
			languageId = "nl";
		} else if (strLocale.equals("fr_BE")) {
			languageId = "fr";
		} else if (strLocale.equals("fr_FR")) {
			languageId = "fr";
		} else if (strLocale.startsWith("da")) {
			languageId = "us";
		} else if (strLocale.startsWith("es_ES")) {
			languageId = "es";
		} else if (strLocale.startsWith("es")) {
			languageId = "es";
		} else if (strLocale.equals("it_IT")) {
			languageId = "it";
		} else if (strLocale.startsWith("sv_SE")) {
			languageId = "us";
		} else if (strLocale.equals("pl_PL") || strLocale.startsWith("pl")) {
			languageId = "us";
		} else if (strLocale.startsWith("no")) {
			languageId = "en";
		} else if (strLocale.startsWith("pt_PT")) {
			languageId = "en";
		} else if (strLocale.startsWith("tr")) {
			languageId = "us";
		} else if (strLocale.startsWith("en_US")) {
			languageId = "en";
		} else if (strLocale.startsWith("en_GB")) {
			languageId = "en";
		} else if (strLocale.startsWith("en")) {
			languageId = "en";
		} else if (strLocale.startsWith("de_AT")) {
			languageId = "de";
		} else if (strLocale.startsWith("de_CH")) {
			languageId = "de";
		} else if (strLocale.startsWith("de")) {
			languageId = "de";
		} else if (strLocale.startsWith("fr_CH")) {
			languageId = "fr";
		} else if (strLocale.startsWith("fr")) {
			languageId = "fr";
		} else if (strLocale.equals("it_CH")) {
			languageId = "it";
		} else if (strLocale.startsWith("it")) {
			languageId = "it";
		} else if (strLocale.startsWith("cs")) {
			languageId = "us";
		} else if (strLocale.equals("ru") || strLocale.equals("ru_RU")) {
			languageId = "us";
		} else if (strLocale.equals("fi_FI")) {
			languageId = "us";
		} else if (strLocale.equals("fi")) {
			languageId = "us";
		} else if (strLocale.equals("pt_BR")) {
			languageId = "us";
		} else if (strLocale.equals("ru_UA")) {
			languageId = "us";
		} else if (strLocale.startsWith("hu")) {
			languageId = "us";
		} else if (strLocale.startsWith("ro")) {
			languageId = "us";
		} else if (strLocale.startsWith("lt")) {
			languageId = "us";
		} else if (strLocale.startsWith("el")) {
			languageId = "us";
		} else {
			languageId = "us";
		}

		return languageId;
	}

	//!<
	/** Detect that the language is Dutch (Nederlands)
	 * 
	 * @return true if Dutch, false otherwise
	 */
	//!>
	public static final boolean languageIsNL() {
		// getDisplayLanguage names the language in the display locale. A Dutch locale shown in
		// Dutch gives "Nederlands", but the same language named in another display language, such
		// as "Dutch", returns false.
		return Locale.getDefault().getDisplayLanguage().equals("Nederlands");
	}
	
}
