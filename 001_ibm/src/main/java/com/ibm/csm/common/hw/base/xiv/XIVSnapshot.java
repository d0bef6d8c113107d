/*
 * Ties a snapshot volume to its snapshot group and its master element, and converts the snapshot's
 * block count into a capacity through XIVUtils.
 */
package com.ibm.csm.common.hw.base.xiv;

import java.io.Serializable;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.Capacity;

/**
 * A snapshot of an XIV volume: the snapshot volume, the snapshot group it belongs to and the
 * element of its master volume.
 */
public class XIVSnapshot implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final XIVVolume snapshotVolume;
	private final XIVSnapGroup snapGroup;
	private final Element masterVolume;

	public XIVSnapshot(XIVVolume snapshotVolume, XIVSnapGroup snapGroup, Element masterVolume)
	{
		this.snapshotVolume = snapshotVolume;
		this.snapGroup = snapGroup;
		this.masterVolume = masterVolume;
	}

	public XIVVolume getSnapshotVolume()
	{
		return snapshotVolume;
	}

	public XIVSnapGroup getSnapGroup()
	{
		return snapGroup;
	}

	public Element getMasterVolume()
	{
		return masterVolume;
	}

	/**
	 * @return the capacity of the snapshot volume
	 */
	public Capacity getSnapshotCapacity()
	{
		// An absent or unparsable capacity counts as 0 blocks, so the result is a BLOCKS capacity
		// of 0 rather than an error. snapshotVolume must not be null.
		return XIVUtils.getCapacityFromBlocks(snapshotVolume.getCapacityAsLong());
	}
}
