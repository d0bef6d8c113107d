package com.ibm.storage.csm.gui.tasks;

/**
 * Asks the session handler to query the available session types, and only logs a debug message
 * when no handler exists.
 */
public class QuerySessionTypes extends Query {
    
	@Override
	public void doWork() {
		final String METHOD = "doWork";
		logger.entry("doWork", taskId);
		if (csmSystem.sessHandler == null) {
			logger.debug("doWork", "csmSystem.sessHandler == null");
		} else {
			csmSystem.sessHandler.queryAvailableSessionTypes();
		}
		logger.exit("doWork", taskId, null);
	}

}
