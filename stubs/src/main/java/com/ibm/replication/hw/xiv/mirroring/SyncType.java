/*
 * Stand-in for the XIV client API (a device client library): how a mirror copies: synchronously, or asynchronously on a schedule.
 */
package com.ibm.replication.hw.xiv.mirroring;


public enum SyncType {
	sync_best_effort, async_interval
}
