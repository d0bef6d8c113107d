package com.ibm.csm.server.session;

import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

/**
 * Runs each swap command for one session sequence through the z/OS HyperSwap manager. The sequence
 * name is passed on every call so that only that sequence is affected.
 */
public class HyperswapSequenceEngine implements SwapEngine {

	protected String sessionName = null;
	protected String sequenceName = null;
	protected ZOSHyperswapManager zoshm = null;

	public HyperswapSequenceEngine(String sessionName, String sequenceName) {
		
		this.sessionName = sessionName;
		this.sequenceName = sequenceName;
		// The manager is read once here. The removal checks below call CSM.getZoshm() again each
		// time.
		this.zoshm = CSM.getZoshm();
	}
	
	@Override
	public void initialize() {}

	@Override
	public void shutdown() {}

	@Override
	public void asyncLoadOnStart() {
		zoshm.asyncLoadOnStart(sessionName, sequenceName);
	}
	
	/**
	 * The force flag is ignored, and the manager is always called with false.
	 */
	@Override
	public CmdResult loadOnStart(boolean force) {
		return zoshm.loadOnStart(sessionName, false, sequenceName);
	}

	/**
	 * Goes through loadOnStart, so force is ignored here as well.
	 */
	@Override
	public CmdResult reload(boolean force) {
		/* for hyperswap, both imply the same */
		return loadOnStart(force);
	}

	@Override
	public CmdResult loadTest() {
		return zoshm.loadTest(sessionName, sequenceName);
	}

	@Override
	public CmdResult purge() {
		return zoshm.purgeConfiguration(sessionName, sequenceName, false);
	}
	
	 @Override
	 public CmdResult suspend(Date cmdTime) {
		 return zoshm.callIOSSuspend(sessionName, false, cmdTime, sequenceName);
	 }
	 
	@Override
	public CmdResult swap() {
		return zoshm.hyperswapCommand(sessionName, false, sequenceName);
	}

	@Override
	public CmdResult criticalPurge(boolean force) {
		/* for hyperswap implement the same */
		return purge();
	}

	public CmdResult unmanageSwap() {
		/*
		 * No such thing for this hyperswap engine
		 */
		Log.entry(this, "unmanageSwap", "Swap-related command is not applicable for " + sessionName + ":" + sequenceName);
		return null;
	}

	
	
	/*
	 * Engine-specific logic to hook into removing a copy set (un-assign hardware)
	 */
	@Override
	public RemoveCopySetActions getRemoveCopySetActions() {
		// Each call returns a new instance, and reported results are kept on that instance. Read
		// the pre/post actions and getReportedResults from the same object.
		return new HyperswapRemoveCopySetActions();
	}
	
	/*
	 * HyperswapRemoveCopySetActions includes logic to return the list of additional
	 * actions that need to take place before/after hardware is un-assigned/removed
	 */

	private class HyperswapRemoveCopySetActions implements RemoveCopySetActions {

		/*
		 * Report any results from checking actions done (if there are any)
		 */
		private Collection<CmdResult> results;
		

		public HyperswapRemoveCopySetActions() {
			results = new ArrayList<CmdResult>();
		}
		
		/**
		 * Check if we need to purge hyperswap prior to removing copy set
		 */
		protected boolean isPurgeNeeded() {
			if (!isZOSHyperswapManagerEnabled()) {
				return false;
			}
			
			StateMgr sm = StateMgr.getStateMgr(sessionName);
			
			/* Is this a basic hyperswap configuration? */
			if (isBasicHyperswapConfig(sm)) {
				// A basic configuration counts as loaded once any pair in the sequence is no
				// longer new.
				return isBasicHyperswapConfigLoaded();
			} else {
				// Otherwise a purge is needed if the loaded flag is set and the sequence has
				// pairs, or if any pair is in a consistency group.
				return isHyperswapConfigLoaded(sm) || isHardenedFreezeConfigLoaded(sm);
			}
		}

		/**
		 * Check if hyperswap manager is enabled
		 */
		protected boolean isZOSHyperswapManagerEnabled() {
			return CSM.getZoshm() != null;
		}

		/**
		 * Check if this hyperswap configuration is a basic hyperswap config (basically when MM Hyperswap policy is loaded)
		 */
		protected boolean isBasicHyperswapConfig() {
			StateMgr sm = StateMgr.getStateMgr(sessionName);
			return isBasicHyperswapConfig(sm);
		}
		
		/**
		 * Check if this hyperswap configuration is a basic hyperswap config (basically when MM Hyperswap policy is loaded)
		 */
		protected boolean isBasicHyperswapConfig(StateMgr sm) {
			CopyRules rules = sm.getCopyRules();
			if (rules instanceof MMHyperswapRules) {
				return true;
			}
			
			return false;
		}

