/*
 * Stand-in for the XIV client API (a device client library): a snap group was renamed.
 */
package com.ibm.replication.hw.xiv.event;


public class SnapGroupRenameEvent extends SnapGroupEvent {
	private final String newSnapGroupName;

	public SnapGroupRenameEvent(String boxSerialNumber, String snapGroupName, String newSnapGroupName) {
		super(boxSerialNumber, ChangeType.RENAME, snapGroupName);
		this.newSnapGroupName = newSnapGroupName;
	}

	public String getNewSnapGroupName() {
		return newSnapGroupName;
	}
}
