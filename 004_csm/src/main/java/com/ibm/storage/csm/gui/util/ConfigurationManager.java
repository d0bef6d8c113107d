package com.ibm.storage.csm.gui.util;

import com.ibm.storage.csm.gui.exception.PropertyException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Enumeration;
import java.util.Properties;

/**
 *<p> This class loads properties at the application level. The property files are used to 
 * configure servers and define static information needed for the application to run.</p>
 */
public class ConfigurationManager {

	/**
	 * Resolved once at class load: the server.root system property, else the working directory,
	 * else ".".
	 */
	private static final String WAS_HOME = System.getProperty("server.root",System.getProperty("user.dir", "."));
	private static final String DIRECTORY_SEPARATOR = System.getProperty("file.separator", "/");
	private static final String PROPERTY_FILE_DIRECTORY = "properties";
	/**
	 * For example, server.root "/srv/app" on a "/" platform gives "/srv/app/properties".
	 */
	private static final String PROPERTY_FILE_LOCATION = WAS_HOME + DIRECTORY_SEPARATOR + PROPERTY_FILE_DIRECTORY;
	private static final String PROPERTY_FILE_EXTENSION = ".properties";

	private Properties properties = null;
	private String propertyFileLocation = null;
	private File propertyFile = null;
	/**
	 * Comment lines read from the top of the loaded file, prefixed by a "#" line. commitChanges
	 * writes this instead of its default description when it is not null.
	 */
	private String header = null;

	/**
	 * Creates a manager with an empty property list.
	 */
	public ConfigurationManager() {
		super();
		properties = new Properties();
	}

	/**
	 * This constructor will load the property file
	 * into memory.
	 */
	public ConfigurationManager(String propertyResource) throws PropertyException {
		super();
		// properties is still null here; initLoad creates it.
		initLoad(propertyResource);
	}

	public ConfigurationManager(String propertyResource,String propFileLoc) throws PropertyException {
		super();
		properties = new Properties();
		load(propertyResource,propFileLoc);
	}

	/**
	 * If the CSM_HOME environment variable is set, the file is read from <CSM_HOME>/config;
	 * otherwise from PROPERTY_FILE_LOCATION.
	 */
	private void initLoad(String propertyResource) throws PropertyException {
		String tpcrHome = System.getenv("CSM_HOME");
		// The list is created only once, so repeated loads merge into it and later files replace
		// values of keys they share.
		if(properties == null) {
			properties = new Properties();
		}
		if(tpcrHome!=null)
		{
			String propLoc = tpcrHome + DIRECTORY_SEPARATOR+"config";
			load(propertyResource,propLoc);
		}
		else
			load(propertyResource,PROPERTY_FILE_LOCATION);
	}

