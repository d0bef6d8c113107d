/*
 * Loads a named properties file and reads typed values from it. getProperty looks on disk first,
 * in a config folder under the CSM_HOME environment variable or, when that is unset, in a
 * properties folder under the server root. If the file cannot be opened it falls back to the
 * classpath root, and it returns null when neither source gives a stream. The getProp overloads
 * accept that possibly null result and return the caller's default for a missing or unparsable
 * value, and for numbers also a non-positive one.
 */
package com.ibm.ess.api.client.util;

import com.ibm.ess.api.tools.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertyReaderUtils {

	private static final String CLASS = "PropertyReaderUtils"; //$NON-NLS-1$

	/**
	 * Falls back to the working directory and then to ".", so the default location is never null;
	 * server.root=/srv/app gives /srv/app/properties.
	 */
	private static final String WAS_HOME = System.getProperty("server.root",
			System.getProperty("user.dir", ".")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	private static final String DIRECTORY_SEPARATOR = System.getProperty(
			"file.separator", "/"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	private static final String PROPERTY_FILE_DIRECTORY = "properties"; //$NON-NLS-1$
	private static final String PROPERTY_FILE_LOCATION = WAS_HOME + DIRECTORY_SEPARATOR + PROPERTY_FILE_DIRECTORY;

	public static final String ZOSCLIENT_PROPERTIES_FILE = "zosclient.properties"; //$NON-NLS-1$

	public static Properties getProperty(final String propertyFileName) {
		final String METHOD = "getProperty"; //$NON-NLS-1$

		if (propertyFileName == null) {
			throw new IllegalArgumentException("Property file name cannot be null");
		}

		Properties props = null;
		InputStream in = null;

		try {
			try {

				Logger.info(CLASS, METHOD, "looking up prop file");

				String tpcrHome = null;
				try {
					// getenv can throw a SecurityException; any such failure leaves tpcrHome null
					// and the default directory is used.
					tpcrHome = System.getenv("CSM_HOME");
				} catch (Throwable th) {
					// ignore
				}

				String propDir = PROPERTY_FILE_LOCATION;
				if (tpcrHome != null) {
					// CSM_HOME=/opt/csm gives /opt/csm/config/zosclient.properties for the
					// standard client file.
					propDir = tpcrHome + File.separator + "config";
				}

				String filename = propDir + File.separator + propertyFileName;
				in = new FileInputStream(filename);

				Logger.info(CLASS, METHOD, "found prop file through FileInputStream, using: " + filename);
			} catch (final Exception e) {
				// Any failure to open the file on disk, including a missing file, ends up here.
				// The leading slash makes the lookup relative to the classpath root of Logger's
				// class loader.
				Logger.info(CLASS, METHOD, "attempting to find prop file through getResourceAsStream");
				in = Logger.class.getResourceAsStream("/" + propertyFileName);
			}

			// A null stream means the resource was not found either, so props stays null and
			// callers of getProp get their defaults.
			if (in != null) {
				props = new Properties();
				props.load(in);
			}
		} catch (final FileNotFoundException e) {
			// ignore
		} catch (final IOException ioe) {
			Logger.exception(CLASS, METHOD, ioe);
		} finally {
			// Closing in finally releases whichever stream was opened, even when load fails part
			// way through.
			if (in != null) {
				try {
					in.close();
				} catch (final IOException e) {
					Logger.exception(CLASS, METHOD, e);
				}
			}
		}

		return props;
	}

	public static long getProp(final Properties props, final String id, final long defaultValue) {

		final String METHOD = "getProp";

		if (props == null)
			return defaultValue;

		final String value = props.getProperty(id);

		if (value == null)
			return defaultValue;

		try {
			final long prop = Long.parseLong(value);

			// Zero and negatives count as unset: "0" or "-5" yields defaultValue, "300" yields
			// 300, and "abc" is logged and also yields the default.
			if (prop <= 0)
				return defaultValue;

			Logger.exit(CLASS, METHOD, "Found value: " + prop);

			return prop;
		} catch (final NumberFormatException nfe) {
			Logger.exception(CLASS, METHOD, nfe);
		}

		return defaultValue;
	}

	public static int getProp(final Properties props, final String id, final int defaultValue) {

		final String METHOD = "getProp";

		if (props == null)
			return defaultValue;

		final String value = props.getProperty(id);

		if (value == null)
			return defaultValue;

		try {
			final int prop = Integer.parseInt(value);

			// Same rules as the long form; a value beyond int range, such as "3000000000", fails
			// parsing and returns the default.
			if (prop <= 0)
				return defaultValue;

			Logger.exit(CLASS, METHOD, "Found value: " + prop);

			return prop;
		} catch (final NumberFormatException nfe) {
			Logger.exception(CLASS, METHOD, nfe);
		}

		return defaultValue;
	}

	public static boolean getProp(final Properties props, final String id, final boolean defaultValue) {

		final String METHOD = "getProp";

		if (props == null)
			return defaultValue;

		final String value = props.getProperty(id);

		if (value == null)
			return defaultValue;

		// Unlike the numeric forms, a value that is present but not recognised does not fall back
		// to the default. Only "true" in any case gives true, so "yes" gives false.
		final boolean prop = Boolean.parseBoolean(value);
		Logger.exit(CLASS, METHOD, "Found value: " + prop);
		return prop;
	}
}
