/*
 * Stand-in for the HMC client library (outside code): the attributes of a FlashCopy relationship
 * as the HMC reports them.
 */
package com.ibm.storage.ess.ni.application.results;

public class NIFlashCopyAttribute extends NIAttribute {

	private final long sequenceNumber;
	private final long outOfSyncTracks;
	private final boolean backgroundCopyActive;
	private final boolean persistent;
	private final boolean changeRecordingEnabled;
	private final boolean revertible;
	private final boolean srcWriteInhibited;
	private final boolean targetWriteInhibited;
	private final boolean targetSpaceEfficient;
	private final boolean failTargetIfOutOfSpace;
	private final boolean targetFailed;

	public NIFlashCopyAttribute(boolean valid, long sequenceNumber, long outOfSyncTracks, boolean backgroundCopyActive,
			boolean persistent, boolean changeRecordingEnabled, boolean revertible, boolean srcWriteInhibited,
			boolean targetWriteInhibited, boolean targetSpaceEfficient, boolean failTargetIfOutOfSpace,
			boolean targetFailed) {
		super(valid);
		this.sequenceNumber = sequenceNumber;
		this.outOfSyncTracks = outOfSyncTracks;
		this.backgroundCopyActive = backgroundCopyActive;
		this.persistent = persistent;
		this.changeRecordingEnabled = changeRecordingEnabled;
		this.revertible = revertible;
		this.srcWriteInhibited = srcWriteInhibited;
		this.targetWriteInhibited = targetWriteInhibited;
		this.targetSpaceEfficient = targetSpaceEfficient;
		this.failTargetIfOutOfSpace = failTargetIfOutOfSpace;
		this.targetFailed = targetFailed;
	}

	public long getFLCSequenceNumber() {
		return sequenceNumber;
	}

	/** The stand-in always counts the tracks left to copy. */
	public boolean isNumTracksRemainNotAvailable() {
		return false;
	}

	public long getNumOutOfSyncTracks() {
		return outOfSyncTracks;
	}

	public boolean isBackGroundCopyActive() {
		return backgroundCopyActive;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public boolean isChangeRecordingEnabled() {
		return changeRecordingEnabled;
	}

	public boolean isRevertible() {
		return revertible;
	}

	public boolean isSrcWriteInhibited() {
		return srcWriteInhibited;
	}

	public boolean isTargetWriteInhibited() {
		return targetWriteInhibited;
	}

	public boolean isTheTargetSpaceEffecient() {
		return targetSpaceEfficient;
	}

	public boolean isFailTargetIfOutOfSpaceEnabled() {
		return failTargetIfOutOfSpace;
	}

	public boolean isTargetInFailedState() {
		return targetFailed;
	}

	public String toString() {
		return "FlashCopy: sequence = " + sequenceNumber + ", outOfSyncTracks = " + outOfSyncTracks
				+ ", backgroundCopy = " + backgroundCopyActive + ", persistent = " + persistent
				+ ", changeRecording = " + changeRecordingEnabled + ", revertible = " + revertible;
	}
}
