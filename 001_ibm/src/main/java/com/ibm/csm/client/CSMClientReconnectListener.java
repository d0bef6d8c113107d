/*
 * Callback base class with a single hook, run after a reconnect.
 */
package com.ibm.csm.client;

/**
 * Told when a client has connected again to the server after losing its connection.
 */
public abstract class CSMClientReconnectListener {

	public abstract void reconnectEvent();
}
