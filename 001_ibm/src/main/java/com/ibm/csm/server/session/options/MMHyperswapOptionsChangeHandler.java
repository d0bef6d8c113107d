package com.ibm.csm.server.session.options;

import com.ibm.csm.common.options.MMHyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.OptionsChangedHandler;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Map;

/***
 * Verify that the ZoshyperSwap is in the correct state before the request goes "inflight"
 *  
 *
 */

public class MMHyperswapOptionsChangeHandler extends OptionsChangedHandler {
	/**
	 * Sequence whose host enablement is checked and to which saved changes are forwarded.
	 */
	private final String sequenceName;
	
	public MMHyperswapOptionsChangeHandler(StateMgr session, Map<String, Options> originalOptions, String sequenceName) {
		super(session, originalOptions);
		this.sequenceName = sequenceName;
		
	}
	 
	/**
	 * Before changing an option, verify local conditions are suitable.
	 * If an error condition is detected, returns the appropriate CMdResult
	 */
	public CmdResult changeOptions(Options newOptions) {
		
		final String METHOD = "changeOptions";
		// sanity check: HyperSwap must not be inactive before the options can be altered.
		if ( isHyperswapInactive() ) {
			return new CmdResult("IWNR1824E", new String[] { getSession().getSessionName() }); // Server can not manage with hyperswap
			
		}	
		
		// The new options are only logged, not validated, so any values pass once the server check
		// succeeds.
		MMHyperswapOptions newHsOptions = (MMHyperswapOptions) newOptions;
		Log.debug(this, METHOD, "attempting to change MMHyperSwap options to isEnabled: " + newHsOptions.isHyperswapEnabled()
				+ " partitionOnLoadFailure: " + newHsOptions.isConfigurationDataLoad() 
				+ " partitionOnPlannedSwap: " + newHsOptions.isPlannedSwap()
				+ " partitionOnUnplannedSwap: " + newHsOptions.isUnplannedSwap());

		return new CmdResult("IWNR1228I", new String[] { getSession().getSessionName() }); // command successful	
	}

	
	
	/**
	 * Checks whether HyperSwap cannot be used for the sequence.
	 * @return true if there is no z/OS HyperSwap manager, or the host is not enabled for HyperSwap
	 *   and the session is not in the Defined state
	 */
	protected boolean isHyperswapInactive() {
		
		// Since && binds tighter than ||, a missing z/OS HyperSwap manager blocks the change in
		// every state, while a host not enabled blocks it only outside Defined.
		return (CSM.getZoshm() == null || 
				     !ZOSHyperswapManager.getInstance().isHsibEnabled(getSession().getSessionName(),sequenceName) &&
				     !getSession().getState().equalsIgnoreCase("Defined"));
	}

	@Override
	/**
	 * Setting complete.  If the session is active on the sequence, the changed options are forwarded
	 * to the ZOSHyperswapManager.
	 */
	public CmdResult changesSaved() {
		final String METHOD = "changesSaved";

		Log.entry(this, METHOD, "Saving changes for HyperSwap config, planned and unplanned settings");

		StateMgr session = getSession();
		session.resetLastProcessedEvent();
		CmdResult result = null;
		
		// For an inactive session or a non-participating sequence nothing is forwarded and null is
		// returned.
		if (session.isShadowing() && session.isSequenceParticipating(sequenceName)) {
			// active mode, forward update to HS engine for processing.
			result = ZOSHyperswapManager.changeHyperswapOptions(session.getSessionName(), getOriginalOptions(),
					getSession().getCopyRules().getOptions(), false, sequenceName);

		}
		
		return result;
	}

	
}
