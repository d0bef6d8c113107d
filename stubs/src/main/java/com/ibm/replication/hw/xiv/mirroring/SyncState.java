/*
 * Stand-in for the XIV client API (a device client library): the synchronization state of one peer of a mirror.
 */
package com.ibm.replication.hw.xiv.mirroring;


public enum SyncState {
	Change_Tracking, Consistent, Inconsistent, Initializing, RPO_Lagging, RPO_OK, Synchronized, Unsynchronized
}
