/*
 * Holds the read-only attributes of one vdisk. The public constructors choose between a plain disk
 * and a space efficient one, and both go through the private constructor, which sets every field.
 * Equality and hashing use the numeric ID alone.
 */
package com.ibm.csm.common.hw.base.svc;

import java.io.Serializable;

/**
 * A virtual disk (volume) of an SVC cluster as the element catalog population reads it. A space
 * efficient disk carries its auto expand setting and grain size.
 */
public class SVCVDisk implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final int id;
	private final String name;
	private final long capacity;
	private final boolean spaceEfficient;
	private final boolean autoexpand;
	private final int grainsize;

	public SVCVDisk(int id, String name, long capacity)
	{
		// A plain disk is not space efficient, has auto expand off and carries the grain size -1
		// that getGrainsize reports.
		this(id, name, capacity, false, false, -1);
	}

	public SVCVDisk(int id, String name, long capacity, boolean autoexpand, int grainsize)
	{
		// Choosing this constructor makes the disk space efficient; the flag is not passed in.
		this(id, name, capacity, true, autoexpand, grainsize);
	}

	private SVCVDisk(int id, String name, long capacity, boolean spaceEfficient, boolean autoexpand, int grainsize)
	{
		this.id = id;
		this.name = name;
		this.capacity = capacity;
		this.spaceEfficient = spaceEfficient;
		this.autoexpand = autoexpand;
		this.grainsize = grainsize;
	}

	public int getID()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * @return the capacity in bytes
	 */
	public long getCapacity()
	{
		return capacity;
	}

	public boolean isSpaceEfficient()
	{
		return spaceEfficient;
	}

	public boolean isAutoexpand()
	{
		return autoexpand;
	}

	/**
	 * @return the grain size of a space efficient disk, or -1
	 */
	public int getGrainsize()
	{
		return grainsize;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Two disks with the same ID are equal even when their name or capacity differ, which
		// keeps equals consistent with hashCode.
		return obj instanceof SVCVDisk && ((SVCVDisk) obj).id == id;
	}

	@Override
	public int hashCode()
	{
		return id;
	}

	@Override
	public String toString()
	{
		return "SVCVDisk[" + id + ", " + name + ", " + capacity + "]";
	}
}
