/*
 * Once the sysplex or system name option of a session is saved, this handler undoes any
 * configuration already loaded for the sequence that SessionMgr.tryToFindHSSequence finds. It
 * purges that configuration through the z/OS manager and resets the sequence's load state to not
 * loaded.
 */
package com.ibm.csm.server.session.options;

import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Map;

/**
 * Handles a change of the z/OS sysplex or system a session is managed by: a configuration loaded
 * on the former system is purged and the sequence is marked as not loaded, so that the new system
 * loads it.
 */
public class ZOSSysplexOrSystemNameChangeHandler extends GenericOptionChangedHandler {

	public ZOSSysplexOrSystemNameChangeHandler(StateMgr session, Map<String, Options> originalOptions) {
		super(session, originalOptions);
	}

	@Override
	public CmdResult changesSaved() {
		StateMgr session = getSession();
		String sequenceName = SessionMgr.tryToFindHSSequence(session);
		// With no such sequence, or no configuration ever loaded for it, there is nothing to undo,
		// and null means no result to report.
		if (sequenceName == null || !session.hasAnyConfigBeenLoaded(sequenceName))
			return null;
		CmdResult result = null;
		if (CSM.getZoshm() != null)
			result = CSM.getZoshm().purgeConfiguration(session.getSessionName(), sequenceName, true);
		// The state is reset even when no z/OS manager exists and nothing was purged, so the
		// result may also be null here.
		session.setIOSStateForSequence(sequenceName, SequenceInfo.IOSLoadState.HS_Not_Loaded);
		return result;
	}
}
