package com.ibm.ess.api.events;

import com.ibm.ess.api.config.ext.VolumeInfo;
import com.ibm.ess.api.tools.ByteFunctions;
import com.ibm.ess.api.tools.RelationshipStateConstants;

/**
 * Event which defines attributes of a PPRC.
 *
 */
public final class PPRCEvent extends Event implements RelationshipStateConstants
{

	/**
	 * A boolean value is false.
	 */
	public static final int BOOLEAN_FALSE = 0;

	/**
	 * A boolean value is true.
	 */
	public static final int BOOLEAN_TRUE = 1;

	/**
	 * A boolean value is invalid.
	 */
	public static final int BOOLEAN_INVALID = -1;

	/**
	 * A boolean value is unknown.
	 */
	public static final int BOOLEAN_UNKNOWN = 2;

	private final VolumeInfo sourceVolume;
	private final VolumeInfo targetVolume;
	private final int firstPassState;
	private final long outOfSyncTracks;
	/**
	 * Holds one of the BOOLEAN_ constants rather than a Java boolean, so unknown (2) and invalid
	 * (-1) stay distinct from false (0). The value is stored as passed, with no check.
	 */
	private final int isSourceCascadingEnabled;
	private final int isTargetCascadingEnabled;
	private final int pprcState;
	private final int suspendReasonCode;
	/**
	 * The flag getters read bits 0 to 6 of byte 0 and all eight bits of byte 1, so at least two
	 * bytes are needed. A null or shorter array makes them throw.
	 */
	private final byte[] pprcFlags;

	public PPRCEvent(int eventSubtype,
		VolumeInfo sourceVolume,
		VolumeInfo targetVolume,
		int firstPassState,
		long outOfSyncTracks,
		int isSourceCascadingEnabled,
		int isTargetCascadingEnabled,
		int pprcState,
		int suspendReasonCode,
		byte[] pprcFlags)
	{
		// Type 61 marks PPRC events. The flag bytes serve as the event data, and the same
		// reference is also kept below.
		super(61, eventSubtype, pprcFlags);
		this.sourceVolume = sourceVolume;
		this.targetVolume = targetVolume;
		this.firstPassState = firstPassState;
		this.outOfSyncTracks = outOfSyncTracks;
		this.isSourceCascadingEnabled = isSourceCascadingEnabled;
		this.isTargetCascadingEnabled = isTargetCascadingEnabled;
		this.pprcState = pprcState;
		this.suspendReasonCode = suspendReasonCode;
		this.pprcFlags = pprcFlags;
	}

