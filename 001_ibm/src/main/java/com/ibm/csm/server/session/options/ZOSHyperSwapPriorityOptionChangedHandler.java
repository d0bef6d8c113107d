/*
 * Sends a changed HyperSwap priority to the HyperSwap manager once the options are saved, using
 * the same changeHyperswapOptions call as the Hardened Freeze handler. changeOptions itself is
 * inherited from GenericOptionChangedHandler.
 */
package com.ibm.csm.server.session.options;

import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Map;

/**
 * Handles a change of the HyperSwap priority of a session: the new priority goes to the z/OS
 * HyperSwap manager when the session's configuration is loaded there.
 */
public class ZOSHyperSwapPriorityOptionChangedHandler extends GenericOptionChangedHandler {

	public ZOSHyperSwapPriorityOptionChangedHandler(StateMgr session, Map<String, Options> originalOptions) {
		super(session, originalOptions);
	}

	@Override
	public CmdResult changesSaved() {
		StateMgr session = getSession();
		// Returns null and sends nothing when no HyperSwap sequence is found or no configuration
		// has been loaded for it.
		String sequenceName = SessionMgr.tryToFindHSSequence(session);
		if (sequenceName != null && session.hasAnyConfigBeenLoaded(sequenceName))
			return ZOSHyperswapManager.changeHyperswapOptions(session.getSessionName(), getOriginalOptions(),
					session.getCopyRules().getOptions(), false, sequenceName);
		return null;
	}
}
