/*
 * Point-in-time Relationship whose ends are both ESSVolumeIdentification. It adds only the
 * oosTracksInvalid flag, which stays false until setOOSTracksInvalid is called and marks the
 * inherited out-of-sync count as unusable.
 */
package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.hw.base.Relationship;

/**
 * A point-in-time (FlashCopy) relationship between two ESS family volumes.
 */
public class ESSPITRelationship extends Relationship<ESSVolumeIdentification, ESSVolumeIdentification>
{
	private static final long serialVersionUID = 1L;

	private boolean oosTracksInvalid = false;

	public ESSPITRelationship(ESSVolumeIdentification source, ESSVolumeIdentification target, String pairState)
	{
		super(source, target, pairState);
	}

	/**
	 * @return true if the hardware reported no valid count of tracks still to copy
	 */
	public boolean isOOSTracksInvalid()
	{
		return oosTracksInvalid;
	}

	public void setOOSTracksInvalid(boolean oosTracksInvalid)
	{
		this.oosTracksInvalid = oosTracksInvalid;
	}
}
