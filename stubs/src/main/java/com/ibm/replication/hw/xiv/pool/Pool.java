/*
 * Stand-in for the XIV client API (a device client library): a storage pool of a system.
 */
package com.ibm.replication.hw.xiv.pool;

public class Pool {
	private final String id;
	private final String name;
	private final long softSizeMiB;

	public Pool(String id, String name, long softSizeMiB) {
		this.id = id;
		this.name = name;
		this.softSizeMiB = softSizeMiB;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public long getSoftSizeMiBAsLong() {
		return softSizeMiB;
	}

	/** @return false: the stand-in's pools never run out of space, so they are never locked */
	public boolean isLocked() {
		return false;
	}
}
