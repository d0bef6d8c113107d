/*
 * Applies a change to the openswap policy of a session in two phases. changeOptions compares the
 * original and new policy through ChangeLogic. When openswap stops being managed it purges the
 * swap engine, and it disables the engine after a successful purge or when a managed policy is
 * disabled. It refuses to become managed while HyperSwap is set, and only records enabling in
 * swapEngineEnabled. changesSaved, called afterwards on the same instance, reads that flag to
 * activate the engine through a MODE_ACTIVATED event, then refreshes the session information.
 */
package com.ibm.csm.server.session.options;

import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.OpenSwapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.openswap.OpenSwapSequenceEngine;
import com.ibm.csm.server.session.OptionsChangedHandler;
import com.ibm.csm.server.session.SwapEngine;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/***
 * Verify that the ZOS SwapSequenceEngine is in the correct state before the request goes "inflight"
 *  
 *
 */

public class OpenSwapOptionsHandler extends OptionsChangedHandler {

	public OpenSwapOptionsHandler(StateMgr session, Map<String, Options> originalOptions) {
		super(session, originalOptions);
	}
	
	
	 
	
	/**
	 * Compares old and new policy on two separate axes, managed/unmanaged and enabled/disabled;
	 * each predicate is true only for a transition in the named direction, so a setting left
	 * unchanged makes both predicates on its axis false.
	 */
	private class ChangeLogic {
		private OpenSwapOptions oldPolicy;
		private OpenSwapOptions newPolicy;
		
		
		public ChangeLogic(OpenSwapOptions oldPolicy,OpenSwapOptions newPolicy) {
			this.oldPolicy = oldPolicy;
			this.newPolicy = newPolicy;
		}
		
		public boolean isNowUnmanaged() {
			return newPolicy.isOpenswapUnmanaged() && oldPolicy.isOpenswapManaged();
		}
		
		public boolean isNowManaged() {
			return newPolicy.isOpenswapManaged() && oldPolicy.isOpenswapUnmanaged();
		}
		public boolean isNowDisabled() {
			return newPolicy.isOpenswapDisabled() && oldPolicy.isOpenswapEnabled();
		}
		public boolean isNowEnabled() {
			return newPolicy.isOpenswapEnabled() && oldPolicy.isOpenswapDisabled();
		}
	}
	
	
	
	/**
	 * Written by changeOptions and read by changesSaved, so enabling only takes effect if
	 * changeOptions runs first on this same instance.
	 */
	private boolean swapEngineEnabled = false;
	
	
	 
	/**
	 * Before changing an option, verify local conditions are suitable.
	 * If an error condition is detected, returns the appropriate CMdResult
	 */
	public CmdResult changeOptions(Options newOptions) {
		
		final String METHOD = "changeOptions";
		Log.entry(this, METHOD);
		
		StateMgr session = getSession();
		OpenSwapOptions newPolicy = (OpenSwapOptions) newOptions;
		// The old policy is looked up under the new options' name and must be present, since every
		// ChangeLogic predicate dereferences it.
		OpenSwapOptions oldPolicy = (OpenSwapOptions) getOriginalOptions().get(newOptions.getOptionsName());
		
		ChangeLogic changeLogic = new ChangeLogic(oldPolicy,newPolicy);
		
		// A session in the Defined state returns success before any transition is examined, so no
		// engine is touched and swapEngineEnabled stays false.
		if ("Defined".equals(session.getState())) {
			Log.exit(this, METHOD, "Session is defined - do not need to do any update.");
			return new CmdResult("IWNR1228I",new String[] {session.getSessionName()});
		}
		boolean nowDisabled = false;
		CmdResult result = new CmdResult("IWNR1228I",new String[] {session.getSessionName()});
		// The branches are exclusive and checked in this order, so leaving management wins over an
		// enabled/disabled change made in the same request.
		if (changeLogic.isNowUnmanaged()) {
			Log.debug(this, METHOD, "New policy is to not manage with openswap");
			
			OpenSwapSequenceEngine swapEngine = getSwapEngine();
			if (swapEngine != null) {
				// The purge result becomes the returned result whether it succeeds or fails.
				result = swapEngine.criticalPurge(false);

				if (result.isSuccessful()) {
					/*
					 * Purge was successful, don't need to reload
					 */
					nowDisabled = true;
				} else {
					// After a failed purge the engine is not disabled; the configuration is
					// reloaded, the reload result is only logged, and the caller receives the
					// purge result with its successful sub-results removed.
					Log.warning(this, METHOD, "Purging configuration failed, attempting to reload.");
					/*
					 * Purge was not successful, reload the configuration.
					 */
					CmdResult loadResult = swapEngine.loadOnStart();
					Log.info(this, METHOD, "Reload result: " + loadResult);
					/*
					 * Remove the successful purge messages from the result.
					 */
					result = stripSuccessfulMessages(result);
				}
			}
			
		
		} else if (changeLogic.isNowDisabled()) {
			// A disabled policy that is also unmanaged needs no engine work; only a managed one
			// leads to disabling the engine.
			if (newPolicy.isOpenswapUnmanaged()) {
				Log.debug(this, METHOD, "Now disabled, but not managing with openswap.");
			} else {
				Log.debug(this, METHOD, "New policy is disabling openswap.");
				nowDisabled = true;
			
			}
		} else if (changeLogic.isNowEnabled() && !changeLogic.isNowManaged()) {
			// Enabling a managed policy only sets swapEngineEnabled; the engine is activated later
			// in changesSaved.
			if (newPolicy.isOpenswapUnmanaged()) {
				Log.debug(this, METHOD, "Now enabled, but not managing with openswap.");
			} else {
				Log.debug(this, METHOD, "New policy is enabling openswap");
				swapEngineEnabled = true;
			
			}
			
		} else if (changeLogic.isNowManaged()) {

			// Reached when the policy moves from unmanaged to managed, including when it is
			// enabled at the same time; the change is refused with IWNR1315E naming HYPERSWAP
			// while the original HYPERSWAP option is set, and that early return leaves
			// swapEngineEnabled untouched.
			HyperswapOptions hsOption = (HyperswapOptions) getOriginalOptions().get("HYPERSWAP");
			
			if ( hsOption != null && hsOption.isSet() ) {
				Log.debug(this, METHOD, "OS being enabled but HS is enabled at the current time");
				return new CmdResult("IWNR1315E", new String[] { 
						newOptions.getOptionsName(), 
						"HYPERSWAP", 
						session.getSessionName() });
			}
			
			
			// A newly managed but disabled policy leaves the engine inactive.
			if (newPolicy.isOpenswapDisabled()) {
				Log.debug(this, METHOD, "now managed, but openswap is disabled");
			} else {
				Log.debug(this, METHOD, "New policy is to manage with openswap");
				swapEngineEnabled = true;
			
			}		
			
		}
		
		// Disabling happens right away, not in changesSaved, both after a successful purge and
		// when a managed policy is turned off.
		if (nowDisabled) {
			disableSwapEngine();
		}
		return result;
	}
	
