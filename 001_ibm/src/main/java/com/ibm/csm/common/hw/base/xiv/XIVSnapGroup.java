/*
 * Holds a snapshot group's state for display and for sessions. The creation time and the modified
 * flag are fixed at construction. Name, group, priority, lock and volume count can be changed
 * later, and the list of available commands is filled in separately.
 */
package com.ibm.csm.common.hw.base.xiv;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import com.ibm.csm.common.command.SnapGroupCommand;

/**
 * A snapshot group on an XIV system: the snapshots of the volumes of a consistency group taken
 * together, their deletion priority, lock and modification state, and the commands a session
 * may run on the group.
 */
public class XIVSnapGroup implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private XIVConsistencyGroup consistencyGroup;
	private final Date timestamp;
	private XIVDeletionPriority deletionPriority;
	private boolean locked;
	/**
	 * Final, unlike locked, so a change in modification state needs a new object.
	 */
	private final boolean modified;
	/**
	 * Zero until setVolumeCount is called; the constructor does not count volumes.
	 */
	private int volumeCount = 0;
	/**
	 * Starts empty rather than null. getAvailableCommands hands out this same list, so changes
	 * made through it alter the group. setAvailableCommands replaces the list, and a null argument
	 * is accepted.
	 */
	private ArrayList<SnapGroupCommand> availableCommands = new ArrayList<SnapGroupCommand>();

	public XIVSnapGroup(String name, XIVConsistencyGroup consistencyGroup, Date timestamp, XIVDeletionPriority deletionPriority,
			boolean locked, boolean modified)
	{
		this.name = name;
		this.consistencyGroup = consistencyGroup;
		this.timestamp = timestamp;
		this.deletionPriority = deletionPriority;
		this.locked = locked;
		this.modified = modified;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public XIVConsistencyGroup getConsistencyGroup()
	{
		return consistencyGroup;
	}

	public void setConsistencyGroup(XIVConsistencyGroup consistencyGroup)
	{
		this.consistencyGroup = consistencyGroup;
	}

	public Date getTimestamp()
	{
		return timestamp;
	}

	public XIVDeletionPriority getDeletionPriority()
	{
		return deletionPriority;
	}

	public void setDeletionPriority(XIVDeletionPriority deletionPriority)
	{
		this.deletionPriority = deletionPriority;
	}

	public boolean isLocked()
	{
		return locked;
	}

	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	public boolean isModified()
	{
		return modified;
	}

	public int getVolumeCount()
	{
		return volumeCount;
	}

	public void setVolumeCount(int volumeCount)
	{
		this.volumeCount = volumeCount;
	}

	public ArrayList<SnapGroupCommand> getAvailableCommands()
	{
		return availableCommands;
	}

	public void setAvailableCommands(ArrayList<SnapGroupCommand> availableCommands)
	{
		this.availableCommands = availableCommands;
	}

	@Override
	public String toString()
	{
		// The timestamp, modified flag, volume count and commands are left out of the string.
		return "XIVSnapGroup[" + name + ", " + consistencyGroup + ", priority=" + deletionPriority + ", locked=" + locked + "]";
	}
}
