/*
 * Waits for the pairs of one Global Mirror driver to leave the hardware consistency group, then
 * terminates the Global Mirror master for the given session ID and stops. Each poll reads the
 * driver's pairs from the repository, and any pair still flagged as in the hardware group ends the
 * pass without action. The constructor schedules the action itself. Stopping clears the state
 * manager's removed-poller reference when it still refers to this instance.
 */
package com.ibm.csm.server.session.policy.actions;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.ESSGMDriver;
import com.ibm.csm.server.session.driver.ESSGMMasterSelector;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Collection;
import java.util.Date;

/**
 * Polls a Global Mirror driver after its pairs were taken out of the Global Mirror session on the
 * hardware; once no pair of the driver is in the hardware session any more, the master of that
 * session is terminated and polling stops.
 */
public class GMRemovedPolling extends PollingAction
{
	private static final String ACTION_NAME = "GMRemovedPolling";

	private final ESSGMDriver driver;

	/**
	 * The hardware Global Mirror session number passed to terminateMaster.
	 */
	private final int sessionID;

	/**
	 * May be null, in which case the master is terminated unconditionally.
	 */
	private final ESSGMMasterSelector masterSelector;

	private volatile boolean stoppedPolling = false;

	public GMRemovedPolling(ESSGMDriver driver, int sessionID, ESSGMMasterSelector masterSelector)
	{
		super(driver.getSessionName(), driver.getSequenceName(), ACTION_NAME + ":" + driver.getSessionName() + ":" + driver.getSequenceName());
		this.driver = driver;
		this.sessionID = sessionID;
		this.masterSelector = masterSelector;
		schedule();
	}

	@Override
	public void work()
	{
		final String METHOD = "work";
		Log.entry(this, METHOD, getSessionName() + ":" + getSequenceName() + " session ID " + sessionID);
		Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driver.getDriverName(), getSessionName(), getSequenceName());
		if (pairs != null)
			for (PairLocal p : pairs)
				if (p.getIsInHWConsistencyGroup()) {
					Log.exit(this, METHOD, "pairs are still in the Global Mirror session");
					return;
				}
		// With a selector, termination is skipped when the selector reports no master, but polling
		// still stops.
		if (masterSelector == null || masterSelector.getMaster() != null) {
			try {
				driver.terminateMaster(RMUtil.getFormattedDate(new Date()), sessionID);
			} catch (ControlException e) {
				// A failed termination is only logged; polling stops anyway and the termination is
				// not retried.
				Log.exception(this, METHOD, e);
			}
		}
		stopPolling();
		Log.exit(this, METHOD, "all pairs removed");
	}

	@Override
	public void stopPolling()
	{
		stoppedPolling = true;
		super.stopPolling();
		StateMgr sm = getStateMgr();
		// Same identity check as the joined poller, so a newer removed-poller is left in place.
		if (sm != null && sm.getGmRemovedPoller() == this)
			sm.clearGMRemovedPoller();
	}

	public boolean getStoppedPolling()
	{
		return stoppedPolling;
	}
}
