/*
 * A mutable holder that links a replication pair to the connection it is handled through; either
 * part can be replaced through its setter.
 */
package com.ibm.csm.server.openswap;

import com.ibm.csm.server.connections.Connection;

public class HostPair<P extends Pair> {
	
	private P pair;
	private Connection connection;
	
	public HostPair(P pair, Connection c) {
		this.pair = pair;
		this.connection = c;
	}
	
	public P getPair() { return pair; }
	public void setPair(P pair) { this.pair = pair; }
	public Connection getConnection() { return connection; }
	public void setConnection(Connection connection) { this.connection = connection; }
}
