/*
 * Extends Event with a target state and an optional new production role. It passes a null
 * operation name to Event, because the event runs no operation of its own. The setters return
 * this, so they chain after construction.
 */
package com.ibm.csm.common.policy;

/**
 * An event that only moves the session to a new state, and may change its production role. An
 * event that is only believed while the hardware heartbeat is on leaves the state alone when the
 * heartbeat is switched off.
 */
public class SessionStateChangeEvent extends Event
{
	private static final long serialVersionUID = 1L;

	private final String newSessionState;
	/**
	 * null means the production role stays as it is; changeProductionRole tests exactly this.
	 */
	private String newProductionRole = null;
	/** Whether the state changes only while the heartbeat is on (see StateMgr.processEvent). */
	public boolean ifHeartbeatOn = false;

	public SessionStateChangeEvent(String name, String newSessionState)
	{
		super(name, null);
		this.newSessionState = newSessionState;
	}

	public String getNewSessionState()
	{
		return newSessionState;
	}

	/** @return whether the event changes the production role */
	public boolean changeProductionRole()
	{
		return newProductionRole != null;
	}

	public String getNewProductionRole()
	{
		return newProductionRole;
	}

	/** The event also moves the production role to the given one. */
	public SessionStateChangeEvent toRole(String newProductionRole)
	{
		this.newProductionRole = newProductionRole;
		return this;
	}

	/** The state changes only while the heartbeat is on. */
	public SessionStateChangeEvent ifHeartbeatOn()
	{
		this.ifHeartbeatOn = true;
		return this;
	}
}
