/*
 * Stand-in for the XIV client API (a device client library): the deletion priority of a snap group changed.
 */
package com.ibm.replication.hw.xiv.event;


public class SnapGroupDeletionPriorityChangedEvent extends SnapGroupEvent {
	private final int oldPriority;
	private final int newPriority;

	public SnapGroupDeletionPriorityChangedEvent(String boxSerialNumber, String snapGroupName, int oldPriority, int newPriority) {
		super(boxSerialNumber, ChangeType.CHANGE_PRIORITY, snapGroupName);
		this.oldPriority = oldPriority;
		this.newPriority = newPriority;
	}

	public int getOldPriority() {
		return oldPriority;
	}

	public int getNewPriority() {
		return newPriority;
	}
}
