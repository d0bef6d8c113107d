/*
 * Serves client settings from a cached PropertyReader that is rebuilt at most once every
 * REFRESH_MS. get is synchronized, so one thread at a time checks or replaces the cached reader.
 */
package com.ibm.csm.client;

import com.ibm.csm.util.PropertyException;
import com.ibm.csm.util.PropertyReader;

/**
 * The settings of the server's client connections (trust store, SSL protocol), read from
 * csmclient.properties in the server's properties folder. A setting not in the file gives the
 * caller's default; the file is read again when it is asked for after REFRESH_MS.
 */
public final class CSMClientConfig {

	private static final String PROPERTY_FILE_NAME = "csmclient";
	private static final long REFRESH_MS = 120000L;

	private static PropertyReader reader = null;
	private static long lastRead = 0;

	private CSMClientConfig() {
	}

	public static synchronized String get(String key, String defaultValue) {
		long now = System.currentTimeMillis();
		// Example: a reader built at time 0 is reused through 120000 ms and rebuilt on the first
		// call after that.
		if (reader == null || now - lastRead > REFRESH_MS) {
			try {
				reader = new PropertyReader(PROPERTY_FILE_NAME);
			} catch (PropertyException e) {
				// A failed read keeps the previous reader, if there is one, and lastRead still
				// moves on, so the file is not tried again for another REFRESH_MS.
				CLog.forceException(CSMClientConfig.class, "get", e);
			}
			lastRead = now;
		}
		return reader == null ? defaultValue : reader.getPropertyValue(key, defaultValue);
	}
}