	/**
	 * Remove all successful messages from the result.
	 * @param result
	 * @return result without any successful messages from purge
	 */
	protected CmdResult stripSuccessfulMessages(CmdResult result) {
		
		// A result that is not an RMCmdResult has no sub-results and is returned unchanged.
		if (! (result instanceof RMCmdResult)) {
			return result;
		}
		
		RMCmdResult rmCmdResult = (RMCmdResult) result;
		
		Collection<CmdResult> subResults = new ArrayList<CmdResult>();
		
		// Keeps only non-null failed sub-results; sub-results [ok, fail, null] leave [fail].
		for (CmdResult r : rmCmdResult.getResults()) {
			if (r != null && ! r.isSuccessful()) {
				subResults.add(r);
			}
		}
		// A new result is built with the parent's key, inserts and base date, so the passed-in
		// result is not modified.
		RMCmdResult returnMe = new RMCmdResult(rmCmdResult.getMsgKey(),rmCmdResult.getInserts(),rmCmdResult.getBaseDate());
		returnMe.setResults(subResults.toArray(new CmdResult[] {}));
		return returnMe;
		
		
	}

	protected OpenSwapSequenceEngine getSwapEngine() {
		StateMgr session = getSession();
		
		// The original map must hold an OPENSWAP entry; its sequence name selects the engine and
		// falls back to H1-H2 when unset.
		OpenSwapOptions options = (OpenSwapOptions) getOriginalOptions().get("OPENSWAP");
		
		String sequenceName = options.getSequenceName();
		
		if (sequenceName == null) {
			sequenceName = "H1-H2";
		}
		
		SwapEngine engine = session.getSwapEngine(sequenceName);
		
		// Any other kind of engine, or none, yields null, which callers treat as nothing to purge
		// or disable.
		if (engine instanceof OpenSwapSequenceEngine) {
			return (OpenSwapSequenceEngine) engine;
		} else {
			return null;
		}
	}

	protected void disableSwapEngine() {
		
		OpenSwapSequenceEngine swapEngine = getSwapEngine();
		
		if (swapEngine != null) {
			swapEngine.disable();
		}
		
		updatePairs();

	}

	/**
	 * Update the pairs of the H1-H2 sequence with a new last result and mark them as not in a consistency group
	 */
	protected void updatePairs() {		

		// Pairs are looked up under the fixed H1-H2 sequence for this session.
		Collection<PairLocal> pairs = Repository.pair.findPairsBySequence("H1-H2", getSession().getSessionName());
		CmdResult lastResult = new CmdResult("IWNH1000I",new String[] {});
		for (PairLocal pair : pairs) {
			boolean isInCG = false;
			
			// Every field is written back as read except the last result, set to IWNH1000I, and
			// the consistency-group flag, cleared to false.
			Repository.pair.updatePairInformation(pair, pair.getState(), pair.getPendingState(), pair.getIsNew(), pair.getTimestamp(), pair.getIsShadowing(), pair.getIsConsistent(), lastResult, pair.getPendingReasonCode(),isInCG, pair.getDirection());	 

		}
		
	}

	protected void activateSwapEngine() {
		StateMgr session = getSession();
		// Activation goes through the session's event processing rather than through a direct call
		// on the engine.
		session.processEvent(new StateChangeEvent("MODE_ACTIVATED"));
	}

	@Override
	/**
	 * Setting complete.  Activates the swap engine if the change enabled openswap and
	 * updates the session information.
	 */
	public CmdResult changesSaved() {
		
		final String METHOD = "changesSaved";
		Log.entry(this, METHOD, swapEngineEnabled);
		// The last processed event is reset before MODE_ACTIVATED is fired.
		if (swapEngineEnabled) {
			getSession().resetLastProcessedEvent();
			activateSwapEngine();
		}
		
		// Session information is refreshed on every save, whether or not activation took place.
		getSession().updateStateMgrInformation(false, false);
		Log.exit(this, METHOD);
		// Always returns null; success or failure is reported by the result of changeOptions.
		return null;
	}

}
