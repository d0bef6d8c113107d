package com.ibm.csm.server.openswap;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.connections.ConnectionStatusEvent;
import com.ibm.csm.common.results.ConnectionResult;
import com.ibm.csm.server.connections.Connections;
import com.ibm.csm.server.log.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The <code>ConnectionStatusEventHelper</code> class keeps track of the state of
 * connections being used by this configuration.  
 */
public class ConnectionStatusEventHelper {

	private OngoingConfiguration<HSConfigPair> configuration = null;
	/**
	 * Descriptors of used connections seen in any status other than Connected. Entries are only
	 * added, so a later reconnect does not remove one.
	 */
	private Set<ConnectionDescriptor> disconnectedList = new HashSet<ConnectionDescriptor>();
	
	public ConnectionStatusEventHelper(OngoingConfiguration<HSConfigPair> configuration) {
		this.configuration = configuration;
	}

	/**
	 * Records the passed event for the connections used by the current configuration.
	 * Connections that are not used are ignored.
	 * 
	 * @param event the connection event information
	 * @param usedConnections the set of connections used for the session (used for comparison)
	 */
	public void processEvent(ConnectionStatusEvent event, ConnectionSet usedConnections) {
		
		final String METHOD = "processEvent";
		
		/*
		 * Update the list of disconnected connections by checking the
		 * status of each changed connection that is in use.
		 */
		for (ConnectionResult result: event.getChangedConnectionInformation()) {
            ConnectionDescriptor connection = result.getConnection();
            // Membership is decided by descriptor ID.
            if (usedConnections.contains(connection)) {
            	Log.debug(this, METHOD, "Connection: " + connection + " is being used.");
            	// Any status other than Connected counts as lost.
            	if (connection.getConnectionStatus() != ConnectionStatus.Connected) {
            		addConnection(connection);
            	}
            }
        }
	}
	
	/*
	 * Adds the connection to the disconnected list.
	 */
	protected void addConnection(ConnectionDescriptor descriptor) {
		// A descriptor equal to one already recorded is kept once.
		disconnectedList.add(descriptor);
	}
	
	/**
	 * Checks to see if no connection in use has been recorded as disconnected.
	 * @return true only if no used connection has lost its CONNECTED status
	 */
	public boolean hasNoConnectionsInUseAndNowDisconnected() {
		// True only while no used connection has been recorded as disconnected.
		return disconnectedList.isEmpty();
	}
	
	private String getSessionName() {
		// Needs a non-null configuration, unlike getPairsUsingConnection.
		return configuration.getServerSession().getName();
	}
	
	/*
	 * Returns the pairs of the session on the given connection.
	 */
	private Collection<HSConfigPair> getPairsUsingConnection(ConnectionDescriptor connection) {
		
		final String METHOD = "getPairsUsingConnection";
		
		Collection<HSConfigPair> pairs = new ArrayList<HSConfigPair>();
		// A null configuration or no session on the connection gives an empty list.
		if (configuration != null) {
			Session<HSConfigPair> sessionOnConnection = this.configuration.getSession(connection);
			if (sessionOnConnection != null)
				pairs.addAll(sessionOnConnection.getPairs());
		}
		Log.trace(this, METHOD, "Returning " + pairs.size() + " pairs on " + connection);
		return pairs;
	}
	
	public void recordMessages(ConfigurationHandler<HSConfigPair> handler) {
		// With nothing recorded, neither the console message nor any pair update is made.
		if (this.disconnectedList.isEmpty()) return;
		
		String lostConnections = Connections.toString(this.disconnectedList);
		
		// One console message names all lost connections. Each connection's pairs are then updated
		// on their own.
		handler.consoleMessage("IWNR5545E", getSessionName(), lostConnections);
		
		for (ConnectionDescriptor desc: this.disconnectedList) {	
			Collection<HSConfigPair> pairs = getPairsUsingConnection(desc);
			handler.pairsAreDisconnected(pairs, desc);
		}
	}
	
}