	@Override
	public String getEventName()
	{
		return "PPRCEvent";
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
	 * @return Returns the firstPassState.
	 */
	public int getFirstPassState()
	{
		return firstPassState;
	}

	/**
	 * @return Returns True/False/Unknown.
	 */
	public int isSourceCascadingEnabled()
	{
		// Compare against the BOOLEAN_ constants, since 2 or -1 must not be read as false.
		return isSourceCascadingEnabled;
	}

	/**
	 * @return Returns True/False/Unknown.
	 */
	public int isTargetCascadingEnabled()
	{
		return isTargetCascadingEnabled;
	}

	/**
	 * @return Returns the outOfSyncTracks.
	 */
	public long getOutOfSyncTracks()
	{
		return outOfSyncTracks;
	}

	/**
	 * @return Returns the pprcState.
	 */
	public int getPprcState()
	{
		return pprcState;
	}

	/**
	 * @return Returns the suspendReasonCode.
	 */
	public int getSuspendReasonCode()
	{
		return suspendReasonCode;
	}

	/**
	 * @return Returns true is PPRC pair is extended distance else returns false
	 */
	public boolean isExtendedDistance()
	{
		return ByteFunctions.checkBitValue(this.pprcFlags[0], 3);
	}

	/**
	 * @return Returns true is PPRC pair is synchronous else returns false
	 */
	public boolean isSynchronous()
	{
		return ByteFunctions.checkBitValue(this.pprcFlags[1], 7);
	}

	/**
	 * @return Returns true is secondary read allowed as per config else returns false
	 */
	public boolean isSecondaryReadEnabled()
	{
		return ByteFunctions.checkBitValue(this.pprcFlags[1], 3);
	}

	/**
	 * @return Returns true is eligible for auto unsuspend else returns false
	 */
	public boolean isEligibleForAutoUnsuspend()
	{
		return ByteFunctions.checkBitValue(this.pprcFlags[0], 2);
	}

	/**
	 * @return Returns true if out of sync bitmap is trusted primed
	 * for resynchronization.
	 */
	public boolean isTrustedPrimedForResync()
	{
		return ByteFunctions.checkBitValue(this.pprcFlags[0], 5);
	}

	/**
	 * @return Returns true if primary device is addressed else returns false
	 */
	public boolean isPrimaryVolAddressed()
	{
		return ByteFunctions.checkBitValue(this.pprcFlags[1], 1);
	}

	/**
	 * @return Returns true if PPRC path established else returns false
	 */
	public boolean isPPRCPathActive()
	{
		return ByteFunctions.checkBitValue(this.pprcFlags[1], 0);
	}

	/**
	 * @return Returns true if secondary is currently issues a
	 * retransmission request.
	 */
	public boolean isSecRequestRetransmission()
	{
		return ByteFunctions.checkBitValue(this.pprcFlags[1], 4);
	}

	/**
	 * @return Returns true if pair is in critical write state else returns false
	 */
	public boolean isCriticalWriteState()
	{
		return ByteFunctions.checkBitValue(this.pprcFlags[0], 1);
	}

	/**
	 * @return Returns true if VPD information is set in VPD else returns false
	 */
	public boolean isVPDSet()
	{
		return ByteFunctions.checkBitValue(this.pprcFlags[0], 6);
	}

	/**
	 * @return Returns true if PPRC pair is part of a consistency group
	 * else returns false
	 */
	public boolean isPPRCConsistencyGroup()
	{
		return ByteFunctions.checkBitValue(this.pprcFlags[0], 4);
	}

	/**
	 * @return Returns true is the PPRC pair is part of a CKD pair else returns false
	 */
	public boolean isCKD()
	{
		return ByteFunctions.checkBitValue(this.pprcFlags[0], 0);
	}

	/**
	 * @return Returns true if state of pair is synchronization else returns false
	 */
	public boolean isSynchronization()
	{
		// Reads bit 6 of byte 1, next to the bit 7 read by isSynchronous. The two are separate
		// flags.
		return ByteFunctions.checkBitValue(this.pprcFlags[1], 6);
	}

	/**
	 * @return Returns true if target is (or should be) in simplex state
	 */
	public boolean isSecondaryAllowed()
	{
		return ByteFunctions.checkBitValue(this.pprcFlags[1], 2);
	}

	/**
	 * @return Returns true if pair is part of consistency group and it
	 * needs to be suspended.
	 */
	public boolean isSuspendConsistencyGroup()
	{
		return ByteFunctions.checkBitValue(this.pprcFlags[1], 5);
	}

	/* (non-Javadoc)
	 * @see com.ibm.ess.api.events.Event#specificToString()
	 */
	@Override
	protected String specificToString()
	{
		// Both volumes must be non-null. The cascading values print as raw ints, so unknown shows
		// as "isSCE=2".
		return new StringBuffer("SRC=").append(sourceVolume.toString()).append(":")
			.append("TGT=").append(targetVolume.toString()).append(":")
			.append("FPS=").append(firstPassState).append(":")
			.append("OOS=").append(outOfSyncTracks).append(":")
			.append("isSCE=").append(isSourceCascadingEnabled).append(":")
			.append("isTCE=").append(isTargetCascadingEnabled).append(":")
			.append("state=").append(pprcState).append(":")
			.append("susRC=").append(suspendReasonCode)
			.toString();
	}
}
