/*
 * Fetches the log event bundle for one message ID from the session manager and hands it to the
 * shared message handler. A CSMException is only logged, so after a failure nothing is registered
 * for that ID.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.events.LogEventBundle;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.storage.csm.gui.messages.MessageHandler;

public class QueryChildMessages extends Query {
	
	private final long messageID;
	private final SessionMgrInterface sessionManager;
	
	public QueryChildMessages(long messageIdentifier, SessionMgrInterface sessionMgr){
		this.messageID = messageIdentifier;
		this.sessionManager = sessionMgr;
	}

	/** {@inheritDoc} **/
	@Override
	public void doWork() {
		logger.entry("doWork()");
		try{
			final LogEventBundle bundle = sessionManager.getLogEventBundle(messageID);
			// Concatenating with an empty string gives the decimal key, so message 1234 is stored
			// under "1234".
			MessageHandler.getInstance().addChildMessageBundle(messageID+"", bundle);
		} catch (final CSMException e) {
			logger.error("doWork()", "Error encountered", e);
		}
		logger.exit("doWork");
	}

}
