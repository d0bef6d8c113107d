/*
 * Repeatedly checks one Global Mirror driver of a session sequence while any of its pairs are in
 * the Preparing state, and queues a join check for that driver on each pass. The constructor
 * schedules the action at once. Each run of work looks the driver up again in the repository and
 * stops polling when the driver is gone or no pair is Preparing. Stopping also clears the state
 * manager's joined-poller reference, but only if it still points at this instance.
 */
package com.ibm.csm.server.session.policy.actions;

import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.ESSGMDriver;
import com.ibm.csm.server.session.driver.internal.ESSGMCheckForJoinedTask;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.Collection;

/**
 * Polls a Global Mirror driver of a session while its pairs are Preparing, asking the driver to
 * check whether they have joined the Global Mirror session on the hardware. Polling stops when no
 * pair of the driver is Preparing any more, or the driver or session is gone.
 */
public class GMJoinedPolling extends PollingAction
{
	private static final String ACTION_NAME = "GMJoinedPolling";

	private final String driverName;

	/**
	 * Set once stopPolling runs and never reset; volatile so that callers on other threads see it.
	 */
	private volatile boolean stoppedPolling = false;

	public GMJoinedPolling(String sessionName, String sequenceName, String driverName)
	{
		// The action name combines the session and sequence but not the driver, so pollers of two
		// drivers in one sequence get the same name.
		super(sessionName, sequenceName, ACTION_NAME + ":" + sessionName + ":" + sequenceName);
		this.driverName = driverName;
		// Scheduling happens in the constructor, so the driver name is assigned just before this
		// call.
		schedule();
	}

	@Override
	public void work()
	{
		final String METHOD = "work";
		Log.entry(this, METHOD, getSessionName() + ":" + getSequenceName() + ":" + driverName);
		// The driver is looked up afresh on each pass rather than held, so a removed driver ends
		// polling on the next pass.
		ESSGMDriver driver = findDriver();
		if (driver == null) {
			Log.trace(this, METHOD, "driver " + driverName + " no longer exists");
			stopPolling();
			return;
		}
		Collection<PairLocal> preparing = Repository.pair.findPairsByDriverAndState(getSessionName(), driverName, "Preparing", getSequenceName());
		if (preparing == null || preparing.isEmpty()) {
			Log.exit(this, METHOD, "no pair is preparing any more");
			stopPolling();
			return;
		}
		// A pass only queues a check for the driver; the next pass sees its outcome through the
		// pair states read above.
		ESSGMCheckForJoinedTask.addCheckForJoined(driver);
		Log.exit(this, METHOD);
	}

	private ESSGMDriver findDriver()
	{
		// Only a driver whose configuration info is an ESSGMDriver with the same driver name
		// matches, and the first match wins.
		Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(getSequenceName(), getSessionName());
		if (drivers != null)
			for (DriverLocal dl : drivers)
				if (dl.getCgInfo() instanceof ESSGMDriver && driverName.equals(dl.getCgInfo().getDriverName()))
					return (ESSGMDriver) dl.getCgInfo();
		return null;
	}

	@Override
	public void stopPolling()
	{
		stoppedPolling = true;
		super.stopPolling();
		StateMgr sm = getStateMgr();
		// The identity check stops this poller from clearing a newer one that has since replaced
		// it in the state manager.
		if (sm != null && sm.getGmJoinedPoller() == this)
			sm.clearJoinedPoller();
	}

	public boolean getStoppedPolling()
	{
		return stoppedPolling;
	}
}
