/*
 * Stand-in for the XIV client API (a device client library): the remote targets of the in-memory
 * system. Every other system of the stand-in is a target, reached over one IP port.
 */
package com.ibm.replication.hw.xiv.connectivity;

import com.ibm.replication.hw.xiv.Connection;
import com.ibm.replication.hw.xiv.InMemoryXIV;
import com.ibm.replication.hw.xiv.XIVException;

import java.util.ArrayList;
import java.util.Collection;

public class TargetConnectivityService {
	private final Connection connection;

	public TargetConnectivityService(Connection connection) {
		this.connection = connection;
	}

	/** @return the connections to the named target; empty if it is not a target of this system */
	public Collection<ConnectivityTarget> getConnectivityTargets(String targetName) throws XIVException {
		InMemoryXIV x = connection.system();
		InMemoryXIV target = InMemoryXIV.byName(targetName);
		Collection<ConnectivityTarget> list = new ArrayList<ConnectivityTarget>();
		if (target != null && target != x) {
			list.add(new ConnectivityTarget("1", targetName, target.getConfiguration().getSystemID(), "1:Interface:1:1",
				target.getAddress(), target.getSerial()));
		}
		return list;
	}
}
