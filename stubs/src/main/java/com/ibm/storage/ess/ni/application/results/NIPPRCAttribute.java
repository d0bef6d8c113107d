/*
 * Stand-in for the HMC client library (outside code): the attributes of a remote copy (PPRC)
 * relationship as the HMC reports them.
 */
package com.ibm.storage.ess.ni.application.results;

public class NIPPRCAttribute extends NIAttribute {

	/**
	 * The pair state: 0 no pair, 1 full duplex, 2 copy pending, 4 suspended, and 8, 16, 32 the same
	 * three seen from the secondary.
	 */
	public static final class State {
		private final int stateValue;

		public State(int stateValue) {
			this.stateValue = stateValue;
		}

		public int getStateValue() {
			return stateValue;
		}

		public String toString() {
			return Integer.toString(stateValue);
		}
	}

	private final State state;
	private final boolean synchronous;
	private final boolean extendedDistance;
	private final int firstPassState;
	private final long outOfSyncTracks;
	private final int suspendReason;

	public NIPPRCAttribute(boolean valid, int stateValue, boolean synchronous, boolean extendedDistance,
			int firstPassState, long outOfSyncTracks, int suspendReason) {
		super(valid);
		this.state = new State(stateValue);
		this.synchronous = synchronous;
		this.extendedDistance = extendedDistance;
		this.firstPassState = firstPassState;
		this.outOfSyncTracks = outOfSyncTracks;
		this.suspendReason = suspendReason;
	}

	public State getState() {
		return state;
	}

	public boolean isSynchronous() {
		return synchronous;
	}

	public boolean isExtendedDistance() {
		return extendedDistance;
	}

	/** 1 once the first pass of an extended distance copy is done, 0 while it runs. */
	public int getFirstPassState() {
		return firstPassState;
	}

	public long getOutofSyncTracks() {
		return outOfSyncTracks;
	}

	public int getSuspendReason() {
		return suspendReason;
	}

	public String toString() {
		return "PPRC: state = " + state + ", synchronous = " + synchronous + ", extendedDistance = "
				+ extendedDistance + ", outOfSyncTracks = " + outOfSyncTracks + ", suspendReason = " + suspendReason;
	}
}
