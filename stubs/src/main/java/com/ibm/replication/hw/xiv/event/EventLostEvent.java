/*
 * Stand-in for the XIV client API (a device client library): the client lost events of the system, so its state must be read again.
 */
package com.ibm.replication.hw.xiv.event;


public class EventLostEvent extends Event {
	public EventLostEvent(String boxSerialNumber) {
		super(boxSerialNumber, null);
	}
}
