/*
 * Stand-in for the XIV client API (a device client library): a mirror to create: the local object, its peer on the target system, and how it copies.
 */
package com.ibm.replication.hw.xiv.mirroring;


public abstract class Mirror {
	private final String targetName;
	private final MirrorScope local;
	private final String remoteName;
	private final SyncType syncType;
	private final int rpo;
	private final int remoteRpo;
	private final String schedule;
	private final String remoteSchedule;

	protected Mirror(String targetName, MirrorScope local, String remoteName, SyncType syncType, int rpo, int remoteRpo,
		String schedule, String remoteSchedule) {
		this.targetName = targetName;
		this.local = local;
		this.remoteName = remoteName;
		this.syncType = syncType;
		this.rpo = rpo;
		this.remoteRpo = remoteRpo;
		this.schedule = schedule;
		this.remoteSchedule = remoteSchedule;
	}

	public String getTargetName() {
		return targetName;
	}

	public MirrorScope getLocal() {
		return local;
	}

	public String getRemoteName() {
		return remoteName;
	}

	public SyncType getSyncType() {
		return syncType;
	}

	/** @return the RPO in seconds of an asynchronous mirror */
	public int getRpo() {
		return rpo;
	}

	public int getRemoteRpo() {
		return remoteRpo;
	}

	public String getSchedule() {
		return schedule;
	}

	public String getRemoteSchedule() {
		return remoteSchedule;
	}

	@Override
	public String toString() {
		return local + " -> " + targetName + ":" + remoteName + " (" + syncType + ")";
	}
}
