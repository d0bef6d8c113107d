/*
 * Callback interface that is registered with ConnectionService to receive connection status
 * changes.
 */
package com.ibm.csm.common.connections;

/**
 * Receives the changes of the status of the host connections.
 */
public interface ConnectionStatusListener extends java.util.EventListener
{
	public void connectionStatusEvent(ConnectionStatusEvent event);
}
