/*
 * Stores the raw attribute text of one XIV volume as the system lists it and derives typed views
 * on demand: the block count, the lock and modification flags, and whether the volume is a
 * snapshot. Only the ID is fixed; every other attribute starts null and is set afterwards.
 * Equality and hashing use the ID alone.
 */
package com.ibm.csm.common.hw.base.xiv;

import java.io.Serializable;

/**
 * A volume or snapshot of an XIV system with the attributes the system lists for it, kept as the
 * text the system gives. Capacities are in 512 byte blocks; flags are "yes" or "no".
 */
public class XIVVolume implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Flag values are compared with this ignoring case, so YES or Yes also count as set, while any
	 * other text, including null, counts as unset.
	 */
	private static final String YES = "yes";

	private final String id;
	/**
	 * Holds the block count as text; getCapacityAsLong parses it and XIVSnapshot turns that into a
	 * capacity.
	 */
	private String capacity;
	private String cgId;
	private String cgName;
	private String creator;
	private String creatorCategory;
	/**
	 * Kept as text; XIVDeletionPriority.fromString accepts either the number or the constant name.
	 */
	private String deletePriority;
	private String internal;
	private String locked;
	private String lockedByPool;
	/**
	 * A non-empty value marks the volume as a snapshot in isSnapshot.
	 */
	private String masterId;
	private String masterName;
	private String mirrored;
	private String modified;
	private String msecMctime;
	private String name;
	private String pool;
	private String poolName;
	private String remoteCopyUid;
	private String serial;
	private String sgName;
	private String sgSnapshotOf;
	private String shortLivedIo;
	private String size;
	private String sizeMiB;
	private String snapshotOf;
	private String snapshotOfUid;
	private String snapshotSerial;
	private String snapshotTime;
	private String snapshotTimeOnMaster;
	private String usedCapacity;
	private String usedCapacityMiB;
	private String volume;
	private String wwn;
	/**
	 * Not read by equals or hashCode, which look at the ID only.
	 */
	private String elementID;

	public XIVVolume(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	/**
	 * @return the capacity in blocks, or 0 if the system gave none
	 */
	public long getCapacityAsLong()
	{
		try
		{
			// Null text throws inside the try and, like non-numeric text, yields 0. Surrounding
			// blanks are trimmed, so " 2048 " gives 2048.
			return Long.parseLong(capacity.trim());
		}
		catch (RuntimeException e)
		{
			return 0L;
		}
	}

	public boolean isLocked()
	{
		return YES.equalsIgnoreCase(locked);
	}

	public boolean isModified()
	{
		return YES.equalsIgnoreCase(modified);
	}

	/**
	 * @return true if the volume is a snapshot of a master volume
	 */
	public boolean isSnapshot()
	{
		// An empty master ID counts like a missing one, so only a volume with some master ID text
		// is a snapshot.
		return masterId != null && masterId.length() > 0;
	}

	public String getCapacity()
	{
		return capacity;
	}

	/**
	 * Changes what getCapacityAsLong, and any snapshot capacity derived from it, report.
	 */
	public void setCapacity(String capacity)
	{
		this.capacity = capacity;
	}

	public String getCgId()
	{
		return cgId;
	}

	public void setCgId(String cgId)
	{
		this.cgId = cgId;
	}

	public String getCgName()
	{
		return cgName;
	}

	public void setCgName(String cgName)
	{
		this.cgName = cgName;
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

	public String getDeletePriority()
	{
		return deletePriority;
	}

	public void setDeletePriority(String deletePriority)
	{
		this.deletePriority = deletePriority;
	}

	public String getInternal()
	{
		return internal;
	}

	public void setInternal(String internal)
	{
		this.internal = internal;
	}

	/**
	 * Returns the raw text that isLocked interprets; callers that want the flag should use
	 * isLocked.
	 */
	public String getLocked()
	{
		return locked;
	}

	public void setLocked(String locked)
	{
		this.locked = locked;
	}

	public String getLockedByPool()
	{
		return lockedByPool;
	}

	public void setLockedByPool(String lockedByPool)
	{
		this.lockedByPool = lockedByPool;
	}

	public String getMasterId()
	{
		return masterId;
	}

	/**
	 * Setting an empty or null master ID makes isSnapshot false.
	 */
	public void setMasterId(String masterId)
	{
		this.masterId = masterId;
	}

	public String getMasterName()
	{
		return masterName;
	}

	public void setMasterName(String masterName)
	{
		this.masterName = masterName;
	}

	public String getMirrored()
	{
		return mirrored;
	}

	public void setMirrored(String mirrored)
	{
		this.mirrored = mirrored;
	}

	/**
	 * Returns the raw text behind isModified.
	 */
	public String getModified()
	{
		return modified;
	}

	public void setModified(String modified)
	{
		this.modified = modified;
	}

	public String getMsecMctime()
	{
		return msecMctime;
	}

	public void setMsecMctime(String msecMctime)
	{
		this.msecMctime = msecMctime;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPool()
	{
		return pool;
	}

	public void setPool(String pool)
	{
		this.pool = pool;
	}

	public String getPoolName()
	{
		return poolName;
	}

	public void setPoolName(String poolName)
	{
		this.poolName = poolName;
	}

	public String getRemoteCopyUid()
	{
		return remoteCopyUid;
	}

	public void setRemoteCopyUid(String remoteCopyUid)
	{
		this.remoteCopyUid = remoteCopyUid;
	}

	public String getSerial()
	{
		return serial;
	}

	public void setSerial(String serial)
	{
		this.serial = serial;
	}

	public String getSgName()
	{
		return sgName;
	}

	public void setSgName(String sgName)
	{
		this.sgName = sgName;
	}

	public String getSgSnapshotOf()
	{
		return sgSnapshotOf;
	}

	public void setSgSnapshotOf(String sgSnapshotOf)
	{
		this.sgSnapshotOf = sgSnapshotOf;
	}

	public String getShortLivedIo()
	{
		return shortLivedIo;
	}

	public void setShortLivedIo(String shortLivedIo)
	{
		this.shortLivedIo = shortLivedIo;
	}

	public String getSize()
	{
		return size;
	}

	public void setSize(String size)
	{
		this.size = size;
	}

	public String getSizeMiB()
	{
		return sizeMiB;
	}

	public void setSizeMiB(String sizeMiB)
	{
		this.sizeMiB = sizeMiB;
	}

	public String getSnapshotOf()
	{
		return snapshotOf;
	}

	public void setSnapshotOf(String snapshotOf)
	{
		this.snapshotOf = snapshotOf;
	}

	public String getSnapshotOfUid()
	{
		return snapshotOfUid;
	}

	public void setSnapshotOfUid(String snapshotOfUid)
	{
		this.snapshotOfUid = snapshotOfUid;
	}

	public String getSnapshotSerial()
	{
		return snapshotSerial;
	}

	public void setSnapshotSerial(String snapshotSerial)
	{
		this.snapshotSerial = snapshotSerial;
	}

	public String getSnapshotTime()
	{
		return snapshotTime;
	}

	public void setSnapshotTime(String snapshotTime)
	{
		this.snapshotTime = snapshotTime;
	}

	public String getSnapshotTimeOnMaster()
	{
		return snapshotTimeOnMaster;
	}

	public void setSnapshotTimeOnMaster(String snapshotTimeOnMaster)
	{
		this.snapshotTimeOnMaster = snapshotTimeOnMaster;
	}

	public String getUsedCapacity()
	{
		return usedCapacity;
	}

	public void setUsedCapacity(String usedCapacity)
	{
		this.usedCapacity = usedCapacity;
	}

	public String getUsedCapacityMiB()
	{
		return usedCapacityMiB;
	}

	public void setUsedCapacityMiB(String usedCapacityMiB)
	{
		this.usedCapacityMiB = usedCapacityMiB;
	}

	public String getVolume()
	{
		return volume;
	}

	public void setVolume(String volume)
	{
		this.volume = volume;
	}

	public String getWwn()
	{
		return wwn;
	}

	public void setWwn(String wwn)
	{
		this.wwn = wwn;
	}

	public String getElementID()
	{
		return elementID;
	}

	public void setElementID(String elementID)
	{
		this.elementID = elementID;
	}

	@Override
	public boolean equals(Object obj)
	{
		// String.valueOf turns a null ID into the text null, so two volumes with null IDs are
		// equal instead of throwing.
		return obj instanceof XIVVolume && String.valueOf(id).equals(((XIVVolume) obj).id);
	}

	@Override
	public int hashCode()
	{
		// Hashes the same text that equals compares, which keeps the two consistent.
		return String.valueOf(id).hashCode();
	}

	@Override
	public String toString()
	{
		return "XIVVolume[" + id + ", " + name + "]";
	}
}
