/*
 * Sets up a rotating file handler for the Global Mirror with Change Volumes query CSV log. The
 * file name, directory and rotation limits come from the log.svcgmwcvquery configuration keys,
 * with fallbacks. The nested formatter writes a commented column header once, then each event's
 * message text as a row.
 */
package com.ibm.csm.server.log;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.log.LogEvent;

import java.util.Date;

/**
 * SVCGMwCVQueryHandler
 * File handler for the SVC Global Mirror with Change Volumes query CSV log.
 */
public class SVCGMwCVQueryHandler extends BaseFileHandler {
	/**
	 * Constructor
	 */
	public SVCGMwCVQueryHandler() {
		fileName = CSMConfiguration.get("log.svcgmwcvquery.file", "svcgmwcvQuery.csv");
		fileDir = CSMConfiguration.get("log.svcgmwcvquery.fileDir", "logs/CSM");
		maxFiles = CSMConfiguration.get("log.svcgmwcvquery.maxFiles", 5);
		maxFileSize = CSMConfiguration.get("log.svcgmwcvquery.maxFileSize", 1024);
		formatter = new SVCGMwCVQueryFormatter();
		// setup() comes last so every field it may read is already assigned.
		setup();
	}

	/**
	 * SVCGMwCVQueryFormatter
	 */
	private static class SVCGMwCVQueryFormatter extends DefaultFormat {
		
		private static final long serialVersionUID = 1L;

		/*
		 * (non-Javadoc)
		 * 
		 * @see DefaultFormat#format(com.ibm.log.LogEvent)
		 */
		public String format(LogEvent event) {
			String sep = getSeparator();
			StringBuffer bfr = new StringBuffer(256);
			
			long timestamp = event.getTimeStamp();
			Date date = new Date(timestamp);
			
			// Only the message text is written, with no timestamp or level prefix, so each row
			// holds just the caller's comma-separated fields.
			bfr.append(getMessage(event));
			return bfr.toString();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see DefaultFormat#getHeader()
		 */
		public String getHeader() {
			StringBuffer buf = new StringBuffer(500);
			buf.append("# ************ Started SVC GM with Change Volumes CSV handler  ************").append(LogUtils.LINE_SEPARATOR);
			// Header lines start with # so CSV readers can skip them; the seven column names
			// follow the field order built by the query logger.
			buf.append("# querytime, sessionName, role Pair name, consistency group name, query Interval, data exposure time (hh:mm:ss), data exposure time (milliseconds)").append(LogUtils.LINE_SEPARATOR);
			return buf.toString();
		}
		
	}
}
