/*
 * Stand-in for the XIV client API (a device client library): a snapshot, the point-in-time copy of
 * a master volume, as the system lists it.
 */
package com.ibm.replication.hw.xiv.snapshot;

import com.ibm.replication.hw.xiv.volume.Volume;

public class Snapshot extends Volume {
	public Snapshot(Volume v) {
		super(v);
	}
}