	/**
	 * This method loads the property file from the file system.
	 *
	 * @param propertyResource The name of the property file.
	 * .properties extension will be automatically added
	 * @exception PropertyException
	 *                    Thrown if property file cannot be loaded.
	 */
	public void load(String propertyResource) throws PropertyException {
		initLoad(propertyResource);
	}
	public void load(String propertyResource,String propLoc) throws PropertyException {
		// For example, propLoc "/srv/config" and resource "server" give
		// "/srv/config/server.properties".
		propertyFileLocation = propLoc + DIRECTORY_SEPARATOR + propertyResource +
				PROPERTY_FILE_EXTENSION;
		// Both fields are set before reading, so they keep this path even when loading fails, and
		// commitChanges then writes here.
		propertyFile = new File(propertyFileLocation);
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(propertyFile);
			properties.load(fileInputStream);
		} catch (IOException ex) {
			// Every IOException gets this same message, whatever its cause.
			throw new PropertyException("Property file " + propertyFileLocation +
					" does not exist and has failed to load: " +
					ex.getMessage());
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException ioex) {}
			}
		}
		/*
		 * Open the file again so we can get any of the header information
		 */
		LineNumberReader lineReader = null;
		// Properties.load drops comments, so the raw text is read again to keep the leading
		// comment block. One leading "##" line is skipped, and collection stops at the first line
		// not starting with "#". Properties.store also writes a date comment, so that line is
		// collected here on the next load.
		try {
			lineReader = new LineNumberReader(new FileReader(propertyFile));
			StringBuffer headerBuf =
					new StringBuffer("#").append(System.getProperty("line.separator"));
			String line = lineReader.readLine();
			boolean hasReadLine = false;
			if ((line != null) && (line.equals("##"))) {
				line = lineReader.readLine();
			}
			while ((line != null) && (line.startsWith("#"))) {
				hasReadLine = true;
				headerBuf.append(line).append(System.getProperty("line.separator"));
				line = lineReader.readLine();
			}
			// With no comment lines, the header from an earlier load, or null, is kept.
			if (hasReadLine) {
				header = headerBuf.toString();
			}
		} catch (IOException ex) {
			throw new PropertyException("Property file " + propertyFileLocation +
					" does not exist and has failed to load: " +
					ex.getMessage());
		} finally {
			if (lineReader != null) {
				try {
					lineReader.close();
				} catch (IOException ioex) {}
			}
		}
	}

	/**
	 * This method searches through the property list and returns the
	 * value corresponding to the key desired.
	 *
	 * @param propertyKey
	 *            The key to be searched.
	 * @return The value corresponding to the key passed in, or null if key does not exist.
	 */
	public String getPropertyValue(String propertyKey) {
		// Returns null for a missing key; otherwise surrounding whitespace is removed.
		String retValue = properties.getProperty(propertyKey);
		if (retValue != null) {
			retValue = retValue.trim();
		}
		return retValue;
	}

	/**
	 * Returns the trimmed property value or the default value.
	 *
	 * @param propertyKey
	 * @param defaultValue
	 * @return
	 */
	public String getPropertyValue(String propertyKey, String defaultValue) {
		// The default is trimmed too; a null default gives null.
		String retValue = properties.getProperty(propertyKey, defaultValue);
		if (retValue != null) {
			retValue = retValue.trim();
		}
		return retValue;
	}

	/**
	 * This method searches through the property list and returns the
	 * value corresponding to the key desired.
	 *
	 * @param key
	 *            The key to be searched.
	 * @param defaultValue - the default value to return if the key cannot be found
	 * @return The port number corresponding to the key passed in, or the default if key does not exist
	 *         or its value is not a valid port number.
	 */
	public int getPortValue(String key, int defaultValue) {
		// Returns the default for a missing, non-numeric or out-of-range value. The range is 0 to
		// 65535 inclusive. For example, " 8080 " gives 8080 and "70000" gives the default.
		String portStr = properties.getProperty(key);
		if (portStr == null) {
			return defaultValue;
		}
		try {
			int definedPortValue = Integer.parseInt(portStr.trim());
			if ((definedPortValue < 0) || (definedPortValue > 0xFFFF)) {
				return defaultValue;
			}
			return definedPortValue;
		} catch (NumberFormatException nfe) {
			/*
			 * Just return the default port number
			 */
			return defaultValue;
		}
	}

	/**
	 * This method is used to modify the in-memory property list. If
	 * the key already exists, its value will be replaced.
	 *
	 * @param propertyKey
	 *            The key to update/add.
	 * @param propertyValue
	 *            The updated/new value of the key passed in.
	 */
	public void setPropertyValue(String propertyKey, String propertyValue) {
		// This changes memory only until commitChanges. Properties rejects a null key or value
		// with NullPointerException.
		properties.setProperty(propertyKey, propertyValue);
	}

	/**
	 * Method sends back the whole list of
	 * the keys found in the property list.
	 *
	 * @return The list of keys.
	 */
	public Enumeration<?> getPropertyKeys() {
		return properties.propertyNames();
	}

	/**
	 * This method writes the content of the in-memory properties list
	 * back to disk, effectively committing any changes that have been made by
	 * the setPropertyValue() call.
	 *
	 *
	 * @exception PropertyException
	 *                Thrown if there is some sort of I/O problem when updating
	 *                the property file.
	 */
	public void commitChanges() throws PropertyException {
		// A manager built with the no-argument constructor has no file, so nothing is written.
		if (propertyFile == null) {
			return;
		}

		String desc = "This is an auto-generated property file for "
				+ propertyFile.getName() + 
				".  Please do not change this file as it could " +
				"result in undesirable conditions.";
		// Header lines already begin with "#", so store writes them unchanged.
		if (header != null) {
			desc = header;
		}

		FileOutputStream fileOutputStream = null;
		try {
			// The file is truncated and rewritten. Comments after the header and the original key
			// order are not kept.
			fileOutputStream = new FileOutputStream(propertyFile);
			properties.store(fileOutputStream, desc);
		} catch (IOException ex) {
			throw new PropertyException("Failed to save the property file "
					+ propertyFileLocation + ": " + ex.getMessage());
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException ioex) {}
			}
		}
	}
}
