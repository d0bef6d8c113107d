/*
 * Asks the session manager to destroy one session by name and records the backend result on the
 * command. Any exception thrown, including a NullPointerException from a null session, is recorded
 * instead.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.storage.csm.system.Session;

public class RemoveSessionCommand extends Command {

	private Session session = null;
	
	public RemoveSessionCommand(Session session) {
		this.session = session;
	}
	
	@Override
	public void doWork() {
		logger.entry( "doWork#" + this.taskId );
		
		try {
			RMCmdResult result = getClient().getSessionMgr().destroySession( this.session.getSessionName() );
			this.addResult(result);
			
		} catch (Exception e) {
			addException(e);
		}
		
		logger.exit( "doWork#" + this.taskId );
	}
}
