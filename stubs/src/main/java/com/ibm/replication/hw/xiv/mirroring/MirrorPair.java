/*
 * Device stand-in: one mirror of the in-memory XIV systems, held once for its two peers. Peer 0
 * is the side that created it, first master and primary.
 */
package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.InMemoryXIV;
import com.ibm.replication.hw.xiv.event.ChangeType;
import com.ibm.replication.hw.xiv.event.MirrorEvent;

final class MirrorPair {
	final MirrorObject object;
	final SyncType syncType;
	final InMemoryXIV[] systems;
	final String[] peers;
	final String[] ids;
	final Role[] roles = { Role.Master, Role.Slave };
	final Designation[] designations = { Designation.Primary, Designation.Secondary };
	final String[] schedules;
	final int[] rpos;
	boolean active;
	/** true once the first copy is done */
	boolean synced;
	String lastSync = "";

	MirrorPair(InMemoryXIV local, InMemoryXIV target, Mirror m) {
		object = m.getLocal().getMirrorObject();
		syncType = m.getSyncType();
		systems = new InMemoryXIV[] { local, target };
		peers = new String[] { m.getLocal().getName(), m.getRemoteName() };
		ids = new String[] { local.nextID(), target.nextID() };
		schedules = new String[] { m.getSchedule(), m.getRemoteSchedule() };
		rpos = new int[] { m.getRpo(), m.getRemoteRpo() };
	}

	/** @return the index of the system's peer */
	int side(InMemoryXIV x) {
		return systems[0] == x ? 0 : 1;
	}

	boolean isPeer(InMemoryXIV x, MirrorObject o, String name) {
		return object == o && ((systems[0] == x && peers[0].equals(name)) || (systems[1] == x && peers[1].equals(name)));
	}

	private boolean isSync() {
		return syncType == SyncType.sync_best_effort;
	}

	/** @return the mirror as the peer's system sees it */
	MirrorStatus status(int i) {
		int r = 1 - i;
		MirrorStatus s = new MirrorStatus();
		s.id = ids[i];
		s.remoteMirrorId = ids[r];
		s.active = active;
		s.connected = true;
		s.creator = "admin";
		s.creatorCategory = "storageadmin";
		s.currentRole = roles[i];
		s.designation = designations[i];
		s.estimatedSyncTime = synced ? "0" : "";
		s.initType = "online";
		s.lastReplicatedSnapshotTime = isSync() ? "" : lastSync;
		s.localPeerId = object == MirrorObject.Volume ? systems[i].volumes.get(peers[i]).getId()
			: systems[i].consistencyGroups.get(peers[i]).getId();
		s.localPeerName = peers[i];
		s.remotePeerName = peers[r];
		s.mirrorError = "No_Error";
		s.mirrorObject = object;
		s.specifiedRpo = isSync() ? "" : MirrorStatus.hms(rpos[i]);
		s.remoteRpo = isSync() ? "" : MirrorStatus.hms(rpos[r]);
		s.scheduleName = schedules[i] == null ? "" : schedules[i];
		s.syncType = syncType;
		long size = object == MirrorObject.Volume ? Long.parseLong(systems[i].volumes.get(peers[i]).getSizeMiB()) : 0;
		s.sizeToSynchronize = synced ? 0 : size;
		s.syncProgress = synced ? 100 : 0;
		if (roles[i] == Role.Slave) {
			s.syncState = synced ? SyncState.Consistent : SyncState.Inconsistent;
		} else if (!synced) {
			s.syncState = SyncState.Initializing;
		} else if (active) {
			s.syncState = isSync() ? SyncState.Synchronized : SyncState.RPO_OK;
		} else {
			s.syncState = isSync() ? SyncState.Unsynchronized : SyncState.RPO_Lagging;
		}
		s.targetId = systems[r].getConfiguration().getSystemID();
		s.targetName = systems[r].getName();
		return s;
	}

	/** Reports the change to the clients of both systems. */
	void fire(ChangeType changeType) {
		for (int i = 0; i < 2; i++) {
			systems[i].fire(new MirrorEvent(systems[i].getSerial(), changeType, status(i)));
		}
	}
}
