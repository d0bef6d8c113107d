/*
 * Stand-in for the XIV client API (a device client library): a mirror as one of its two systems
 * sees it: the local peer, the remote peer on the target system, and the state of the copy.
 */
package com.ibm.replication.hw.xiv.mirroring;

public class MirrorStatus {
	boolean active;
	boolean connected;
	String id;
	String creator;
	String creatorCategory;
	Role currentRole;
	Designation designation;
	String estimatedSyncTime;
	String initType;
	String lastReplicatedSnapshotTime;
	String localPeerId;
	String localPeerName;
	String mirrorError;
	MirrorObject mirrorObject;
	String remoteMirrorId;
	String remotePeerName;
	String remoteRpo;
	String scheduleName;
	long sizeToSynchronize;
	String specifiedRpo;
	int syncProgress;
	SyncState syncState;
	SyncType syncType;
	String targetId;
	String targetName;

	MirrorStatus() {
	}

	public boolean isActive() {
		return active;
	}

	public boolean isConnected() {
		return connected;
	}

	/** @return true when the mirror is active and its target connected */
	public boolean isOperational() {
		return active && connected;
	}

	public String getOperational() {
		return isOperational() ? "yes" : "no";
	}

	public String getId() {
		return id;
	}

	public String getCreator() {
		return creator;
	}

	public String getCreatorCategory() {
		return creatorCategory;
	}

	public Role getCurrentRole() {
		return currentRole;
	}

	public Designation getDesignation() {
		return designation;
	}

	public String getEstimatedSyncTime() {
		return estimatedSyncTime;
	}

	public String getInitType() {
		return initType;
	}

	public String getLastReplicatedSnapshotTime() {
		return lastReplicatedSnapshotTime;
	}

	public String getLocalPeerId() {
		return localPeerId;
	}

	public String getLocalPeerName() {
		return localPeerName;
	}

	public String getMirrorError() {
		return mirrorError;
	}

	public MirrorObject getMirrorObject() {
		return mirrorObject;
	}

	public String getRemoteMirrorId() {
		return remoteMirrorId;
	}

	public String getRemotePeerName() {
		return remotePeerName;
	}

	public String getRemoteRpo() {
		return remoteRpo;
	}

	public String getScheduleName() {
		return scheduleName;
	}

	public long getSizeToSynchronize() {
		return sizeToSynchronize;
	}

	public String getSpecifiedRpo() {
		return specifiedRpo;
	}

	public int getSyncProgress() {
		return syncProgress;
	}

	public SyncState getSyncState() {
		return syncState;
	}

	public SyncType getSyncType() {
		return syncType;
	}

	public String getTargetId() {
		return targetId;
	}

	public String getTargetName() {
		return targetName;
	}

	/** @return the seconds as HH:mm:ss */
	static String hms(int seconds) {
		return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	@Override
	public String toString() {
		return mirrorObject + " " + localPeerName + " -> " + targetName + ":" + remotePeerName + " " + currentRole + " " + syncState
			+ (active ? " active" : " inactive");
	}
}
