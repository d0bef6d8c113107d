/*
 * Stores the attribute text of one mirror as the system lists it and derives typed views on
 * demand. These views are the active and connected flags, the current role and sync state as enum
 * constants, and both RPOs in seconds through toSeconds. Only the ID is fixed at construction. The
 * size to synchronize and the sync progress are numbers, and every other attribute stays text that
 * may be null until set.
 */
package com.ibm.csm.common.hw.base.xiv;

import java.io.Serializable;

/**
 * The mirror of a volume or consistency group on an XIV system with the attributes the system
 * lists for it, kept as the text the system gives. RPOs are given as HH:mm:ss.
 */
public class XIVMirror implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Flags are compared with this ignoring case; null or any other text reads as false.
	 */
	private static final String YES = "yes";

	private final String id;
	/**
	 * The numeric fields default to 0 until set; the text fields default to null.
	 */
	private long sizeToSynchronize;
	private int syncProgress;
	private String active;
	private String connected;
	private String creator;
	private String creatorCategory;
	private String currentRole;
	private String designation;
	private String estimatedSyncTime;
	private String initType;
	private String lastReplicatedSnapshotTime;
	private String localPeerId;
	private String localPeerName;
	private String mirrorError;
	private String mirrorObject;
	private String operational;
	private String remoteMirrorId;
	private String remotePeerName;
	private String remoteRpo;
	private String scheduleName;
	private String specifiedRpo;
	private String syncState;
	private String syncType;
	private String targetId;
	private String targetName;

	public XIVMirror(String id)
	{
		this.id = id;
	}

	/**
	 * @return the seconds of an RPO given as HH:mm:ss, or -1
	 */
	private static int toSeconds(String rpo)
	{
		try
		{
			// Each field multiplies the running total by 60 before adding itself: 01:30:00 gives
			// (1*60+30)*60 = 5400. Fewer fields are read as the lower units, so 1:30 gives 90, and
			// 90 alone also gives 90.
			String[] parts = rpo.trim().split(":");
			int seconds = 0;
			for (String part : parts)
			{
				seconds = seconds * 60 + Integer.parseInt(part);
			}
			return seconds;
		}
		catch (RuntimeException e)
		{
			// A null RPO, which fails on trim, and a non-numeric field both end here and give -1.
			return -1;
		}
	}

	public String getId()
	{
		return id;
	}

	public boolean isActive()
	{
		return YES.equalsIgnoreCase(active);
	}

	public void setActive(String active)
	{
		this.active = active;
	}

	public boolean isConnected()
	{
		return YES.equalsIgnoreCase(connected);
	}

	public void setConnected(String connected)
	{
		this.connected = connected;
	}

	/**
	 * @return the current role, or null if the system gave none
	 */
	public XIVMirrorRole getCurrentRole()
	{
		for (XIVMirrorRole role : XIVMirrorRole.values())
		{
			// Text that names no role, not only missing text, also yields null, since nothing
			// matches.
			if (role.name().equalsIgnoreCase(currentRole))
			{
				return role;
			}
		}
		return null;
	}

	/**
	 * Any text is accepted here; getCurrentRole decides later whether it names a role.
	 */
	public void setCurrentRole(String currentRole)
	{
		this.currentRole = currentRole;
	}

	/**
	 * @return the synchronization state, or null if the system gave none
	 */
	public XIVSyncState getSyncState()
	{
		for (XIVSyncState state : XIVSyncState.values())
		{
			// The text must equal a constant name apart from case, so rpo_ok gives RPO_OK, while
			// anything else, including a null field, gives null.
			if (state.name().equalsIgnoreCase(syncState))
			{
				return state;
			}
		}
		return null;
	}

	/**
	 * Any text is accepted here; getSyncState decides later whether it names a state.
	 */
	public void setSyncState(String syncState)
	{
		this.syncState = syncState;
	}

	/**
	 * Returns -1 when the specified RPO is unset or unparsable, the same value
	 * XIVContinuousRelationship uses for an unset RPO.
	 */
	public int getSpecifiedRpoInSeconds()
	{
		return toSeconds(specifiedRpo);
	}

	/**
	 * Reads remoteRpo through the same conversion, so it is -1 in the same cases.
	 */
	public int getRemoteRpoInSeconds()
	{
		return toSeconds(remoteRpo);
	}

	public long getSizeToSynchronize()
	{
		return sizeToSynchronize;
	}

	public void setSizeToSynchronize(long sizeToSynchronize)
	{
		this.sizeToSynchronize = sizeToSynchronize;
	}

	public int getSyncProgress()
	{
		return syncProgress;
	}

	public void setSyncProgress(int syncProgress)
	{
		this.syncProgress = syncProgress;
	}

	public String getCreator()
	{
		return creator;
	}

	public void setCreator(String creator)
	{
		this.creator = creator;
	}

	public String getCreatorCategory()
	{
		return creatorCategory;
	}

	public void setCreatorCategory(String creatorCategory)
	{
		this.creatorCategory = creatorCategory;
	}

	public String getDesignation()
	{
		return designation;
	}

	public void setDesignation(String designation)
	{
		this.designation = designation;
	}

	public String getEstimatedSyncTime()
	{
		return estimatedSyncTime;
	}

	public void setEstimatedSyncTime(String estimatedSyncTime)
	{
		this.estimatedSyncTime = estimatedSyncTime;
	}

	public String getInitType()
	{
		return initType;
	}

	public void setInitType(String initType)
	{
		this.initType = initType;
	}

	public String getLastReplicatedSnapshotTime()
	{
		return lastReplicatedSnapshotTime;
	}

	public void setLastReplicatedSnapshotTime(String lastReplicatedSnapshotTime)
	{
		this.lastReplicatedSnapshotTime = lastReplicatedSnapshotTime;
	}

	public String getLocalPeerId()
	{
		return localPeerId;
	}

	public void setLocalPeerId(String localPeerId)
	{
		this.localPeerId = localPeerId;
	}

	public String getLocalPeerName()
	{
		return localPeerName;
	}

	public void setLocalPeerName(String localPeerName)
	{
		this.localPeerName = localPeerName;
	}

	public String getMirrorError()
	{
		return mirrorError;
	}

	public void setMirrorError(String mirrorError)
	{
		this.mirrorError = mirrorError;
	}

	public String getMirrorObject()
	{
		return mirrorObject;
	}

	public void setMirrorObject(String mirrorObject)
	{
		this.mirrorObject = mirrorObject;
	}

	/**
	 * Returns the raw text, unlike active and connected, which have boolean readers.
	 */
	public String getOperational()
	{
		return operational;
	}

	public void setOperational(String operational)
	{
		this.operational = operational;
	}

	public String getRemoteMirrorId()
	{
		return remoteMirrorId;
	}

	public void setRemoteMirrorId(String remoteMirrorId)
	{
		this.remoteMirrorId = remoteMirrorId;
	}

	public String getRemotePeerName()
	{
		return remotePeerName;
	}

	public void setRemotePeerName(String remotePeerName)
	{
		this.remotePeerName = remotePeerName;
	}

	/**
	 * Returns the raw HH:mm:ss text; getRemoteRpoInSeconds gives the converted value.
	 */
	public String getRemoteRpo()
	{
		return remoteRpo;
	}

	public void setRemoteRpo(String remoteRpo)
	{
		this.remoteRpo = remoteRpo;
	}

	public String getScheduleName()
	{
		return scheduleName;
	}

	public void setScheduleName(String scheduleName)
	{
		this.scheduleName = scheduleName;
	}

	/**
	 * Returns the raw text; getSpecifiedRpoInSeconds converts it.
	 */
	public String getSpecifiedRpo()
	{
		return specifiedRpo;
	}

	public void setSpecifiedRpo(String specifiedRpo)
	{
		this.specifiedRpo = specifiedRpo;
	}

	public String getSyncType()
	{
		return syncType;
	}

	public void setSyncType(String syncType)
	{
		this.syncType = syncType;
	}

	public String getTargetId()
	{
		return targetId;
	}

	public void setTargetId(String targetId)
	{
		this.targetId = targetId;
	}

	public String getTargetName()
	{
		return targetName;
	}

	public void setTargetName(String targetName)
	{
		this.targetName = targetName;
	}

	@Override
	public String toString()
	{
		// Prints the raw role, state and flag text, not the derived values.
		return "XIVMirror[" + id + ", " + localPeerName + " -> " + remotePeerName + ", role=" + currentRole + ", state=" + syncState
				+ ", active=" + active + ", connected=" + connected + "]";
	}
}
