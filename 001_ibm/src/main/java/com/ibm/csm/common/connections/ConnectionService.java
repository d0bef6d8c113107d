/*
 * Declares the calls a client makes to manage host connections. Each call takes a
 * ConnectionDescriptor that names the connection and returns a ConnectionResult or CheckCmdResult
 * instead of a bare value. Status changes come back through ConnectionStatusListener objects
 * registered here, which receive ConnectionStatusEvent instances. checkRemoveSession is the query
 * that goes with removeSession, so a caller can show its prompt before the removal is done.
 */
package com.ibm.csm.common.connections;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.ConnectionResult;

import java.util.Collection;

/**
 * The server's host connections, as the clients reach them: add, look up, change and remove a
 * connection, and remove a session from the host a connection goes to.
 */
public interface ConnectionService
{
	/** Stores a new connection and starts it. */
	public ConnectionResult add(ConnectionDescriptor descriptor) throws CSMException;

	/** @return the connection with the descriptor's id */
	public ConnectionResult get(ConnectionDescriptor descriptor) throws CSMException;

	/** @return every connection of the given descriptor class */
	public Collection<ConnectionResult> getAll(Class<? extends ConnectionDescriptor> connectionType) throws CSMException;

	/** @return every connection */
	public Collection<ConnectionResult> getAll() throws CSMException;

	/** Stops and removes the connection with the descriptor's id. */
	public ConnectionResult remove(ConnectionDescriptor descriptor) throws CSMException;

	/** Stores the changed settings of a connection and restarts it with them. */
	public ConnectionResult update(ConnectionDescriptor descriptor) throws CSMException;

	/** Removes a session from the host of the connection. */
	public ConnectionResult removeSession(ConnectionDescriptor descriptor, String session) throws CSMException;

	/** @return whether the session can be removed from the host, or the prompt to confirm it */
	public CheckCmdResult checkRemoveSession(ConnectionDescriptor descriptor, String session) throws CSMException;

	/**
	 * Registers a listener that is to be handed ConnectionStatusEvent instances through its
	 * connectionStatusEvent method.
	 */
	public void addConnectionStatusListener(ConnectionStatusListener listener) throws CSMException;

	/**
	 * Unregisters a listener that was given to addConnectionStatusListener.
	 */
	public void removeConnectionStatusListener(ConnectionStatusListener listener) throws CSMException;

	/** @return the z/OS hosts (systems and sysplexes) the z/OS connections reach */
	public ConnectionResult getAllZosIdentifiers() throws CSMException;
}
