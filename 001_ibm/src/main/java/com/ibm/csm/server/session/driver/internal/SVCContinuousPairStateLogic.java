/*
 * Translates one hardware relationship event for an SVC continuous-copy pair into the pair's new
 * state and flags, all computed once in the constructor and then read through getters. The
 * hardware state is mapped to a database state, compared with the pair's stored state, and checked
 * against the consistency-group membership recorded for the pair. From this the constructor
 * decides whether the event is a duplicate, expected, a deletion or a group removal, and whether
 * it is an error with a result message. A duplicate event returns early, so the later flags keep
 * their defaults.
 */
package com.ibm.csm.server.session.driver.internal;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.svc.SVCContinuousRelationship;
import com.ibm.csm.common.hw.base.svc.SVCGenericRelationship;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.RMLog;

public class SVCContinuousPairStateLogic 
{

	/**
	 * When true, the constructor stopped early: expected, isNew, deletion and shadowing keep their
	 * default false values.
	 */
	private boolean duplicateEvent = false;
	private boolean isConsistent = false;
	private boolean isShadowing;
	private String eventHWPairState;
	private String csmDBPairState;
	private String pendingState = "";
	private CmdResult lastResultMsg = null;
	private boolean isNew = false;
	private boolean expected;
	private boolean isDeletionEvent = false;
	private boolean isCGRemovalEvent = false;
	private boolean isError = false;
	private boolean isInHWConsistencyGroup = false;
	private boolean addToHWCG = false;

	@SuppressWarnings("rawtypes")
	public SVCContinuousPairStateLogic(String sessionName , PairLocal pair, Relationship rel)
	{
		RMLog.log.entry(this, "SVCContinuousPairStateLogic()", 
				"new pair state:" + rel.getPairState() + " old pair state:" + pair.getState());

		this.eventHWPairState = rel.getPairState();
		// The mapping depends on the pair's current state. A hardware "Defined" maps to "Target
		// Available" only when the pair is already in that state.
		this.csmDBPairState = stateMapping(eventHWPairState, pair);
		String cgname = null;
		this.isInHWConsistencyGroup = pair.getIsInHWConsistencyGroup();

		if (rel instanceof SVCContinuousRelationship) {
			cgname = ((SVCContinuousRelationship) rel).getConsistencyGroup();
		} else if (rel instanceof SVCGenericRelationship) {
			// Not in a consistency group
			cgname = null;
		}

		// If the CSM DB previously thought this pair was in a CG, then should still be in a
		// CG, unless something outside of CSM removed it from a CG. If this is the case,
		// handle it here
		if (this.isInHWConsistencyGroup && cgname == null)
		{
			this.isCGRemovalEvent = true;
			this.lastResultMsg = 
				new CmdResult("IWNR2072E", new String[]{sessionName, pair.getCopysetID(), 
							pair.getSourceID(), pair.getTargetID()});
			this.isError = true;
			this.csmDBPairState = "Preparing";
			this.isInHWConsistencyGroup = false;
		}
		
		RMLog.log.trace(this, "SVCContinuousPairStateLogic()", 
				"eventHWPairState = " + eventHWPairState + ", csmDBPairState = " + csmDBPairState + ", pair.getState() = " +  pair.getState() + ", isInHWConsistencyGroup() = " + isInHWConsistencyGroup());
		// An event whose mapped state matches the stored one changes nothing, unless it is a group
		// removal. For example, a stored Prepared pair with a DUPLEX event maps to Prepared and
		// counts as a duplicate.
		if (pair.getState().equals(this.csmDBPairState) && this.isCGRemovalEvent != true)
		{
			this.duplicateEvent = true;
			return;
		}

		// A group removal is never expected, whatever calcIsExpected would say.
		this.expected = (!isCGRemovalEvent && calcIsExpected(pair, rel));

		// The pair leaves any non-Defined state for Defined, meaning the relationship no longer
		// exists on the hardware.
		if (!pair.getState().equals("Defined") && this.csmDBPairState.equals("Defined"))
			this.isDeletionEvent = true;

		if (!this.expected  && this.isDeletionEvent)
		{
			this.lastResultMsg = 
				new CmdResult("IWNR2072E", new String[]{sessionName, pair.getCopysetID(), pair.getSourceID(), pair.getTargetID()});
			this.isError = true;
		}

		this.isNew = pair.getIsNew();
		
		// Only the exact hardware states are matched here. BROKEN maps to Suspended but matches no
		// branch, so its shadowing and consistency stay at their defaults.
		if (this.eventHWPairState.equals("SUSPENDED"))
		{
			this.isShadowing   = false;
			this.isConsistent  = pair.getIsConsistent();

			// A suspension is an error unless the stored state was already Suspended.
			if (!this.expected)
			{
				this.lastResultMsg = 
					new CmdResult("IWNR2062E", new String[]{});
				this.isError = true;
			}
		}
		else if (this.eventHWPairState.equals("DUPLEX"))
		{
			this.isShadowing   = true;
			// A duplexing pair outside a hardware group is not counted as consistent and is
			// flagged so the caller adds it to one.
			if (this.isInHWConsistencyGroup == false)
			{
				this.isConsistent = false;				
				this.addToHWCG = true;
			}
			else {
				this.isConsistent  = true;
			}
		}
		else if (this.eventHWPairState.equals("SYNCHRONIZING"))
		{
			this.isShadowing   = true;
			this.isConsistent  = false;
		}
		else if (this.eventHWPairState.equals("Defined"))
		{
			this.isShadowing   = false;
			this.isConsistent  = false;				
   		}
		else if ("Target Available".equals(this.csmDBPairState)) {
			this.isShadowing   = false;
			if (!this.expected) {
				this.lastResultMsg = 
					new CmdResult("IWNR2746E", new String[]{});
				this.isError = true;
			}
		}
	} 

