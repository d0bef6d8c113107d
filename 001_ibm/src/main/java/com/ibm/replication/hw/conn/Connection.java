/*
 * Pairs a fixed identifier with a changeable status. StorageSystemFactory sets the status from the
 * configuration state, and StorageSystem reads it to combine statuses.
 */
package com.ibm.replication.hw.conn;

import com.ibm.csm.common.connections.ConnectionStatus;

import java.io.Serializable;

/**
 * A connection of the server to a storage system (or to the server that manages it): what it is
 * named by and its current status. A new connection has not been initialized yet.
 */
public class Connection implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String identifier;
	/**
	 * Stays Uninitialized until setConnectionStatus is called; a system whose only connection is
	 * Uninitialized has Uninitialized as its overall status.
	 */
	private ConnectionStatus connectionStatus = ConnectionStatus.Uninitialized;

	public Connection(String identifier) {
		this.identifier = identifier;
	}

	/**
	 * @return the name of the connection
	 */
	public String getIdentifier() {
		return identifier;
	}

	public ConnectionStatus getConnectionStatus() {
		return connectionStatus;
	}

	public void setConnectionStatus(ConnectionStatus connectionStatus) {
		this.connectionStatus = connectionStatus;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + identifier + ", " + connectionStatus + "]";
	}
}
