/*
 * Periodic work on the CSMSEC scheduler: each run takes every running Global Mirror master, lets
 * the ESS Global Mirror drivers of that master's session check their state, and then posts one
 * history event per session number. Scheduling starts in the constructor, so creating the object
 * starts the monitor, and stopMonitoring cancels it.
 */
package com.ibm.csm.server.hw.ess;

import com.ibm.csm.common.communication.GMHistoryChangeEvent;
import com.ibm.csm.common.hw.results.ess.QueryAsyncMasterStatusResultDetailed;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.hw.ess.db.AsyncMasterQuery;
import com.ibm.csm.server.session.driver.ESSGMDriver;
import com.ibm.csm.server.session.driver.ESSGMMasterSelector;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;

import java.util.HashSet;
import java.util.Set;

/**
 * Queries the Global Mirror masters of the ESS sessions at an interval, as SVCDataExposureMonitor
 * does for the SVC change volume groups: each master that AsyncMasterQuery tracks as running (an
 * ESSGMDriver adds its master when it starts it, stops it when it pauses it and removes it when it
 * terminates it) is queried by its driver, and a GMHistoryChangeEvent is posted for the consistency
 * group of its session (named by the Global Mirror session ID), so that the progress of the
 * sequence and its RPO and LSS out of sync histories follow each query.
 */
public class ESSDataExposureMonitor implements Work {

	private static final String ESS_DATA_EXPOSURE_INTERVAL_PROP = "hw.ess.gm.dataExposureInterval";
	private static final int ESS_DATA_EXPOSURE_INTERVAL_DEFAULT = 30;

	public ESSDataExposureMonitor() {
		// The first run is immediate. The configured interval is in seconds, 30 by default, which
		// gives 30000 ms between runs.
		SchedulerService.getScheduler("CSMSEC").schedule(this, System.currentTimeMillis(),
				CSMConfiguration.get(ESS_DATA_EXPOSURE_INTERVAL_PROP, ESS_DATA_EXPOSURE_INTERVAL_DEFAULT) * 1000L);
	}

	@Override
	public void work() {
		// Only a server that can process updates runs the queries; other servers skip the run.
		if (!CSM.getHaManager().canLocalProcessUpdates())
			return;
		// A set, so several masters of one session post only one event.
		Set<String> cgs = new HashSet<String>();
		for (QueryAsyncMasterStatusResultDetailed master : AsyncMasterQuery.getAllMasterQueriesWithIsRunning(true)) {
			cgs.add(Integer.toString(master.getSessionNumber()));
			for (DriverLocal driver : Repository.driver.findDriversByCG(Integer.toString(master.getSessionNumber()))) {
				ESSGMMasterSelector selector = driver.getCgInfo() instanceof ESSGMDriver ? ((ESSGMDriver) driver.getCgInfo()).getMasterSelector() : null;
				// stateCheck runs only for a driver whose selector names this master's storage
				// system and LSS; drivers of the session on another master are skipped.
				if (selector != null && master.getMasterEssName().equals(selector.getMaster()) && master.getMasterLss() == selector.getMasterLSS())
					driver.getCgInfo().stateCheck();
			}
		}
		// Events are posted only after every matching driver has checked its state.
		for (String cg : cgs)
			EventService.postEvent(new GMHistoryChangeEvent(cg));
	}

	public void stopMonitoring() {
		SchedulerService.getScheduler("CSMSEC").cancel(this);
	}
}
