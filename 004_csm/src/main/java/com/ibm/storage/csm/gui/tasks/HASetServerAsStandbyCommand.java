/*
 * Asks HAStatusHandler to make the given server address a standby through the current client, and
 * adds the returned result only when it is not null.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.system.HAStatusHandler;

public class HASetServerAsStandbyCommand extends Command {

	private String serverAddress = null;
	
	public HASetServerAsStandbyCommand(String server) {
		serverAddress = server;
	}

	@Override
	public void doWork() {
		logger.entry("doWork");
		logger.debug("doWork", "serverAddress = " + serverAddress);
		
		GUIXMLResult result = HAStatusHandler.setServerAsStandby(getClient(), serverAddress);
		if (result != null)
			addResult(result);
		
		logger.exit("doWork");
	}

}
