/*
 * Stand-in for the SVC CLI API (a device client library): the state of a CLI connection.
 */
package com.ibm.svc.cli.api;

public class ConnectionStatus {
	private final boolean connected;

	ConnectionStatus(boolean connected) {
		this.connected = connected;
	}

	public boolean isConnected() {
		return connected;
	}
}
