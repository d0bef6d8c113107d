package com.ibm.csm.server.log;

import com.ibm.log.Level;

/**
 * SessionChangeLogger
 * 
 * Logs session state changes to the session change trace and the key event log.
 */
public class SessionChangeLogger extends Logger {
	/** The logger */
	public static SessionChangeLogger log = new SessionChangeLogger("SESSCH");

	/**
	 * Hidden constructor
	 * @param id ID of the logger
	 */
	private SessionChangeLogger(String id) {
		super(id);
	}

	/* (non-Javadoc)
	 * @see com.ibm.csm.server.log.Logger#getPropertyQualifier()
	 */
	@Override
	public String getPropertyQualifier() {
		// Prefix of the "log.sessionchange.file.*" keys read by SessionChangeHandler; keep them in
		// step.
		return "log.sessionchange.file"; //$NON-NLS-1$
	}

	/**
	 * Log the session state change
	 * @param callerClass
	 * @param callerMethod
	 * @param sessionName
	 * @param sessionState
	 * @param productionRole
	 * @param operationOrEventName
	 * @param description
	 */
	public void logSessionChange(String callerClass, String callerMethod, String sessionName, String sessionState, String productionRole,
			String operationOrEventName, String description) {
		String traceStr = buildTraceString(callerClass, callerMethod, sessionName, sessionState, productionRole, operationOrEventName, description);
		// The same text goes to the key event log and to the session change trace at DEBUG_MIN.
		KeyEventLogger.log.keyEvent(callerClass, callerMethod, traceStr);
		logger.text(Level.DEBUG_MIN, callerClass, callerMethod, traceStr);
	}

	/**
	 * Build the formatted session change text
	 * @param callerClass
	 * @param callerMethod
	 * @param sessionName
	 * @param sessionState
	 * @param productionRole
	 * @param operationOrEventName
	 * @param description
	 * @return the formatted text
	 */
	private String buildTraceString(String callerClass, String callerMethod, String sessionName, String sessionState, String productionRole,
			String operationOrEventName, String description) {
		StringBuilder formatString = new StringBuilder();
		// %20s and %17s right-align the session and state by padding with spaces, and never
		// truncate longer values. %n gives the platform line separator.
		formatString.append("SESSION: %20s -- STATE: %17s -- %s%n"); //$NON-NLS-1$
		formatString.append("\t*** STATE DESCRIPTION: \t\t\t\t%s%n"); //$NON-NLS-1$
		formatString.append("\t*** CAUSED BY OPERATION OR EVENT: \t%s"); //$NON-NLS-1$

		// The arguments follow the placeholder order: description comes before the operation or
		// event name, which is the reverse of the parameter list.
		return String.format(formatString.toString(), sessionName, sessionState, productionRole, description, operationOrEventName);
	}

}
