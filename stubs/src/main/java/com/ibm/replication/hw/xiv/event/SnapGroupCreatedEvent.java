/*
 * Stand-in for the XIV client API (a device client library): a snap group was taken of a consistency group.
 */
package com.ibm.replication.hw.xiv.event;


import com.ibm.replication.hw.xiv.cg.ConsistencyGroup;

public class SnapGroupCreatedEvent extends SnapGroupEvent {
	private final ConsistencyGroup consistencyGroup;

	public SnapGroupCreatedEvent(String boxSerialNumber, String snapGroupName, ConsistencyGroup consistencyGroup) {
		super(boxSerialNumber, ChangeType.CREATE, snapGroupName);
		this.consistencyGroup = consistencyGroup;
	}

	public ConsistencyGroup getConsistencyGroup() {
		return consistencyGroup;
	}
}
