/*
 * Configures the rotating file handler for the session change trace from the log.sessionchange
 * settings; no formatter is assigned here.
 */
package com.ibm.csm.server.log;

import com.ibm.csm.server.CSMConfiguration;

/**
 * SessionChangeHandler
 * File handler for the session change event trace.
 */
public class SessionChangeHandler extends BaseFileHandler {
	/**
	 * Constructor
	 */
	public SessionChangeHandler() {
		fileName = CSMConfiguration.get("log.sessionchange.file", "csmSessionChangeEventTrace.log");
		fileDir = CSMConfiguration.get("log.sessionchange.fileDir", "logs/CSM");
		// The rotation limits use keys under log.sessionchange.file, unlike the name and directory
		// keys.
		maxFiles = CSMConfiguration.get("log.sessionchange.file.maxFiles", 5);
		maxFileSize = CSMConfiguration.get("log.sessionchange.file.maxFileSize", 1024);
		setup();
	}

}
