/*
 * Stand-in for the XIV client API (a device client library): a consistency group was created or deleted.
 */
package com.ibm.replication.hw.xiv.event;


import com.ibm.replication.hw.xiv.cg.ConsistencyGroup;

public class ConsistencyGroupEvent extends Event {
	private final ConsistencyGroup consistencyGroup;

	public ConsistencyGroupEvent(String boxSerialNumber, ChangeType changeType, ConsistencyGroup consistencyGroup) {
		super(boxSerialNumber, changeType);
		this.consistencyGroup = consistencyGroup;
	}

	public ConsistencyGroup getConsistencyGroup() {
		return consistencyGroup;
	}
}
