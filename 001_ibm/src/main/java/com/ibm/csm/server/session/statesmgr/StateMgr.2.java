package com.ibm.csm.server.session.statesmgr;

import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.objects.DriverIdentifier;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.events.NoUpdateNeededEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;

public class StateMgr implements SessionStateManager,
		                         StateChangeEventListener {

	
	public void changeConsistencyGroupState(DriverIdentifier driverID, ConsistencyGroupEvent cg) {
		RMLog.log.entry(this, "changeConsistencyGroupState");
		boolean lockheld = false;
		boolean updateNeeded = true;
		try {
			try {
				getSessionLock().lockSession();
				// Set only after lockSession returns, so the finally block never unlocks a lock
				// this call did not get.
				lockheld = true;
				
				DriverLocal driver = Repository.driver.findDriver(driverID);
				if (driver == null) {
					RMLog.log.trace(this, "changeConsistencyGroupState", "driver was null, must have been deleted.");
					// A missing driver returns through the finally, so the lock is released and
					// the state manager update below is skipped.
					return;
				} else {
				
					DriverControl control = driver.getCgInfo();
					RMLog.log.trace(this, "changeConsistencyGroupState", "invoke changeConsistencyGroupState on driver");
					StateChangeEvent driverEvent = control.changeConsistencyGroupState(cg);

					if (driverEvent instanceof NoUpdateNeededEvent) {
						updateNeeded = false;
						RMLog.log.trace(this, "changeConsistencyGroupState", 
								"driver indicated no changes were made so updatestatemgr call not needed");
					} else if (((driverEvent == null) || (driverEvent.getEventName() == null))) {
						RMLog.log.trace(this, "changeConsistencyGroupState", "No event to process from driver");
					} else {
						RMLog.log.trace(this, "changeConsistencyGroupState", "handle event from driver");
						if (driverEvent.isProcessNow()) {
							// Processed on this thread while the session lock is held; otherwise a
							// separate EventHandler thread is started and this method does not
							// wait for it.
							processEvent(null, driver, driverEvent, true);
						} else {
							EventHandler eh = new EventHandler(null, driver, driverEvent, true);
							eh.start();
						}
					}
				}
			} finally {
				if (lockheld) {
					getSessionLock().unlockSession();
				}
			}
			// Runs only after the session lock has been released.
			if (updateNeeded) {
				RMLog.log.trace(this, "changeConsistencyGroupState", "update state mgr info due to cg change");
				updateStateMgrInformation(false, false);
			}
		} catch (Exception e) {
			RMLog.log.exception(this, "exception updating pair state", e);
		}

		RMLog.log.exit(this, "changeConsistencyGroupState");
		return;
	}

	
	/**
	 * Allow for request to specify to always send state update messages
	 * @param checkCSCount - boolean
	 * @param forceEvents - boolean
	 * @return boolean
	 * 
	 */
	
	public boolean updateStateMgrInformation(boolean checkCSCount, boolean forceEvents) {		
		return updateStateMgrInformation(checkCSCount, null, forceEvents);
	}
	public Object sessionUpdateStateMgrLockList = new Object();

	/**
	 * method to find number of copysets in session
	 * @param sessionName
	 * @return int
	 */
	protected int findNumCopysetsInSession(String sessionName) {
		int reply = 0;
		
		reply = SessionDBCmdHandler.findNumCopysetsInSession(sessionName);
		return reply;
		
	}
	
	/**
	 * get the reason for change in copysets
	 * @return int: 0 if the count is the same, 1 if it grew, 2 if it shrank
	 */
	protected int reasonForChangeInCopysets() {
		ChangeRecordingSessionData sessionData = getSessionData();
		// For example, 5 copysets now and 3 before gives 2, so the reason is 1.
		int difference = sessionData.getCopySetCount() - sessionData.getPrevious().getCopySetCount();
		int numChangedReason = 0;
		if (difference > 0) {
			numChangedReason = 1;
		} else if (difference < 0) {
			numChangedReason = 2;
		}
		return numChangedReason;
	}

}
