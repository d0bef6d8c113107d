/*
 * Stand-in for the XIV client API (a device client library): a consistency group of a system.
 */
package com.ibm.replication.hw.xiv.cg;

public class ConsistencyGroup {
	private final String id;
	private final String name;

	public ConsistencyGroup(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
