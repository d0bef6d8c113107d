package com.ibm.csm.server.openswap;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.server.connections.Connection;
import com.ibm.csm.server.connections.ConnectionEventListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The <code>ConnectionSet</code> class provides a thread safe collection
 * of connections and optionally registers a listener on them.
 */
public class ConnectionSet {
	
	private final Object mutex = new Object();
	/**
	 * Guarded by mutex. The listener never changes after construction.
	 */
	private Set<Connection> activeConnections = new HashSet<Connection>();
	
	private ConnectionEventListener listener = null;
	
	/**
	 * Used when only a set of connections are to be used.
	 */
	public ConnectionSet() {
		this(null);
	}
	
	/**
	 * Used when listening for connection events.
	 * @param listener the listener to register on the connections
	 */
	public ConnectionSet(ConnectionEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns the complete set of connections registered.
	 */
	public Collection<Connection> getConnections() {
		synchronized(mutex) {
			// The view is backed by a copy taken under the lock, so later setConnections calls do
			// not show through it.
			return Collections.unmodifiableCollection(new ArrayList<Connection>(activeConnections));
		}
	}
	
	/**
	 * Sets the passed connections to be the connection currently in use.  If a listener
	 * was specified, it will be added for any new connections registered and removed
	 * from connections no longer in use.
	 * @param connections the connections to use
	 */	
	public void setConnections(Collection<Connection> connections) {
		// The added and dropped sets are computed under the lock. The listener calls after the
		// lock is released.
		Set<Connection> previousConnections = new HashSet<Connection>();
		Set<Connection> newConnections = new HashSet<Connection>();
		synchronized (mutex) {
			previousConnections.addAll(activeConnections);
			activeConnections.clear();
			for (Connection conn: connections) {
				activeConnections.add(conn);
				if (!previousConnections.contains(conn)) newConnections.add(conn);
			}
			// Afterwards previousConnections holds only the dropped connections. For example,
			// going from {A, B} to {B, C} adds the listener to C and removes it from A.
			for (Connection conn: activeConnections) previousConnections.remove(conn);
		}
		if (listener != null) {
			for (Connection conn: newConnections) {
				conn.addEventListener(listener);
			}
			for (Connection conn: previousConnections) {
				conn.removeEventListener(listener);
			}
		}	
	}
	
	/**
	 * Clears all the registered connections.
	 */
	public void clear() {
		// Removes the listener from every current connection.
		setConnections(new ArrayList<Connection>());
	}
	
	/**
	 * Checks to see if this set contains the specified connection.
	 */
	public boolean contains(Connection connection) {
		boolean contains = false;
		synchronized(mutex) {
			contains = activeConnections.contains(connection);
		}
		return contains;
	}
	
	/**
	 * Checks to see if this set contains a connection with the same id as the
	 * specified descriptor.
	 */
	public boolean contains(ConnectionDescriptor descriptor) {
		synchronized(mutex) {
			for (Connection conn: activeConnections) {
				// Matches by descriptor ID, not by Connection identity.
				if (descriptor.getID() == conn.getDescriptor().getID()) return true;
			}
		}
		return false;
	}
	
	/**
	 * Drops every connection with a matching ID. Unlike setConnections, it leaves the listener
	 * registered on them.
	 */
	public void remove(ConnectionDescriptor descriptor) {
		synchronized (mutex) {
			for (Iterator<Connection> iter = activeConnections.iterator();iter.hasNext();) {
				Connection conn = iter.next();
				if (descriptor.getID() == conn.getDescriptor().getID()) 
					iter.remove();
			}
		}		
	}
	
	public boolean isEmpty() {
		return getConnections().isEmpty();
	}
	
}
