/*
 * Stand-in for the XIV client API (a device client library): a consistency group was renamed.
 */
package com.ibm.replication.hw.xiv.event;


import com.ibm.replication.hw.xiv.cg.ConsistencyGroup;

public class ConsistencyGroupRenamedEvent extends ConsistencyGroupEvent {
	private final String oldName;

	public ConsistencyGroupRenamedEvent(String boxSerialNumber, ConsistencyGroup consistencyGroup, String oldName) {
		super(boxSerialNumber, ChangeType.RENAME, consistencyGroup);
		this.oldName = oldName;
	}

	public String getOldName() {
		return oldName;
	}
}
