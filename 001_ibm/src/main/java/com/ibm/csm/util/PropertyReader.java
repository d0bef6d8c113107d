/*
 * Loads a properties file once, in the constructor, into memory; later lookups and
 * setPropertyValue touch only that in-memory copy. The three constructors chain down to the one
 * taking name, folder and extension, which builds the path and does the reading. A read error
 * other than the file's absence becomes a PropertyException.
 */
package com.ibm.csm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads one properties file of the server. By name alone, the file is NAME.properties in the
 * config folder of CSM_HOME when that variable is set, else in the properties folder of the server
 * (the system property server.root, else the working folder). Every key the server reads has a
 * default in the code, so a file that is not there reads as empty; it is written when a value is
 * persisted.
 */
public class PropertyReader {

	/**
	 * Read once when the class loads, so a later change to server.root or user.dir does not move
	 * the folder; CSM_HOME, by contrast, is read on each default lookup.
	 */
	private static final String SERVER_HOME = System.getProperty("server.root", System.getProperty("user.dir", "."));
	private static final String PROPERTY_FILE_DIRECTORY = "properties";
	private static final String PROPERTY_FILE_EXTENSION = ".properties";

	private final File propertyFile;
	private final Properties properties = new Properties();

	/**
	 * Reads NAME.properties from the server's properties folder (or CSM_HOME/config).
	 */
	public PropertyReader(String name) throws PropertyException {
		this(name, getDefaultLocation());
	}

	/**
	 * Reads NAME.properties from the given folder; a relative folder is taken from the working
	 * folder.
	 */
	public PropertyReader(String name, String location) throws PropertyException {
		this(name, location, PROPERTY_FILE_EXTENSION);
	}

	/**
	 * Reads NAME followed by the extension (such as ".properties") from the given folder.
	 */
	public PropertyReader(String name, String location, String extension) throws PropertyException {
		// For example, name "server" with the default extension gives server.properties in that
		// folder.
		propertyFile = new File(location, name + extension);
		InputStream in = null;
		try {
			in = new FileInputStream(propertyFile);
			properties.load(in);
		} catch (FileNotFoundException e) {
			// A FileNotFoundException for a file that exists means it can't be opened, such as a
			// folder or a file without read permission, and is an error; a file that isn't there
			// leaves the properties empty.
			if (propertyFile.exists()) {
				throw new PropertyException("Property file " + propertyFile + " can't be read", e);
			}
		} catch (IOException | IllegalArgumentException e) {
			throw new PropertyException("Property file " + propertyFile + " failed to load", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// already read
				}
			}
		}
	}

	private static String getDefaultLocation() {
		String home = System.getenv("CSM_HOME");
		if (home != null) {
			return home + File.separator + "config";
		}
		return SERVER_HOME + File.separator + PROPERTY_FILE_DIRECTORY;
	}

	/**
	 * @return the value, or null when the key is not in the file
	 */
	public String getPropertyValue(String key) {
		return properties.getProperty(key);
	}

	/**
	 * @return the value, or the default when the key is not in the file
	 */
	public String getPropertyValue(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	/**
	 * Sets the value in memory only; PropertiesUtility writes it to the file.
	 */
	public void setPropertyValue(String key, String value) {
		properties.setProperty(key, value);
	}

	public File getPropertyFile() {
		return propertyFile;
	}
}
