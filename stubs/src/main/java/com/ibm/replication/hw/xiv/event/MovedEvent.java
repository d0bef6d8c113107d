/*
 * Stand-in for the XIV client API (a device client library): objects moved between pools, so the system's configuration must be read again.
 */
package com.ibm.replication.hw.xiv.event;


public class MovedEvent extends Event {
	public MovedEvent(String boxSerialNumber) {
		super(boxSerialNumber, null);
	}
}
