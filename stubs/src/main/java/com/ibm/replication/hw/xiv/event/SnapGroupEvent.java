/*
 * Stand-in for the XIV client API (a device client library): something was done to a snap group.
 */
package com.ibm.replication.hw.xiv.event;


public class SnapGroupEvent extends Event {
	private final String snapGroupName;

	public SnapGroupEvent(String boxSerialNumber, ChangeType changeType, String snapGroupName) {
		super(boxSerialNumber, changeType);
		this.snapGroupName = snapGroupName;
	}

	public String getSnapGroupName() {
		return snapGroupName;
	}
}
