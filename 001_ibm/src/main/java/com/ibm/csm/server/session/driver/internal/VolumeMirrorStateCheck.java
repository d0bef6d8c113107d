/*
 * Checks the mirror state of a single XIV pair. The primary mirror comes from the given
 * relationship, and the secondary status is fetched from the driver for that pair. Both getters
 * require a relationship and throw ControlException without one, even though the secondary lookup
 * does not read it. Freezing does nothing for a single volume.
 */
package com.ibm.csm.server.session.driver.internal;

import com.ibm.csm.common.hw.base.xiv.XIVContinuousRelationship;
import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.XIVRemoteCopyDriver;

import java.util.Collections;

public class VolumeMirrorStateCheck extends MirrorStateCheck 
{
	final private XIVContinuousRelationship relationship;
	final private PairExtended pEx;
	
	public VolumeMirrorStateCheck(XIVRemoteCopyDriver driver, XIVContinuousRelationship rel, PairExtended pair) 
	{
		// The parent receives a one-element set holding just this pair.
		super(driver,Collections.singleton(pair));
		this.relationship = rel;
		this.pEx = pair;
	}
	
	@Override
	public XIVMirror getMirror() throws ControlException 
	{
		if (relationship == null)
			throw new ControlException("IWNR2110E", new String[]{});
		
		return relationship.getMirror();
	}

	@Override
	public XIVMirror getSecondaryMirror() throws ControlException 
	{
		if (relationship == null)
			throw new ControlException("IWNR2110E", new String[]{});
		
		return getDriver().getSecondaryMirrorStatus(pEx);
	}

	@Override
	public void doFreeze() 
	{
		// No-op
	}
}
