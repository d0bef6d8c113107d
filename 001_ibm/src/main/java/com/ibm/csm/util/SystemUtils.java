/*
 * Answers platform questions from JVM state on each call: whether the OS name marks z/OS, and
 * which charset to use, preferring the EBCDIC code page on z/OS.
 */
package com.ibm.csm.util;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Facts about the platform the server runs on.
 */
public final class SystemUtils {

	/** The EBCDIC code page of z/OS text files. */
	private static final String ZOS_CODE_PAGE = "IBM1047";

	private SystemUtils() {
	}

	/**
	 * @return true when the server runs on z/OS
	 */
	public static boolean isZOS() {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		return os.contains("z/os") || os.contains("os/390");
	}

	/**
	 * @return the charset the JVM reads and writes text with
	 */
	public static Charset getDefaultCharset() {
		return Charset.defaultCharset();
	}

	/**
	 * @return the charset of the platform's own text files: EBCDIC on z/OS, else the JVM default
	 */
	public static Charset getPlatformCharset() {
		// Checking support first keeps Charset.forName from throwing on a z/OS JVM without that
		// code page; the JVM default is used then.
		if (isZOS() && Charset.isSupported(ZOS_CODE_PAGE)) {
			return Charset.forName(ZOS_CODE_PAGE);
		}
		return getDefaultCharset();
	}
}
