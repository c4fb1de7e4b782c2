package com.talsarel.framework.utils;

import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.Locale;

public class MpwStringUtils {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * True when the whole string parses as an int (so Integer.valueOf will succeed).
	 */
	public static boolean isNumeric(String s) {
		try {
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static boolean containsDigit(String s) {
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				if (Character.isDigit(s.charAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Folds accented characters to their base letter and lower-cases the result, e.g. "Zürich
	 * Côte" gives "zurich cote". Never null for a non-null argument.
	 */
	public static String removeCharExtensionVariations(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.getDefault());
	}

	public static void setTextViewTextUnderlined(TextView textView, String text) {
		SpannableString content = new SpannableString(text);
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		textView.setText(content);
	}
}
