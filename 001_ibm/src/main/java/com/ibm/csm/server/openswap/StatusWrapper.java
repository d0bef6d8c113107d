package com.ibm.csm.server.openswap;

import com.ibm.csm.common.options.OpenSwapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Hashtable;

/**
 * Tracks the in-memory swap status of a session and reports status
 * changes to the session's state manager. The session's swap policy
 * is read from its copy rules.
 */
public class StatusWrapper {
	
	/**
	 * Guards status only. Events are sent after this lock is released.
	 */
	private final Object lock = new Object();
	
	/**
	 * Name of the session
	 */
	private String sessionName;
	
	/**
	 * Current swap status.
	 */
	private Status status;
	
	public StatusWrapper(String sessionName) {
		this(sessionName, Status.Disabled);
	}
	
	public StatusWrapper(String sessionName, Status status) {
		this.sessionName = sessionName;
		this.status = status;
	}
	
	/**
	 * Sets the status and sends the matching enable or disable event
	 * to the state manager.
	 * 
	 * @param newStatus
	 */
	private void setStatus(Status newStatus) {
		String eventName = null;
		// The event is picked under the lock, so it matches the status written. Deactivated sends
		// DISABLE_HYPERSWAP.
		synchronized (lock) {
			if (newStatus == Status.Enabled) {
				eventName = "ENABLE_HYPERSWAP";
			} else {
				eventName = "DISABLE_HYPERSWAP";
			}
			status = newStatus;
		}
		// The state manager runs outside the lock, so getStatus callers are not blocked while it
		// processes the event.
		sendEvent(eventName);
	}
	
	/**
	 * Disabling keeps Deactivated rather than downgrading it, but it still sends the disable
	 * event.
	 */
	public void disable() {
		Status newStatus = Status.Disabled;
		if (getStatus() == Status.Deactivated) {
			newStatus = Status.Deactivated;
		}		
		setStatus(newStatus);
	}
	
	public void enable() {
		setStatus(Status.Enabled);
	}
	
	public void deactivate() {
		setStatus(Status.Deactivated);
	}
	
	public Status getStatus() {
		synchronized(lock) {
			return status;
		}
	}
	
	/**
	 * Both flags must be set. Returns false when there is no state manager or no OPENSWAP policy.
	 */
	public boolean isSwapPolicyEnabled() {
		OpenSwapOptions openSwapPolicy = getOpenSwapPolicy();
		if (openSwapPolicy == null) {
			return false;
		}
		return openSwapPolicy.isOpenswapEnabled() && openSwapPolicy.isOpenswapManaged();
	}
	
	public boolean isOpenSwapManaged() {
		OpenSwapOptions openSwapPolicy = getOpenSwapPolicy();
		if (openSwapPolicy == null) {
			return false;
		}
		return openSwapPolicy.isOpenswapManaged();
	}
	
	public boolean isSwapPolicyDisabled() {
		return !isSwapPolicyEnabled();
	}
	
	/**
	 * Retrieve the open swap policy from the copy rules of the session's
	 * state manager.
	 * 
	 * @return the policy, or null if there is no state manager or no policy
	 */
	protected OpenSwapOptions getOpenSwapPolicy() {
		StateMgr stmgr = StateMgr.getStateMgr(sessionName);
		if (stmgr == null) {
			return null;
		}
		Hashtable<String, Options> policies = stmgr.getCopyRules().getOptions();
		// The cast throws ClassCastException if the OPENSWAP entry is some other Options type.
		OpenSwapOptions openSwapPolicy = (OpenSwapOptions)policies.get("OPENSWAP");
		if (openSwapPolicy == null) {
			return null;
		}
		return openSwapPolicy;
	}
	
	/**
	 * Also true for Deactivated, since only Enabled counts as enabled.
	 */
	public boolean isDisabled() {
		return !isEnabled();
	}

	public boolean isDeactivated() {
		return getStatus() == Status.Deactivated;
	}
	
	public boolean isEnabled() {
		return getStatus() == Status.Enabled;
	}

	/**
	 * Sends the event without resetting the last processed event.
	 * 
	 * @param eventName
	 */
	protected void sendEvent(String eventName) {
		sendEvent(eventName, false);
	}

	/**
	 * Sends this event to this statusWrapper's State Manager so that all of the state data
	 * will be synchronized.<br><br>
	 * 
	 * If force is true, then we should reset whatever the last processed event was so that
	 * the given event will surely be processed regardless of what was processed last.
	 * But this does not guarantee its processed :/
	 * 
	 * @param eventName
	 * @param force
	 */
	protected void sendEvent(String eventName, boolean force) {
		// The event is dropped here, but the caller has already updated the in-memory status.
		if (!canSurfaceEvent()) {
			return;
		}
		StateMgr sm = getStateManager();
		if (sm != null) {
			if (force) {
				sm.resetLastProcessedEvent();
			}
			sm.processEvent(new StateChangeEvent(eventName));
		}
	}
	
	protected StateMgr getStateManager() {
		return StateMgr.getStateMgr(sessionName);
	}

	/**
	 * True only if the HA manager is active, the session manager is running and not restarting,
	 * and this server may process updates.
	 */
	private boolean canSurfaceEvent() {
		// Can't process if we aren't active
		if (!CSM.getHaManager().isActive()) {
			Log.exit(this,"canSurfaceEvent","A standby server...throwing out event.");
			return false;
		}
		// Can't process if our session manager isn't up (startup or shutdown)
		SessionMgr sMgr = CSM.getCSM().getSessionManager();
		if (sMgr != null && sMgr.isSessionMgrRunning()) {
			if (sMgr.isSessionRestarting()) {
				Log.exit(this,"canSurfaceEvent","Session Mgr is restarting... don't process the event");
				return false;
			} else {
				// Can't process if this server is a standby
				if (!CSM.getHaManager().canLocalProcessUpdates()) {
					Log.trace(this,"canSurfaceEvent","server is a standby...drop the event");
					return false;
				}
			}
		} else {
			Log.exit(this,"canSurfaceEvent","server is shutting down... don't processs the event");
			return false;
		}
		
		return true;
	}
}
