package com.ibm.csm.server.session.statesmgr;

import com.ibm.csm.server.session.events.PairEvent;

import java.util.Collection;

/**
 * The state manager of one session, as the pair event listeners and the session manager see it.
 */
public interface SessionStateManager
{
	/**
	 * Applies the state changes the hardware reported for pairs of this session.
	 */
	void changePairStates(Collection<PairEvent> pairEvents);

	/**
	 * The status of the session (normal, warning, severe, inactive).
	 */
	int getStatus();
}
