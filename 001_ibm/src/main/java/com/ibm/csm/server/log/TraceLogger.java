package com.ibm.csm.server.log;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.log.Level;

/**
 * TraceLogger
 * 
 * The main trace logger.
 */
public class TraceLogger extends Logger {
	/** The logger */
	public static TraceLogger log = new TraceLogger("RepMgr");
	
	static {
		// initialize the logging service early
		LoggingService.getLoggingService();
	}

	/**
	 * Hidden constructor
	 * @param id     the ID of the logger
	 */
	private TraceLogger(String id) {
		super(id);
	}

	/* (non-Javadoc)
	 * @see com.ibm.csm.server.log.Logger#getPropertyQualifier()
	 */
	@Override
	public String getPropertyQualifier() {
		return "log.file";
	}
	
	
	/**
	 * @param caller
	 * @param method
	 * @param cmdResult
	 */
	public void traceMessage(Object caller, String method, CmdResult cmdResult)
	{
		// cmdResult must be non-null.
		logger.message(Level.INFO, caller, method, cmdResult.getMsgKey(), RMUtil.insertDate(cmdResult.getInserts(),
				cmdResult.getBaseDate()));
	}
}