	/**
	 * An event is expected when its mapped state is a planned next step from the stored state.
	 * Preparing may go to Preparing or Prepared, Suspended and Prepared may stay as they are, and
	 * Target Available may go to Defined or stay. Everything else is unexpected.
	 */
	private boolean calcIsExpected(PairLocal pair, Relationship rel)
	{
		String hwStateMapped = stateMapping(rel.getPairState(), pair);
		if (pair.getState().equals("Preparing") && (hwStateMapped.equals("Preparing") || hwStateMapped.equals("Prepared")))
		{
			return true;
		}

		if (pair.getState().equals("Suspended") && hwStateMapped.equals("Suspended"))
		{
			return true;
		}

		if (pair.getState().equals("Prepared") && hwStateMapped.equals("Prepared"))
		{
			return true;
		}			

		if (pair.getState().equals("Target Available") && 
				(hwStateMapped.equals("Defined") || hwStateMapped.equals("Target Available"))) {
			return true;
		}

		return false;
	}

	/**
	 * Both DUPLEX and SYNCHRONIZING count as copying, ending in Prepared and Preparing
	 * respectively. Any unlisted hardware state maps to null.
	 */
	private String stateMapping(String hwState, PairLocal pair) {
		if (hwState.equals("Defined"))
		{
			return "Target Available".equals(pair.getState()) ? 
					"Target Available" : "Defined";
		}
		else if (hwState.equals("DUPLEX"))
		{
			return "Prepared";
		}
		else if (hwState.equals("SUSPENDED") || hwState.equals("BROKEN"))
		{
			return "Suspended";
		}
		else if (hwState.equals("SYNCHRONIZING"))
		{
			return "Preparing";
		}
		else if ("IDLE".equals(hwState) || "FRACTURED_IDLE".equals(hwState)) {
			return "Target Available";
		} else
			return null;
	}

	public boolean isDuplicateEvent()
	{
		return duplicateEvent;
	}

	public boolean isConsistent()
	{
		return isConsistent;
	}

	public boolean isShadowing()
	{
		return isShadowing;
	}

	public String getPairState()
	{
		return csmDBPairState;
	}

	public String getPendingState()
	{
		return pendingState;
	}


	public boolean isEventExpected()
	{
		return expected;
	}
	
	public CmdResult getLastResultMessage()
	{
		return lastResultMsg;
	}
	
	public boolean isNew()
	{
		return this.isNew;
	}

	public boolean isDeletionEvent()
	{
		return this.isDeletionEvent;
	}
	
	public boolean isCGRemovalEvent()
	{
		return this.isCGRemovalEvent;
	}

	public boolean isError()
	{
		return this.isError;
	}

	public boolean isInHWConsistencyGroup()
	{
		return this.isInHWConsistencyGroup;
	}

	public boolean addToHWCG()
	{
		return this.addToHWCG;
	}
}
