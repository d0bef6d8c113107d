/*
 * Stand-in for the XIV client API (a device client library): takes the events of the systems its client is connected to.
 */
package com.ibm.replication.hw.xiv.event;


import java.util.List;

public interface EventListener {
	void events(List<Event> events);
}
