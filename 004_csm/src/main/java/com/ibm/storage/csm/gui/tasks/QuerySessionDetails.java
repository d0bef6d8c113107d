/*
 * Fetches the current information for one named session. When the query succeeds, it passes that
 * information to the session handler as a session info change event. A missing client ends the
 * work without output, and a CSMException is logged and recorded on the query.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.communication.SessionInfoEvent;
import com.ibm.csm.common.results.query.SessionInfo;

public class QuerySessionDetails extends Query {

	private String sessionName;
	
	public QuerySessionDetails(String _sessionName) {
		super();
		sessionName = _sessionName;
	}
	
	@Override
	public void doWork() {
		logger.entry("doWork");
		final InternalClient client = getClient();
		
		if(client == null)
			return;
		
		try {
			logger.debug("doWork", "Querying for SessionDetails");
			final SessionInfo sessionInfo = client.getSessionMgr().getSessionInfo(sessionName);
			
			// An unsuccessful result is dropped without being recorded.
			if(sessionInfo.isSuccessful()) {
				final SessionInfoEvent infoEvent = new SessionInfoEvent(sessionInfo);
				csmSystem.sessHandler.sessionInfoChange(infoEvent);
			}
		} catch (final CSMException csme) {
			logger.error("doWork", "Exception: ", csme);
			addException(csme);
		} 

		logger.exit("doWork");
	}

}
