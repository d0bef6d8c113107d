/*
 * A command result whose message inserts describe a pair, built either from a repository record or
 * from a configuration pair.
 */
package com.ibm.csm.server.openswap;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.db.objects.PairLocal;

import java.util.ArrayList;

public class HostPairResult extends CmdResult {
	
	private static final long serialVersionUID = 1L;	
	
	/**
	 * Passes a null connection, so the result gets four inserts with no socket address.
	 */
	public HostPairResult(String msgID, PairLocal pair) {
		this(msgID, pair, null);
	}
	
	
	/**
	 * The inserts are the source id, the target id, the source id again and the session name,
	 * which may be null.
	 */
	public HostPairResult(String msgID, HSConfigPair pair, String sessionName) {
		super(msgID, buildInsertsFromHSConfigPair(pair, sessionName));
	}
	
	private static String[] buildInsertsFromHSConfigPair(HSConfigPair pair, String sessionName) {
		ArrayList<String> inserts = new ArrayList<String>();
		
		inserts.add(pair.getSource().toReplicationID());
		inserts.add(pair.getTarget().toReplicationID());
		inserts.add(pair.getSource().toReplicationID());
		inserts.add(sessionName);
		
		return inserts.toArray(new String[0]);
	}
	
	public HostPairResult(String msgID, PairLocal pair, ConnectionDescriptor connection) {
		super(msgID, buildMessageInserts(connection, pair));
	}
	
	/**
	 * Builds the inserts in a fixed order (source, target, copyset, session), and the order
	 * matters because the message text refers to inserts by position.
	 */
	private static String[] buildMessageInserts(ConnectionDescriptor connection, PairLocal pair) {
		ArrayList<String> inserts = new ArrayList<String>();
		
		inserts.add(pair.getSourceID());
		inserts.add(pair.getTargetID());
		inserts.add(pair.getCopysetID());
		inserts.add(pair.getSessionName());
		// The socket address is added as a fifth insert only when a connection is given.
		if (connection != null)
			inserts.add("" + connection.getSocketAddress());
		
		return inserts.toArray(new String[0]);
	}
}
