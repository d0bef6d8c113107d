/*
 * Stand-in for the XIV client API (a device client library): a consistency group mirror to create.
 */
package com.ibm.replication.hw.xiv.mirroring;


public class ConsistencyGroupMirror extends Mirror {
	/** A synchronous mirror. */
	public ConsistencyGroupMirror(String targetName, String source, String target) {
		super(targetName, new ConsistencyGroupScope(source), target, SyncType.sync_best_effort, 0, 0, null, null);
	}

	public ConsistencyGroupMirror(String targetName, String source, String target, SyncType syncType, int rpo, int remoteRpo,
		String schedule, String remoteSchedule) {
		super(targetName, new ConsistencyGroupScope(source), target, syncType, rpo, remoteRpo, schedule, remoteSchedule);
	}
}
