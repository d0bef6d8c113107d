/*
 * Wraps an AutoReloadingProperties, so every getter reads the file's current value, and turns the
 * raw text into a host name or a port through static converters that callers can also use on any
 * string.
 */
package com.ibm.csm.util;

/**
 * Reads typed values (host names, ports) from properties, with defaults for missing or unusable
 * values.
 */
public class PropertiesHelper {

	private final AutoReloadingProperties properties;

	public PropertiesHelper(AutoReloadingProperties properties) {
		this.properties = properties;
	}

	public String getHostname(String key, String defaultValue) {
		return asHostname(properties.getProperty(key), defaultValue);
	}

	public int getPort(String key, int defaultValue) {
		return asPort(properties.getProperty(key), defaultValue);
	}

	/**
	 * @return the trimmed value, or the default when it is null or blank
	 */
	public static String asHostname(String value, String defaultValue) {
		// A value of only blanks counts as missing.
		if (value == null || value.trim().length() == 0) {
			return defaultValue;
		}
		return value.trim();
	}

	/**
	 * @return the value as a port number from 1 to 65535, or the default when it is none
	 */
	public static int asPort(String value, int defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			int port = Integer.parseInt(value.trim());
			// "8080 " gives 8080; "0", "70000" and "abc" all give the default.
			return (port > 0 && port <= 65535) ? port : defaultValue;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
