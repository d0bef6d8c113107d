/*
 * Stand-in for the XIV client API (a device client library): what a snap group listing is narrowed to.
 */
package com.ibm.replication.hw.xiv.snapgroup;

public enum SnapGroupListSearchType {
	/** the snap groups taken of a consistency group */
	CG
}
