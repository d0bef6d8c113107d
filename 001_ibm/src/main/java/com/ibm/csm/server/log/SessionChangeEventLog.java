package com.ibm.csm.server.log;

/**
 * SessionChangeEventLog
 */
public class SessionChangeEventLog {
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
	public static void logSessionChange(String callerClass, String callerMethod, String sessionName, String sessionState, String productionRole,
			String operationOrEventName, String description) {
		// Static entry point that hands every argument unchanged to the single SessionChangeLogger
		// instance.
		SessionChangeLogger.log.logSessionChange(callerClass, callerMethod, sessionName, sessionState, productionRole, operationOrEventName, description);
	}

}
