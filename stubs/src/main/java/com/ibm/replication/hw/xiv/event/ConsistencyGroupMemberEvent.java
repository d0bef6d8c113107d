/*
 * Stand-in for the XIV client API (a device client library): a volume was added to (ADD) or removed from (REMOVE) a consistency group.
 */
package com.ibm.replication.hw.xiv.event;


import com.ibm.replication.hw.xiv.cg.ConsistencyGroup;
import com.ibm.replication.hw.xiv.volume.Volume;

public class ConsistencyGroupMemberEvent extends ConsistencyGroupEvent {
	private final Volume volume;

	public ConsistencyGroupMemberEvent(String boxSerialNumber, ChangeType changeType, ConsistencyGroup consistencyGroup, Volume volume) {
		super(boxSerialNumber, changeType, consistencyGroup);
		this.volume = volume;
	}

	public Volume getVolume() {
		return volume;
	}
}
