/*
 * Pairs a source and a target volume through the Relationship base and adds a mutable group name,
 * which is null until it is set.
 */
package com.ibm.csm.common.hw.base.svc;

import com.ibm.csm.common.hw.base.Relationship;

/**
 * A FlashCopy (point in time) mapping between two SVC volumes, and the consistency group it is in.
 */
public class SVCPITRelationship extends Relationship<SVCVolumeIdentification, SVCVolumeIdentification>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Null means the mapping belongs to no group; the constructor never sets it.
	 */
	private String consistencyGroup = null;

	public SVCPITRelationship(SVCVolumeIdentification source, SVCVolumeIdentification target, String pairState)
	{
		super(source, target, pairState);
	}

	/**
	 * @return the name of the consistency group of the relationship, or null if it is in none
	 */
	public String getConsistencyGroup()
	{
		return consistencyGroup;
	}

	public void setConsistencyGroup(String consistencyGroup)
	{
		this.consistencyGroup = consistencyGroup;
	}
}
