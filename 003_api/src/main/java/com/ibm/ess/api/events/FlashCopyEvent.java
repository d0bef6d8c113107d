package com.ibm.ess.api.events;

import com.ibm.ess.api.config.ext.VolumeInfo;
import com.ibm.ess.api.tools.ByteFunctions;

/**
 * Event which defines attribute of a flash copy.
 *
 */
public final class FlashCopyEvent extends Event
{
	private final VolumeInfo sourceVolume;
	private final VolumeInfo targetVolume;
	private final long fcSequenceNumber;
	private final long numOutOfSyncTracks;
	/**
	 * The getters read bits 0 to 5 of byte 0 and bits 0 to 3 of byte 1, so the array must hold at
	 * least two bytes. A null or shorter array makes those getters throw.
	 */
	private final byte[] fcFlags;

	public FlashCopyEvent(int eventSubtype,
		VolumeInfo sourceVolume,
		VolumeInfo targetVolume,
		long fcSequenceNumber,
		long numOutOfSyncTracks,
		byte[] fcFlags)
	{
		// Type 60 marks every flash copy event. The flag bytes also serve as the event data.
		super(60, eventSubtype, fcFlags);
		this.sourceVolume = sourceVolume;
		this.targetVolume = targetVolume;
		this.fcSequenceNumber = fcSequenceNumber;
		this.numOutOfSyncTracks = numOutOfSyncTracks;
		// The same array reference is kept here, so later changes by the caller show up in the
		// flag getters.
		this.fcFlags = fcFlags;
	}

	@Override
	public String getEventName()
	{
		return "FlashCopyEvent";
	}

	/**
	 * @return Returns the sourceVolume.
	 */
	public VolumeInfo getSourceVolume()
	{
		return sourceVolume;
	}

	/**
	 * @return Returns the targetVolume.
	 */
	public VolumeInfo getTargetVolume()
	{
		return targetVolume;
	}

	/**
	 * @return Returns the fcSequenceNumber.
	 */
	public long getFcSequenceNumber()
	{
		return fcSequenceNumber;
	}

	/**
	 * @return Returns the numOutOfSyncTracks.
	 */
	public long getNumOutOfSyncTracks()
	{
		return numOutOfSyncTracks;
	}

	/**
	 * @return Returns true if flash copy relation is persistent.
	 */
	public boolean isPersistent()
	{
		return ByteFunctions.checkBitValue(this.fcFlags[0], 4);
	}

	/**
	 * @return Returns true if change recording enabled on source.
	 */
	public boolean isChangeRecordingEnabled()
	{
		return ByteFunctions.checkBitValue(this.fcFlags[0], 1);
	}

	/**
	 * @return Returns true relation was established with background copy.
	 */
	public boolean wasEstablishedWithBackGroundCopy()
	{
		return ByteFunctions.checkBitValue(this.fcFlags[0], 3);
	}

	/**
	 * @return Returns true if background copy active on source.
	 */
	public boolean isBackGroundCopyActive()
	{
		return ByteFunctions.checkBitValue(this.fcFlags[0], 0);
	}

	/**
	 * @return Returns true if writes inhibited on target.
	 */
	public boolean isTargetWriteInhibited()
	{
		return ByteFunctions.checkBitValue(this.fcFlags[1], 3);
	}

	/**
	 * @return Returns true if relation is revertible.
	 */
	public boolean isRevertible()
	{
		return ByteFunctions.checkBitValue(this.fcFlags[0], 5);
	}

	/**
	 * @return Returns true if source has writes inhibited.
	 */
	public boolean isSrcWriteInhibited()
	{
		return ByteFunctions.checkBitValue(this.fcFlags[1], 1);
	}

	/**
	 * @return Returns true if source related.
	 */
	public boolean isSource()
	{
		return ByteFunctions.checkBitValue(this.fcFlags[1], 0);
	}

	/**
	 * @return Returns true if target related.
	 */
	public boolean isTarget()
	{
		return ByteFunctions.checkBitValue(this.fcFlags[1], 2);
	}

	/**
	 * @return Returns true if flash copy relation has full copy active.
	 */
	public boolean isFullVolumeRelation()
	{
		return ByteFunctions.checkBitValue(this.fcFlags[0], 2);
	}

	@Override
	protected String specificToString()
	{
		// Both volumes must be non-null, because toString is called on each.
		return new StringBuffer("SRC=").append(sourceVolume.toString()).append(":")
			.append("TGT=").append(targetVolume.toString()).append(":")
			.append("OOS=").append(numOutOfSyncTracks).append(":")
			.append("FCSN=").append(fcSequenceNumber)
			.toString();
	}
}
