/*
 * Adds a fixed copy type to SVCConsistencyGroup, along with a mutable native state and exposure
 * time. Both of those start at -1 until a setter is called. The parse method splits a full name
 * through the base class and needs the copy type from the caller, because the name does not hold
 * it.
 */
package com.ibm.csm.common.hw.base.svc;

/**
 * A remote copy (Metro or Global Mirror) consistency group on an SVC system, with its copy type,
 * its state as the system names it, and the data exposure time the system reports for it.
 */
public class SVCRemoteCopyConsistencyGroup extends SVCConsistencyGroup
{
	private static final long serialVersionUID = 1L;

	private final int copyType;
	/**
	 * -1 marks a native state that has not been set yet.
	 */
	private int nativeState = -1;
	private long dataExposureTime = -1;

	public SVCRemoteCopyConsistencyGroup(String systemName, String consistencyGroupName, int copyType)
	{
		// The system group ID is not known at construction, so it starts as null.
		super(systemName, consistencyGroupName, null);
		this.copyType = copyType;
	}

	/**
	 * @param fullName the full name of the group, system name and group name
	 */
	public static SVCRemoteCopyConsistencyGroup parseConsistencyGroup(String fullName, int copyType)
	{
		// A name without a separator gives a group whose system name is null.
		String[] parts = splitFullName(fullName);
		return new SVCRemoteCopyConsistencyGroup(parts[0], parts[1], copyType);
	}

	public int getCopyType()
	{
		return copyType;
	}

	public int getNativeState()
	{
		return nativeState;
	}

	public void setNativeState(int nativeState)
	{
		this.nativeState = nativeState;
	}

	/**
	 * @return the seconds of data the secondary is behind, or -1 if unknown
	 */
	public long getDataExposureTime()
	{
		return dataExposureTime;
	}

	public void setDataExposureTime(long dataExposureTime)
	{
		this.dataExposureTime = dataExposureTime;
	}
}
