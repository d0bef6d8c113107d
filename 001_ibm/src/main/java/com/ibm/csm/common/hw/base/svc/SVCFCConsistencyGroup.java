/*
 * A concrete SVCConsistencyGroup with no added state. Its parse method builds a group from a full
 * name through the base class's split.
 */
package com.ibm.csm.common.hw.base.svc;

/**
 * A FlashCopy consistency group on an SVC system.
 */
public class SVCFCConsistencyGroup extends SVCConsistencyGroup
{
	private static final long serialVersionUID = 1L;

	public SVCFCConsistencyGroup(String systemName, String consistencyGroupName, String systemConsistencyGroupID)
	{
		super(systemName, consistencyGroupName, systemConsistencyGroupID);
	}

	/**
	 * @param fullName the full name of the group, system name and group name
	 */
	public static SVCFCConsistencyGroup parseConsistencyGroup(String fullName)
	{
		// A full name does not carry the system's own group ID, so it starts as null and can be
		// filled in later through setSystemConsistencyGroupID.
		String[] parts = splitFullName(fullName);
		return new SVCFCConsistencyGroup(parts[0], parts[1], null);
	}
}
