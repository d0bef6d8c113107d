/*
 * Holds an I/O group's fixed ID, name and counts, along with a collection of its virtual disks
 * that callers fill through getVDisks. Equality needs both the ID and the name to match, while the
 * hash uses the ID alone, which keeps the two consistent. isRecoveryIoGroup picks out the recovery
 * group by name.
 */
package com.ibm.csm.common.hw.base.svc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An I/O group of an SVC cluster and the virtual disks the element catalog population found in it.
 */
public class SVCIOGroup implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** The name of the I/O group the cluster keeps for recovery; it holds no volumes to manage. */
	public static final String RECOVERY_IO_GROUP = "recovery_io_grp";

	private final int id;
	private final String name;
	private final int nodeCount;
	/**
	 * The count is stored as given. It is separate from the vdisks collection, so the two can
	 * differ.
	 */
	private final int vdiskCount;
	private final int hostCount;
	/**
	 * Starts empty. The class has no add method, so it is filled through the live collection that
	 * getVDisks returns.
	 */
	private final Collection<SVCVDisk> vdisks = new ArrayList<SVCVDisk>();

	public SVCIOGroup(int id, String name, int nodeCount, int vdiskCount, int hostCount)
	{
		this.id = id;
		this.name = name;
		this.nodeCount = nodeCount;
		this.vdiskCount = vdiskCount;
		this.hostCount = hostCount;
	}

	public int getID()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public int getNodeCount()
	{
		return nodeCount;
	}

	public int getVDiskCount()
	{
		return vdiskCount;
	}

	public int getHostCount()
	{
		return hostCount;
	}

	/**
	 * Ignores case, so RECOVERY_IO_GROUP also matches when written in upper case.
	 */
	public boolean isRecoveryIoGroup()
	{
		return RECOVERY_IO_GROUP.equalsIgnoreCase(name);
	}

	public Collection<SVCVDisk> getVDisks()
	{
		return vdisks;
	}

	public boolean containsVDisk(SVCVDisk vdisk)
	{
		return vdisks.contains(vdisk);
	}

	@Override
	public boolean equals(Object obj)
	{
		// Two groups are equal only when both the ID and the name match. A null name compares as
		// the text "null".
		return obj instanceof SVCIOGroup && ((SVCIOGroup) obj).id == id && String.valueOf(name).equals(((SVCIOGroup) obj).name);
	}

	@Override
	public int hashCode()
	{
		// Uses the ID alone; equal groups always share an ID, so they always share a hash.
		return id;
	}

	@Override
	public String toString()
	{
		return "SVCIOGroup[" + id + ", " + name + "]";
	}
}
