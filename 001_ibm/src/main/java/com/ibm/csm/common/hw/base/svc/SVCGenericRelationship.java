/*
 * Pairs a source and a target volume with a pair state through the Relationship base. It has no
 * group field, unlike the continuous and PIT relationship classes.
 */
package com.ibm.csm.common.hw.base.svc;

import com.ibm.csm.common.hw.base.Relationship;

/**
 * A copy relationship between two SVC volumes that is not in a consistency group.
 */
public class SVCGenericRelationship extends Relationship<SVCVolumeIdentification, SVCVolumeIdentification>
{
	private static final long serialVersionUID = 1L;

	public SVCGenericRelationship(SVCVolumeIdentification source, SVCVolumeIdentification target, String pairState)
	{
		super(source, target, pairState);
	}
}
