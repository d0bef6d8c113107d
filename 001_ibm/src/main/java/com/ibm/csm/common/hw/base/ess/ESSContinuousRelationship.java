/*
 * Fixes both ends of a Relationship to ESSVolumeIdentification and adds nothing else; all pair
 * state, counts and modes come from the base class.
 */
package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.hw.base.Relationship;

/**
 * A PPRC (Metro Mirror or Global Copy) relationship between two ESS family volumes.
 */
public class ESSContinuousRelationship extends Relationship<ESSVolumeIdentification, ESSVolumeIdentification>
{
	private static final long serialVersionUID = 1L;

	public ESSContinuousRelationship(ESSVolumeIdentification source, ESSVolumeIdentification target, String pairState)
	{
		super(source, target, pairState);
	}
}
