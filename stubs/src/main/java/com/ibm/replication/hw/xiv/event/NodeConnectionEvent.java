/*
 * Stand-in for the XIV client API (a device client library): the client's connections to the nodes of a system came or went.
 */
package com.ibm.replication.hw.xiv.event;


import com.ibm.replication.hw.xiv.system.Configuration;

public class NodeConnectionEvent extends Event {
	/** Whether all or some of the system's nodes were found or went missing. */
	public enum Type {
		ALL_AVAILABLE, ALL_MISSING, SUBSET_FOUND, SUBSET_MISSING
	}

	private final Type eventType;
	private final Configuration configuration;

	public NodeConnectionEvent(Type eventType, Configuration configuration) {
		super(configuration.getSerialNumber(), null);
		this.eventType = eventType;
		this.configuration = configuration;
	}

	public Type getEventType() {
		return eventType;
	}

	public Configuration getConfiguration() {
		return configuration;
	}
}
