/*
 * Maps each internal connection status to the smaller set of state names the GUI shows, fixed by
 * each constant's constructor argument.
 */
package com.ibm.csm.common.connections;

/**
 * The status of a connection from a server to a host system or a storage system. Each status has
 * a state, the name the GUI shows for the state of the connection (Connected, Connecting,
 * Degraded, Disconnected or Unknown).
 */
public enum ConnectionStatus
{
	Connected("Connected"),
	Connecting("Connecting"),
	Degraded("Degraded"),
	Disconnected("Disconnected"),
	/**
	 * Several statuses share one state: Disconnecting and Inactive show as Disconnected, Pending
	 * as Connecting and Uninitialized as Unknown. Compare the constants, not getState(), to tell
	 * them apart.
	 */
	Disconnecting("Disconnected"),
	Inactive("Disconnected"),
	Pending("Connecting"),
	Uninitialized("Unknown"),
	Unknown("Unknown");

	private final String state;

	private ConnectionStatus(String state)
	{
		this.state = state;
	}

	/** @return the state the GUI shows for this status */
	public String getState()
	{
		return state;
	}
}
