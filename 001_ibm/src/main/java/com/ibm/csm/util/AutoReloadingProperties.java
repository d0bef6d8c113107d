/*
 * Keeps a properties file's values in memory and compares the file's modification time on every
 * lookup, loading the whole file again when the time differs from the one of the last good read.
 * Lookups and toString synchronize on the instance, so a reload and the fields it sets are seen
 * together.
 */
package com.ibm.csm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The values of a properties file, read again whenever the file has changed since the last read.
 * If a later read fails, the values read before are kept.
 */
public class AutoReloadingProperties {

	private final File file;
	private Properties properties;
	private long lastModified;

	/**
	 * @throws IOException if the file can't be read now
	 */
	public AutoReloadingProperties(File file) throws IOException {
		this.file = file;
		// The time is taken before reading, so an edit made during the read leaves a different
		// time on disk and is picked up by the next lookup.
		this.lastModified = file.lastModified();
		this.properties = load();
	}

	private Properties load() throws IOException {
		Properties p = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		return p;
	}

	/**
	 * @return the value of the key in the file's current contents, or null
	 */
	public synchronized String getProperty(String key) {
		long modified = file.lastModified();
		// File.lastModified gives 0 for a missing file, so deleting the file triggers a read that
		// fails, and the old values stay.
		if (modified != lastModified) {
			try {
				properties = load();
				// Set only after a good load, so a failed read is tried again on the next lookup.
				lastModified = modified;
			} catch (IOException e) {
				// keep what was read before
			}
		}
		return properties.getProperty(key);
	}

	@Override
	public synchronized String toString() {
		return "AutoReloadingProperties[" + file + "]" + properties;
	}
}
