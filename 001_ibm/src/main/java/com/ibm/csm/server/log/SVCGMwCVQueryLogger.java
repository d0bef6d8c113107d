package com.ibm.csm.server.log;

import com.ibm.csm.common.progress.SVCDataExposure;
import com.ibm.csm.common.results.query.GMSVCSequenceSpecifics;
import com.ibm.log.Level;

/**
 * SVCGMwCVQueryLogger
 * 
 * Logs SVC Global Mirror with Change Volumes query results as CSV lines.
 */
public class SVCGMwCVQueryLogger extends Logger {
	/** The logger */
	public static SVCGMwCVQueryLogger log = new SVCGMwCVQueryLogger("SVCGMWCVGMQUERY");
	
	/**
	 * Hidden constructor
	 * @param id     the ID of the logger
	 */
	private SVCGMwCVQueryLogger(String id) {
		super(id);
	}

	/* (non-Javadoc)
	 * @see com.ibm.csm.server.log.Logger#getPropertyQualifier()
	 */
	@Override
	public String getPropertyQualifier() {
		// Keep in step with the "log.svcgmwcvquery" keys read by SVCGMwCVQueryHandler.
		return "log.svcgmwcvquery";
	}
	

	/**
	 * Log one Global Mirror query result as a CSV line
	 * @param caller
	 * @param method
	 * @param session
	 * @param sequence
	 * @param cgName
	 * @param queryTime
	 * @param gmQueryData
	 * @param de
	 */
	public void logGMQuery(
		Object caller,
		String method,
		String session,
		String sequence,
		String cgName,
		String queryTime,
		GMSVCSequenceSpecifics gmQueryData,
		SVCDataExposure de)
	{
		// gmQueryData and de must be non-null.
		String nodeName = gmQueryData.getIoGroup();
		String exposureTimeSt = de.getExposureTimeAsString();
		long exposureTimeMilliseconds = de.getExposureTimeInMillis();
		int queryInterval = gmQueryData.getQueryInterval();
		// Field order must match the header in SVCGMwCVQueryHandler. Fields are joined with ", ",
		// so each value after the first starts with a space.
		String tempLogTrace =  queryTime + ", " + session + ", " + sequence + ", " + cgName + ", " + queryInterval + ", "+ exposureTimeSt + ", " + exposureTimeMilliseconds;
		logger.text(Level.INFO, caller, method, tempLogTrace);
	}
}
