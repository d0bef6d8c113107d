/*
 * Stand-in for the XIV client API (a device client library): a change the system reports to its event listeners.
 */
package com.ibm.replication.hw.xiv.event;


public abstract class Event {
	private final EventMetaData metaData;
	private final ChangeType changeType;

	protected Event(String boxSerialNumber, ChangeType changeType) {
		this.metaData = new EventMetaData(boxSerialNumber);
		this.changeType = changeType;
	}

	public EventMetaData getEventMetaData() {
		return metaData;
	}

	/** @return what changed, or null for events that tell of no change to an object */
	public ChangeType getChangeType() {
		return changeType;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + metaData.getBoxSerialNumber() + ", " + changeType + "]";
	}
}
