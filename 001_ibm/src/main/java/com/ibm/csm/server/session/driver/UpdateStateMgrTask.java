package com.ibm.csm.server.session.driver;

import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.thread.Work;

/**
 * Work item that refreshes the information held by a state engine
 * for driver state changes.
 */
public class UpdateStateMgrTask implements Work {
	
    /** The state engine instance to retrieve driver status from */
	private final StateMgr stateMgr;
	
	/**
	 * Constructor.
	 * <BR><BR>
	 * This will take a stateMgr instance to retrieve
	 * the state engine object from, so that it know where to go to refresh.
	 * 
	 * @param stateMgr The state engine owner.
	 */
	public UpdateStateMgrTask(StateMgr stateMgr) {
		super();
		// The state manager is fixed at construction, so every run of work() refreshes the same
		// instance.
		this.stateMgr = stateMgr;
	}
	
	/**
	 * Retrieves the up to date information held on the state engine.
	 * @see com.ibm.csm.util.thread.Work#work()
	 */
	@Override
	public void work() {
		final String METHOD = "work";
		Log.entry(this, METHOD);
        // No try/finally: an exception from the refresh propagates out of work() and skips the
        // exit trace.
        stateMgr.updateStateMgrInformation(false, true);		
		Log.exit(this, METHOD);
	}

}