		/**
		 * Check if Basic Hyperswap configuration is loaded
		 * Check if there are any pairs in the sequence that are not new.
		 */
		protected boolean isBasicHyperswapConfigLoaded() {
			// The false flag selects pairs whose isNew is false. One such pair is enough to treat
			// the configuration as loaded.
			Collection<PairLocal> newPairsInSequence = Repository.pair.findPairsBySequenceByIsNew(sessionName, sequenceName, false);
			if (newPairsInSequence.isEmpty()) {
				return false;
			}
			
			return true;
		}
		
		/**
		 * Check if Hyperswap configuration is loaded
		 * Check if hyperswap has been loaded and the sequence contains pairs.
		 */
		protected boolean isHyperswapConfigLoaded() {
			StateMgr sm = StateMgr.getStateMgr(sessionName);
			return isHyperswapConfigLoaded(sm);
		}

		/**
		 * Checks if the session has any pairs in the given sequence
		 */
		protected boolean hasSomePairs() {
			return Repository.pair.findPairsBySequence(sequenceName, sessionName).size() > 0;
		}
		
		/**
		 * Check if Hyperswap configuration for a given session is loaded
		 * Check if hyperswap has been loaded and the sequence contains pairs.
		 */
		protected boolean isHyperswapConfigLoaded(StateMgr sm) {
			// Both must hold. The loaded flag alone does not count when the sequence has no pairs.
			return sm.hasHyperswapConfigBeenLoaded(sequenceName) && hasSomePairs();
		}
		
		/**
		 * Check if any pairs in the sequence are in a consistency group
		 */
		protected boolean isHardenedFreezeConfigLoaded(StateMgr sm) {
			return !Repository.pair.findPairsBySequenceByInCG(sessionName, sequenceName, true).isEmpty();
		}
		
		/**
		 * Disables hyperswap if it is enabled
		 */
		protected void disableHyperswap() {
			StateMgr sm2 = StateMgr.getStateMgr(sessionName);
			// Any Throwable is only logged, so the caller goes on, and a warning already recorded
			// stays, even if the event fails.
			try {
				StateChangeEvent sce = new StateChangeEvent("DISABLE_HYPERSWAP");
				sce.setSequenceName(sequenceName);
				sm2.processEvent(sce);
			} catch(Throwable t) {
				Log.exception(this, "disableHyperswap()", t);
			}
		}
				
		
		@Override
		public Collection<HyperswapAction> getPreHardwareRemovalActions() {
			/*
			 * These are actions that must take place before we remove hardware from the session.
			 */
			Collection<HyperswapAction> actions =  new ArrayList<HyperswapAction>();
			// Purge is the only pre-removal action, and it is added only when something is loaded
			// for this sequence.
			if (isPurgeNeeded()) {
				//Add purge as an action if we need to
				actions.add(new HyperswapAction("Purge Action", sequenceName));
			}
			return actions;
		}



		@Override
		public Collection<HyperswapAction> getPostHardwareRemovalActions() {
			/*
			 * These are actions that must take place after we remove hardware from the session.
			 */
			Collection<HyperswapAction> actions =  new ArrayList<HyperswapAction>();			
			// Without a manager there is nothing to load or disable, so no actions are returned.
			if (!isZOSHyperswapManagerEnabled()) {
				return actions;
			}
			
			/*
			 *  If the session state is defined no post-removal action is taken
			 **/
			if (!isSessionDefined()) {
				/*
				 * If all pairs in the sequence are now in a Prepared state, load the configuration
				 */
				if (allPairsInSequenceArePrepared()) {
					// The LOAD is returned for the caller to run after removal. It is not run
					// here.
					actions.add(new HyperswapAction("LOAD", sequenceName));
				} else {
					/*
					 * If the configuration is still loaded, report a warning and disable hyperswap
					 */
					if (isBasicHyperswapConfig() && isBasicHyperswapConfigLoaded() || 
					    !isBasicHyperswapConfig() && isHyperswapConfigLoaded()) {
						// && binds tighter than ||, so the condition reads (basic and
						// basic-loaded) or (not basic and loaded). The warning is recorded first.
						// Disabling then runs here directly instead of being returned as an
						// action.
						results.add(new CmdResult("IWNR5432W", new String[]{sessionName, sequenceName, "Prepared"}));
						disableHyperswap();
					}
				}
			}
			
			return actions;
		}

		protected boolean allPairsInSequenceArePrepared() {
			return Repository.pair.areAllPairsInSequenceInState(sessionName, sequenceName, "Prepared");
		}
		
		/**
		 * A read-only view over the live list, so results added by later post-removal checks still
		 * appear in it.
		 */
		@Override
		public Collection<CmdResult> getReportedResults() {
			/*
			 * Results reported while checking pre-conditions and taking actions.
			 */
			return Collections.unmodifiableCollection(results);
		}

		/**
		 * The state must equal "Defined" exactly. A null state counts as not defined.
		 */
		public boolean isSessionDefined(){
			StateMgr sm = StateMgr.getStateMgr(sessionName);
			return "Defined".equals(sm.getState());			
		}

	}
}
