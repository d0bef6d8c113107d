package com.ibm.csm.server.session.options;

import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.OpenSwapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.rules.MMPracticeOneSiteRules;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.OptionsChangedHandler;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Hashtable;
import java.util.Map;

/***
 * Verify that the ZoshyperSwap is in the correct state before the request goes "inflight"
 *  
 *
 */

public class HyperswapOptionsChangeHandler extends OptionsChangedHandler {

	/**
	 * Sequence whose HyperSwap option and IOS load state this handler reads and updates; it is
	 * fixed at construction.
	 */
	private final String sequenceName;
	
	public HyperswapOptionsChangeHandler(StateMgr session, Map<String, Options> originalOptions) {
		this(session, originalOptions, findSequence(session));
	}
	
	/**
	 * For one-site practice rules, picks the first participating sequence that is
	 * HyperSwap-capable. For other rules, or when none qualifies, falls back to H1-H2.
	 */
	private static String findSequence(StateMgr session) {
		
		if (session.getCopyRules() instanceof MMPracticeOneSiteRules) {
			for (String sequence : session.getParticipatingSequences()) {
				if (session.getCopyRules().getSequences().get(sequence).isHyperswapable()) {
					return sequence;
				}
			}
		}
		// not practice rules, return default
		return H1_H2;
	}

	public HyperswapOptionsChangeHandler(StateMgr session, Map<String, Options> originalOptions, String sequenceName) {
		super(session, originalOptions);
		this.sequenceName = sequenceName;
	}
	 
