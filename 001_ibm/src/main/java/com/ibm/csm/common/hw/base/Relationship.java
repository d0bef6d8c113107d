/*
 * Models a copy pair as the hardware reports it, with generic source and target volume types that
 * subclasses fix to one volume family. Source and target are set once; everything else is filled
 * in by setters after construction. Until then the state codes, copy type and sync counts stay at
 * -1, and the reason code stays at 0. Copy modes form a sorted set, which toString prints in
 * ascending order.
 */
package com.ibm.csm.common.hw.base;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

/**
 * A copy relationship between a source and a target volume as the hardware reports it: its
 * pair state, the states of both ends, the copy type and modes and the out-of-sync counts.
 */
public abstract class Relationship<S extends VolumeIdentification, T extends VolumeIdentification> implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final S source;
	private final T target;
	private String pairState;
	private int sourceState = -1;
	private int targetState = -1;
	private int stateChangeReasonCode = 0;
	private int copyType = -1;
	/**
	 * The TreeSet keeps modes sorted and unique; getAllCopyModes hands out this live set, so a
	 * caller that changes it changes the relationship.
	 */
	private final Set<Integer> copyModes = new TreeSet<Integer>();
	/**
	 * Stays -1 until set, so an unknown count can be told apart from a count of zero.
	 */
	private long numberOutOfSync = -1;
	private long totalSyncCount = -1;
	private boolean pollerGeneratedStateChange = false;

	protected Relationship(S source, T target, String pairState)
	{
		this.source = source;
		this.target = target;
		this.pairState = pairState;
	}

	public S getSource()
	{
		return source;
	}

	public T getTarget()
	{
		return target;
	}

	public String getPairState()
	{
		return pairState;
	}

	public void setPairState(String pairState)
	{
		this.pairState = pairState;
	}

	/**
	 * @return true if the pair state equals the given state, ignoring case
	 */
	public boolean isPairState(String state)
	{
		// Never matches while the pair state is null, and never matches a null argument, because
		// equalsIgnoreCase returns false for null.
		return pairState != null && pairState.equalsIgnoreCase(state);
	}

	public int getSourceState()
	{
		return sourceState;
	}

	public void setSourceState(int sourceState)
	{
		this.sourceState = sourceState;
	}

	public int getTargetState()
	{
		return targetState;
	}

	public void setTargetState(int targetState)
	{
		this.targetState = targetState;
	}

	public int getStateChangeReasonCode()
	{
		return stateChangeReasonCode;
	}

	public void setStateChangeReasonCode(int stateChangeReasonCode)
	{
		this.stateChangeReasonCode = stateChangeReasonCode;
	}

	public int getCopyType()
	{
		return copyType;
	}

	public void setCopyType(int copyType)
	{
		this.copyType = copyType;
	}

	public void addCopyMode(int mode)
	{
		copyModes.add(mode);
	}

	public boolean hasCopyMode(int mode)
	{
		return copyModes.contains(mode);
	}

	public Set<Integer> getAllCopyModes()
	{
		return copyModes;
	}

	public long getNumberOutOfSync()
	{
		return numberOutOfSync;
	}

	public void setNumberOutOfSync(long numberOutOfSync)
	{
		this.numberOutOfSync = numberOutOfSync;
	}

	public long getTotalSyncCount()
	{
		return totalSyncCount;
	}

	public void setTotalSyncCount(long totalSyncCount)
	{
		this.totalSyncCount = totalSyncCount;
	}

	/**
	 * @return true if the state change came from a poller and not from a hardware event
	 */
	public boolean wasStateChangeGeneratedByPoller()
	{
		return pollerGeneratedStateChange;
	}

	public void setPollerGeneratedStateChange(boolean pollerGeneratedStateChange)
	{
		this.pollerGeneratedStateChange = pollerGeneratedStateChange;
	}

	@Override
	public String toString()
	{
		// totalSyncCount and the poller flag are not included in the text form.
		return new StringBuffer(getClass().getSimpleName()).append("[").append(source).append(" -> ").append(target)
				.append(", state=").append(pairState).append(", sourceState=").append(sourceState)
				.append(", targetState=").append(targetState).append(", reason=").append(stateChangeReasonCode)
				.append(", copyType=").append(copyType).append(", modes=").append(copyModes)
				.append(", outOfSync=").append(numberOutOfSync).append("]").toString();
	}
}
