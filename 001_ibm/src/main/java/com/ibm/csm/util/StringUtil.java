/*
 * Static helpers that accept null: the checks treat it as empty and the trims pass it through.
 */
package com.ibm.csm.util;

import java.util.Locale;

/**
 * Null-safe string helpers.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * @return true for null or ""
	 */
	public static boolean isEmptyOrNull(String s) {
		// A string of only blanks is not empty here.
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmptyAndNotNull(String s) {
		return !isEmptyOrNull(s);
	}

	/**
	 * @return the trimmed string, or null for null
	 */
	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/**
	 * @return the trimmed string in lower case (root locale), or null for null
	 */
	public static String safeTrimAndLowerCase(String s) {
		// Locale.ROOT keeps the result the same whatever the default locale, such as Turkish,
		// where "I" would otherwise lowercase to a dotless i.
		return s == null ? null : s.trim().toLowerCase(Locale.ROOT);
	}
}