	/**
	 * Before changing an option, verify local conditions are suitable.
	 * If an error condition is detected, returns the appropriate CMdResult
	 */
	public CmdResult changeOptions(Options newOptions) {

		final String METHOD = "changeOptions";

		HyperswapOptions oldHsOption = null;
		HyperswapOptions newHsOption = (HyperswapOptions) newOptions ;
		
		// Multi-target rules keep one option per sequence under "HYPERSWAP" plus the sequence
		// name, e.g. "HYPERSWAPH1-H2"; otherwise the single "HYPERSWAP" entry is used.
		if (getSession().isMultiTargetMMRules())
			oldHsOption =(HyperswapOptions) getOriginalOptions().get(HYPERSWAP + sequenceName);
		else 
			oldHsOption = (HyperswapOptions) getOriginalOptions().get(HYPERSWAP);
			
		Log.debug(this, METHOD, "changing Manage HyperSwap Option from "
				+ (oldHsOption == null ? "null" : String.valueOf(oldHsOption.isSet())) + " to " + newHsOption.isSet());

		final String[] inserts = new String[] { getSession().getSessionName() };

		// A missing old option counts as unset for the "now set" test but as set for the "now
		// unset" test, so with no old option exactly one of them is true.
		final boolean wasHyperswapNowSet = isHyperswapNowSet(oldHsOption, newHsOption);
		final boolean wasHyperswapNowUnSet = isHyperswapNowUnSet(oldHsOption, newHsOption);
		
		// don't change the state if the sequence is using HF hardening policies
		final boolean isHFManaged = getSession().getSequenceInfo(sequenceName).getIOSLoadState() ==SequenceInfo.IOSLoadState.HF_Managed;
				
		// Under hardened freeze management the IOS load state is left as it is, but the server and
		// OPENSWAP checks below still apply.
		if (!isHFManaged) {
			if (wasHyperswapNowSet)
				// hyperswap now set, mark the sequence as not yet loaded
				getSession().setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HS_Not_Loaded);
								
			// changing from Manage with Hyperswap policy to Don't Manage.  Any subsequent attempt to manage needs
			// too be done from scratch.
			else if (wasHyperswapNowUnSet)
				getSession().setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.TurnedOff);
		}
		

		// The server check only blocks turning HyperSwap on, and never while the session is still
		// Defined.
		if (wasHyperswapNowSet && localServerIsInvalidForHyperswap(sequenceName) &&! getSession().getState().equals("Defined")) {
			return new CmdResult("IWNR1824E", inserts); // Server can not manage with hyperswap
		} 
		
		// HyperSwap cannot be enabled while the saved OPENSWAP option is set;
		// OpenSwapOptionsHandler makes the reverse check.
		if (newHsOption.isSet() ) {
			OpenSwapOptions osOption = (OpenSwapOptions) getOriginalOptions().get("OPENSWAP");
			
			if ( osOption != null && osOption.isSet() ) {
				Log.debug(this, METHOD, "HS being enabled but OS is enabled at the current time");
				return new CmdResult("IWNR1315E", new String[] { 
						newOptions.getOptionsName(), 
						"OPENSWAP", 
						getSession().getSessionName() });
			}
			
		}
		return new CmdResult("IWNR1228I", inserts); // always return IWNR1228I following ALTER OPTIONS
	}

	/**
	 * True only when HyperSwap is being turned on, the session has left Defined, and a HyperSwap
	 * session is already running.
	 */
	protected boolean changeWouldExceedMaximumActiveSessions(HyperswapOptions oldOptions,
			HyperswapOptions newOptions) {

		return (isHyperswapNowSet(oldOptions, newOptions)) && (sessionIsNotDefined())
				&& (isMaximumHyperswapSessionsExceeded());
	}

	protected boolean sessionIsNotDefined() {
		return ! getSession().getState().equals("Defined");
	}

	

	/**
	 * Checks whether this server cannot manage the sequence with HyperSwap.
	 * @return true if there is no z/OS HyperSwap manager, or the host is not enabled for HyperSwap
	 *   and the session is not in the Defined state
	 */
	
	protected boolean localServerIsInvalidForHyperswap(String sequenceName) {
		return CSM.getZoshm() == null || (! ZOSHyperswapManager.getInstance().isHsibEnabled(getSession().getSessionName(),sequenceName) 
				&& sessionIsNotDefined());
	}

	protected boolean isHyperswapNowSet(HyperswapOptions oldHsOption, HyperswapOptions newHsOption) {

		return newHsOption.isSet() && (oldHsOption == null || oldHsOption.isSet() == false);
	}
	
	protected boolean isHyperswapNowUnSet(HyperswapOptions oldHsOption, HyperswapOptions newHsOption) {

		return (!newHsOption.isSet()) && (oldHsOption == null || oldHsOption.isSet() == true);
	}

	protected boolean isMaximumHyperswapSessionsExceeded() {
		
		int localHSSuspendedSessions = ZOSHyperswapManager.countRunningHSSessions(getSession().getSessionName());

		// One running session is enough to count as the maximum reached.
		return localHSSuspendedSessions >= 1;
	}

	@Override
	/**
	 * Setting complete.  If the session is active on the sequence, the changed options are forwarded
	 * to the ZOSHyperswapManager; otherwise the sequence is reset when HyperSwap is now set.
	 */
	public CmdResult changesSaved() {
		
		final String METHOD = "changesSaved";

		Log.keyEntry(this, METHOD, "Saving changes for Manage With HyperSwap option on the session",
				getSession().getSessionName());

		StateMgr session = getSession();

		session.resetLastProcessedEvent();
		CmdResult result = null;
		
		// Only a shadowing session with this sequence participating forwards the change to the
		// HyperSwap manager; otherwise the result is null.
		if (session.isShadowing() && session.isSequenceParticipating(sequenceName) ) {
			// active mode, forward update to HS engine for processing.
			
			HyperswapOptions newHsOption;
			HyperswapOptions oldHsOption;

			if  (session.isMultiTargetMMRules()) {
				 newHsOption = (HyperswapOptions) getNewOptions().get(HYPERSWAP + sequenceName);
				 oldHsOption = (HyperswapOptions) getOriginalOptions().get(HYPERSWAP + sequenceName);
			}
			else {
				 newHsOption = (HyperswapOptions) getNewOptions().get(HYPERSWAP);
				 oldHsOption = (HyperswapOptions) getOriginalOptions().get(HYPERSWAP);
			}
			
			// With no z/OS HyperSwap manager this is null, which skips the purge below.
			ZOSHardenedFreezeOption origZosHfOpt = CSM.getZoshm() != null
					? CSM.getZoshm().getHardenedFreezeOptions(session, sequenceName) : null;
			Log.debug(this, METHOD, "oldHsOption = " + oldHsOption + ", origZosHFOpt = " + origZosHfOpt);
			/**
			 * Hyperswap without HF enabled should not be able to pick up an
			 * MM config from disk left by an HF config in prior session.
			 * If the oldHsOptions were NOT set and the origZosHfOpt is
			 * set, but newHsOption is now set, then we change what we
			 * do with the MM files on disk by purging the prior ones,
			 * provided an HF config has been loaded.
			 * A purge should do nothing if no files are present so no
			 * harm is DONE by calling several times.
			 */
			if (newHsOption != null && newHsOption.isSet() && 
						oldHsOption != null && oldHsOption.isSet() == false &&
						origZosHfOpt != null && origZosHfOpt.isSet() &&
						CSM.getZoshm() != null){
				// The purge runs before changeHyperswapOptions and only if a hardened freeze
				// config was loaded for this sequence.
				boolean hasHFBeenLoaded = session.hasHardenedFreezeConfigBeenLoaded(sequenceName);
				Log.debug(this, METHOD, "hasHFBeenLoaded: " + hasHFBeenLoaded);
				if (hasHFBeenLoaded){
					CSM.getZoshm().purgeMMConfiguration(session.getSessionName(), sequenceName);
				}
			}
			
			// The full saved and new option tables are passed, not only the HyperSwap entries.
			result = ZOSHyperswapManager.changeHyperswapOptions(session.getSessionName(), getOriginalOptions(),
					getNewOptions(), false, sequenceName);
			
		} else {
			/*
			 * session is not active on the sequence, mark the sequence as not yet loaded
			 */

			HyperswapOptions newHsOption = (HyperswapOptions) getNewOptions().get(HYPERSWAP);
			
			// Multi-target rules use the per-sequence key; otherwise the single HYPERSWAP entry is
			// used.
			if  ( getSession().isMultiTargetRules()  ) 
				newHsOption = (HyperswapOptions) getNewOptions().get(HYPERSWAP + sequenceName);
							

			// Only enabling marks the sequence as not loaded; an unset or missing option leaves
			// its IOS load state unchanged.
			if (newHsOption != null && newHsOption.isSet())
				getSession().setIOSStateForSequence( sequenceName,SequenceInfo.IOSLoadState.HS_Not_Loaded);
			
		}

		Log.keyExit(this, METHOD, session.getSessionName());

		return result;
	}

	private static final String HYPERSWAP = "HYPERSWAP";
	private static final String H1_H2 = "H1-H2";
	
	/**
	 * New options are those currently on the session's copy rules; the old ones come from the map
	 * given at construction.
	 */
	private Hashtable<String, Options> getNewOptions() {
		return getSession().getCopyRules().getOptions();
	}

	
}
