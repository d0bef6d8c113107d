/*
 * Stand-in for the XIV client API (a device client library): where an event comes from.
 */
package com.ibm.replication.hw.xiv.event;


public class EventMetaData {
	private final String boxSerialNumber;

	EventMetaData(String boxSerialNumber) {
		this.boxSerialNumber = boxSerialNumber;
	}

	public String getBoxSerialNumber() {
		return boxSerialNumber;
	}
}
