/*
 * Carries the snapshot volumes of one XIV volume, as XIVVolume objects, with the query's message
 * key and inserts.
 */
package com.ibm.csm.common.hw.results.xiv;

import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The snapshots of a volume read off an XIV storage system.
 */
public class XIVQuerySnapshotResult extends CommandResult
{
	private static final long serialVersionUID = 1L;

	/**
	 * Empty at construction; the setter replaces it with the caller's own collection, not a copy.
	 */
	private Collection<XIVVolume> snapshots = new ArrayList<XIVVolume>();

	public XIVQuerySnapshotResult()
	{
		super();
	}

	public XIVQuerySnapshotResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public Collection<XIVVolume> getSnapshots()
	{
		return snapshots;
	}

	public void setSnapshots(Collection<XIVVolume> snapshots)
	{
		this.snapshots = snapshots;
	}
}
