/*
 * Stand-in for the XIV client API (a device client library): a volume mirror to create.
 */
package com.ibm.replication.hw.xiv.mirroring;


public class VolumeMirror extends Mirror {
	/** A synchronous mirror. */
	public VolumeMirror(String targetName, String source, String target) {
		super(targetName, new VolumeScope(source), target, SyncType.sync_best_effort, 0, 0, null, null);
	}

	public VolumeMirror(String targetName, String source, String target, SyncType syncType, int rpo, int remoteRpo,
		String schedule, String remoteSchedule) {
		super(targetName, new VolumeScope(source), target, syncType, rpo, remoteRpo, schedule, remoteSchedule);
	}
}
