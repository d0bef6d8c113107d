/*
 * Stand-in for the XIV client API (a device client library): what a volume listing is narrowed to.
 */
package com.ibm.replication.hw.xiv.volume;

public enum VolumeListSearchType {
	/** the volumes of a consistency group */
	CG,
	/** the volumes and snapshots of a storage pool */
	POOL
}
