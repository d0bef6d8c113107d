package com.ibm.csm.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Text conversions of the GUI's request parameters.
 */
public final class EncodingUtils {

	private static final String UTF8 = "UTF-8";

	private EncodingUtils() {
	}

	/**
	 * Turns the \\uXXXX escapes of an ASCII string into the characters they stand for; other text
	 * is kept. Null gives null.
	 */
	public static String asciiToUnicode(String s) {
		// Text with no backslash-u in it is returned as the same object, without a copy.
		if (s == null || s.indexOf("\\u") < 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '\\' && i + 6 <= s.length() && s.charAt(i + 1) == 'u') {
				try {
					sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
					i += 6;
					continue;
				} catch (NumberFormatException e) {
					// not an escape: keep the text
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	/**
	 * @return the string in application/x-www-form-urlencoded form (UTF-8); null gives null
	 */
	public static String toFormEncodedString(String s) {
		if (s == null) {
			return null;
		}
		try {
			return URLEncoder.encode(s, UTF8);
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this catch only satisfies the checked
			// exception.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the string decoded from application/x-www-form-urlencoded form (UTF-8); null gives
	 *         null
	 */
	public static String decodeFormEncodedString(String s) {
		if (s == null) {
			return null;
		}
		try {
			return URLDecoder.decode(s, UTF8);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
