/*
 * Polls the HA manager for high availability status, turns the reply into a GUIXMLHAResult and
 * publishes it through HAStatusHandler.setHAStatus. An informational reply is summarised from its
 * first standby server. A reply with key IWNR3070E is published as a local active server with no
 * standby, and any other reply counts as a failure. On each failure path, including a null client
 * or a CSMException, the method sleeps WAIT_TIME and then calls HAStatusHandler.resetHAStatus, so
 * the published status is reset after the failure.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.HAConstants;
import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.common.results.query.HAStatusResult;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.results.GUIXMLHAResult;
import com.ibm.storage.csm.system.HAStatusHandler;

public class HAStatusQuery extends Command implements HAConstants {
	
	public static final String STATUS_NORMAL = "Normal";
	public static final String STATUS_WARNING = "Warning";
	public static final String STATUS_ERROR = "Error";
	public static final String STATUS_UNDEFINED = "Undefined";
	
	/**
	 * Milliseconds, so each failure path pauses one second before resetting the status.
	 */
	private static final int WAIT_TIME = 1000;	
	
	/*
	 * Constructor
	 */
	public HAStatusQuery() {
		super();
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		
		try {
			InternalClient client = getClient();
			
			// A null client is handled as a failure: pause, reset and return without querying.
			if (client == null) {
				logger.info("doWork#" + taskId, "Client is null.  Retrying HAStatusQuery in 1 second");
				try {
					Thread.sleep(WAIT_TIME);
				} catch (InterruptedException ie) {}
				HAStatusHandler.resetHAStatus();
				return;
			}
			
			HAStatusResult result = client.getHAMgr().getHAStatus();
			logger.info("doWork#" + taskId, "Queried HA status from server: " + result);
			
			// The result wraps the raw reply, and the setters below fill in the display fields.
			GUIXMLHAResult haResult = new GUIXMLHAResult(result);
			haResult.setLocalServer(HAStatusHandler.getLocalServerHostname());
			haResult.setLocalServerPort(result.getLocalHAPort() + "");
			
			// Result type 0 is informational
			if (result.getResultType() == 0) {
				
				HAServerInfo[] servers = result.getServerInfo();
				
				
				// Get status from current server
				boolean stdbyDef = (servers != null) && (servers.length > 0);
				// Both stay "No Standby" when the reply lists no servers.
				String statusLevel = "No Standby";
				String statusMessage = "No Standby";
				haResult.setStandbyDefined(stdbyDef);
				haResult.setLocalActive(result.isLocalActive());
								
				// Only the first standby server is reported
				if (servers != null && servers.length > 0) {
					// Only index 0 is read, so any further servers in the reply are ignored.
					int i = 0;
							
					statusMessage = servers[i].getHaStatus();
					
					logger.debug("doWork#" + taskId, "Status message for servers[" + i + "] (" + servers[i].getServerHostName() + ") = " + servers[i].getHaStatus());
					
					// State 1 maps to Normal, states 6 and 0 to Error, and every other state to
					// Warning; for example, state 3 gives Warning.
					if (servers[i].getHaState() == 1) {
						statusLevel = STATUS_NORMAL;
					} else if ((servers[i].getHaState() == 6) ||
								(servers[i].getHaState() == 0)) {
					    logger.debug("doWork#" + taskId, "Settings remove server to failed connect...");
						statusLevel = STATUS_ERROR;
					} else
						statusLevel = STATUS_WARNING;
										
					haResult.setRemoteServer(servers[i].getServerHostName());
					haResult.setRemoteServerRole(servers[i].getServerRole());
					haResult.setRemoteServerPort(servers[i].getServerPort() + "");
					haResult.setRemoteGuiHttpsPort(servers[i].getGuiHTTPSPort());
					haResult.setCommands(result.getCommands(servers[i]));
				}
				
				// Without a standby, the available commands come from getCommands(null) rather
				// than from a server.
				if (!stdbyDef)
					haResult.setCommands(result.getCommands(null));					
								
				haResult.setStatusLevel(statusLevel);
				// The level string also serves as the HA status value.
				haResult.setHAStatus(statusLevel);
				haResult.setStatusMessage(statusMessage);
				
				// Set message key and inserts
				haResult.setLocalServerRole((result.isLocalActive()) ? "ACTIVE" : "STANDBY");
				// Error info on an informational reply supplies the message key and inserts shown
				// with the status.
				if (result.getErrorInfo() != null) {
					haResult.setMsgKey(result.getErrorInfo().getMsgKey());
					haResult.setInserts(result.getErrorInfo().getInserts());
					logger.debug("doWork#" + taskId, "Found errorInfo to be: " + result.getErrorInfo().toString(MessageProvider.getProviderName(result.getErrorInfo())));
				}
				
				logger.debug("doWork#" + taskId, "HAResult is: " + System.getProperty("line.separator") + haResult.toString());
				if (result.getResultType() == 0) {
					HAStatusHandler.setHAStatus(haResult);
				}
			} else if (result.getMsgKey().equals("IWNR3070E")) { // No standby was defined
				haResult.setHAStatus("No Standby");
				haResult.setStatusLevel("No Standby");
				haResult.setLocalActive(true);
				haResult.setStatusMessage("No Standby");
				
				logger.debug("doWork#" + taskId, "HAResult is: " + System.getProperty("line.separator") + haResult.toString());
				HAStatusHandler.setHAStatus(haResult);
				
			} else {
				logger.error("doWork#" + taskId, "HA Status result came back as not INFORMATIONAL: " + result.toString(MessageProvider.getProviderName(result)));
				try {
					Thread.sleep(WAIT_TIME);
				} catch (InterruptedException ie) {}
				HAStatusHandler.resetHAStatus();
				return;
			}
			
		} catch (CSMException csme) {
			// A CSMException follows the same pause-and-reset path as a reply that is not
			// informational.
			logger.error("doWork#" + taskId, "Error retrieving HA status, reseting to unknown", csme);
			try {
				Thread.sleep(WAIT_TIME);
			} catch (InterruptedException ie) {}
			HAStatusHandler.resetHAStatus();
			return;
		}
	}

}
