/*
 * Carries pair state changes as one bulk event with a typed array beside the base copy.
 */
package com.ibm.csm.common.hw.events;

/**
 * Pair state changes posted together.
 */
public class PairStateChangeBulkEvent extends BaseBulkEvent
{
	private static final long serialVersionUID = 1L;

	private final PairStateChangeEvent[] pairEvents;

	public PairStateChangeBulkEvent(PairStateChangeEvent[] pairEvents)
	{
		super(pairEvents);
		// Null gives an empty array, matching the base class.
		this.pairEvents = (pairEvents == null) ? new PairStateChangeEvent[0] : pairEvents;
	}

	public PairStateChangeEvent[] getPairEvents()
	{
		return pairEvents;
	}
}
