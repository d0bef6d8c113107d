package com.ibm.csm.server.diagnostics;

import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * This class facilitates the common methods amongst configuration diagnostics.
 * Each mechanism of adding information to the configuration file can be written
 * as an Entry.
 */
public class ConfigurationDiagnostics {

	public static final String SRC = "logs"; // which repository to access
												// (def=logs)
	public static final String LINE_SEPARATOR = System
			.getProperty("line.separator");

	protected String fileName;
	private File configFile;

	/**
	 * The constructor to use when you want to provide the name of the file and
	 * choose whether a new, empty file is created right away.
	 * 
	 * @param _fileName
	 *            The name of the file
	 * @param newfile
	 *            true to create or empty the file now
	 */
	public ConfigurationDiagnostics(String _fileName, boolean newfile)
			throws ConfigurationDiagnosticsException {
		// Files are only created or emptied when newfile is true. Otherwise the first
		// getConfigFile call does it.
		setFileName(_fileName);
		if (newfile) {
			getNewConfigDiagnosticsFile();
		}
	}

	/**
	 * The constructor to use when you want to provide the name of the file. A
	 * new, empty file is created right away.
	 * 
	 * @param _fileName
	 *            The name of the file
	 */
	public ConfigurationDiagnostics(String _fileName)
			throws ConfigurationDiagnosticsException {
		this(_fileName, true);
	}

	/**
	 * Leaves an empty file at the absolute path of fileName, deleting any existing file first.
	 * Throws if the file cannot be deleted or created.
	 */
	public File getNewConfigDiagnosticsFile() throws ConfigurationDiagnosticsException {
		final String METHOD = "getNewConfigDiagnosticsFile";
		Log.entry(this, METHOD, "creating or emptying config file");
		try {
			configFile = new File(fileName);
			// A relative name resolves against the current working directory at the time of this
			// call.
			configFile = new File(configFile.getAbsolutePath());

			//check for file
			if (!configFile.createNewFile()) {
				Log.trace(this, METHOD, "file may already exists...delete it");
				if (!configFile.delete()) {
					Log.exit(this, METHOD, "unable to delete file");
					throw new ConfigurationDiagnosticsException("Unable to delete existing file");
				} else {
					Log.trace(this, METHOD, "file deleted...now create new");
					// The result is ignored here. The exists check below catches a failed create.
					configFile.createNewFile();
				}
			}
			if (!configFile.exists()) {
				Log.exit(this, METHOD, "file not created...unable to collect session info");
				throw new ConfigurationDiagnosticsException("Unable to retrieve a new config file");
			}
			Log.exit(this, METHOD, "successfully created new file");
			return configFile;
		} catch (IOException e) {
			Log.info(this, METHOD, "is file writable? = " +configFile.canWrite());
			Log.exception("ConfigDiagnostics", METHOD, e);
			throw new ConfigurationDiagnosticsException("Exception occured retrieving new config file");
		}
	}

	
	/**
	 * Replaces the whole file content with sb, since FileWriter without append truncates. Creates
	 * the file first if none has been set up.
	 */
	public void writeToFile(StringBuilder sb) throws ConfigurationDiagnosticsException {
		final String METHOD = "writeToFile"; 
		RMLog.log.entry(this, METHOD, "write string to the file");
		try {
			FileWriter fw = new FileWriter(this.getConfigFile());
			RMLog.log.trace(this, "ConfigurationDiagnostics", "retrieved the file writer");
			if (fw == null) {
				throw new ConfigurationDiagnosticsException(
						"Could not get a file writer");
			}
			fw.write(sb.toString());
			fw.close();
			RMLog.log.trace(this, "ConfigurationDiagnostics", "completed write to file");

		} catch (IOException e) {
			RMLog.log.exception(this, "exception", e);
			throw new ConfigurationDiagnosticsException(
					"Exception writing to file");
		}
		RMLog.log.exit(this, METHOD);
	}

	/**
	 * @return Returns the fileName.
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * @param _fileName
	 *            The fileName to set.
	 */
	public void setFileName(String _fileName) {
		fileName = _fileName;

	}

	/**
	 * @return Returns the configFile.
	 */
	public File getConfigFile()
			throws ConfigurationDiagnosticsException {
		// Lazy creation empties any existing file with this name.
		if (configFile == null) {
			getNewConfigDiagnosticsFile();
		}
		return configFile;
	}
}
