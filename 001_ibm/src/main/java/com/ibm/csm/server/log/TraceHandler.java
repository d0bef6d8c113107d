/*
 * Configures the main trace file handler from the log.file settings and gives it a formatter whose
 * header records the runtime environment. Between start and end banner lines, the header lists the
 * build and version, host name, process id, database type, license details when they can be read,
 * and every system property.
 */
package com.ibm.csm.server.log;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.DBService;
import com.ibm.csm.server.license.LicenseChecker;

/**
 * TraceHandler
 * 
 */
public class TraceHandler extends BaseFileHandler {
	/**
	 * Constructor
	 */
	public TraceHandler() {
		fileName = CSMConfiguration.get("log.file", "csmTrace.log");
		fileDir = CSMConfiguration.get("log.fileDir", "logs/CSM");
		maxFiles = CSMConfiguration.get("log.file.maxFiles", 5);
		maxFileSize = CSMConfiguration.get("log.file.maxFileSize", 1024);
		formatter = new TraceFormatter();
		// setup() runs after the formatter is assigned, so the handler is built with the
		// environment header formatter.
		setup();
	}

	/**
	 * TraceFormatter
	 */
	private static class TraceFormatter extends DefaultFormat {
		private static final long serialVersionUID = 1L;

		/*
		 * (non-Javadoc)
		 * 
		 * @see DefaultFormat#getHeader()
		 */
		public String getHeader() {
			// The large initial capacity leaves room for the full system properties dump.
			StringBuffer buf = new StringBuffer(12000);
			buf.append("************ Start Display Current Environment ************").append(LogUtils.LINE_SEPARATOR);
			buf.append("Replication Manager - build: ").append(LogUtils.getBuildLevel()).append(" version: ").append(LogUtils.getVersionLevel()).append(
					LogUtils.LINE_SEPARATOR);
			buf.append("Hostname: " + LogUtils.getHostname()).append(LogUtils.LINE_SEPARATOR);
			buf.append("Process id: " + LogUtils.getProcessID()).append(LogUtils.LINE_SEPARATOR);
			buf.append("Database type: " + DBService.getDataSourceType()).append(LogUtils.LINE_SEPARATOR);
			try {
				buf.append(LicenseChecker.licenseInfo());
				buf.append(LogUtils.LINE_SEPARATOR);
			} catch (Throwable ignore) {
				// License details are optional in the header; continue without them.
			}
			// Properties.toString renders every system property on one line as {key=value, ...}.
			buf.append(System.getProperties().toString());
			buf.append(LogUtils.LINE_SEPARATOR);

			buf.append("************* End Display Current Environment *************").append(LogUtils.LINE_SEPARATOR);
			return buf.toString();
		}
	}
}
