/*
 * Supplies the Hyperswap actions that follow removing copy sets from an Open Swap session. Before
 * hardware removal it asks for nothing; afterwards it picks at most one action for the sequence,
 * based on pair records in the Repository, the state of the session's StateMgr and whether the
 * sequence engine holds a current configuration. Reported results are always an empty list.
 */
package com.ibm.csm.server.openswap;

import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.session.RemoveCopySetActions;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Collection;

public class OpenSwapRemoveCopySetActions implements RemoveCopySetActions {

	
	private final String sessionName;
	private final String sequenceName;
	private final OpenSwapSequenceEngine engine;
	
	public OpenSwapRemoveCopySetActions(String sessionName, String sequenceName, OpenSwapSequenceEngine engine) {
		this.sessionName = sessionName;
		this.sequenceName = sequenceName;
		this.engine = engine;
	}
	
	
	@Override
	public Collection<HyperswapAction> getPreHardwareRemovalActions() {
		return new ArrayList<HyperswapAction>();
	}

	protected boolean allPairsInSequenceArePrepared() {
		return Repository.pair.areAllPairsInSequenceInState(sessionName, sequenceName, "Prepared");
	}
	
	/**
	 * True only when the StateMgr says the sequence's config was loaded and the repository still
	 * finds pairs for the sequence with the in-CG flag set.
	 */
	protected boolean isHyperswapConfigLoaded() {
		StateMgr sm = StateMgr.getStateMgr(sessionName);
		return (sm.hasHyperswapConfigBeenLoaded(sequenceName)&&hasLoadedPairs());
	}
	
	protected boolean isSessionDefined() {
		StateMgr sm = StateMgr.getStateMgr(sessionName);
		return "Defined".equals(sm.getState());
	}
	
	protected boolean hasLoadedPairs() {
		return (!Repository.pair.findPairsBySequenceByInCG(sessionName, sequenceName, true).isEmpty());
	}
	
	private boolean hasAConfiguration() {
		return (engine.getCurrentConfiguration() == null ? false : true);
	}
	
	
	@Override
	public Collection<HyperswapAction> getPostHardwareRemovalActions() {
		Collection<HyperswapAction> actions = new ArrayList<HyperswapAction>();
		// Loaded pairs take priority and give RELOAD alone; only when there are no such pairs is
		// CRITICAL_PURGE considered.
		if(hasLoadedPairs()) 
			actions.add(new HyperswapAction("RELOAD", sequenceName, true));
		// a defined session without a configuration needs no purge
		else if(!isSessionDefined() || hasAConfiguration())
			actions.add(new HyperswapAction("CRITICAL_PURGE", sequenceName, true));
		
		return actions;
	}

	@Override
	public Collection<CmdResult> getReportedResults() {
		return new ArrayList<CmdResult>();
	}

}
