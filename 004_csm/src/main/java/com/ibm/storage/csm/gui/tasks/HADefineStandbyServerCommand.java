/*
 * Defines a standby server by passing the client, server address, user name, password and port to
 * HAStatusHandler.defineStandbyServer. The returned result is added unless it is null.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.system.HAStatusHandler;

public class HADefineStandbyServerCommand extends Command {

	private String serverAddress = null;
	private String userName = null;
	private String password = null;
	private String port = null;
	
	public HADefineStandbyServerCommand(String server, String user, String passwd, String port) {
		serverAddress = server;
		userName = user;
		password = passwd;
		this.port = port;
	}

	@Override
	public void doWork() {
		logger.entry("doWork");
		// The password is left out of this log line.
		logger.debug("doWork", "serverAddress = " + serverAddress + ", userName = " + userName);
		
		GUIXMLResult result = HAStatusHandler.defineStandbyServer(getClient(), serverAddress, userName, password, port);
		if (result != null)
			addResult(result);
		
		logger.exit("doWork");
	}

}
