/*
 * Coalesces requests to run checkForJoined on an ESSGMDriver's Preparing pairs into at most one
 * scheduled task per session, sequence and driver name. addCheckForJoined either schedules a new
 * task on the CSMSEC scheduler or, if one for the same driver is still registered, just raises
 * that task's checkQueued flag. work keeps rerunning the check while the flag is raised and
 * unregisters itself once it stays clear.
 */
package com.ibm.csm.server.session.driver.internal;

import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.ESSGMDriver;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ESSGMCheckForJoinedTask implements Work {
	/**
	 * Keyed by equals and hashCode, so one task stands for any driver with the same three names;
	 * adds, lookups and removals all hold this map's lock.
	 */
	private static final Map<ESSGMCheckForJoinedTask, ESSGMCheckForJoinedTask> wrappers
		= Collections.synchronizedMap(new LinkedHashMap<ESSGMCheckForJoinedTask, ESSGMCheckForJoinedTask>());

	private final ESSGMDriver driver;
	/**
	 * Starts true so the first work run performs a check.
	 */
	private final AtomicBoolean checkQueued = new AtomicBoolean(true);

	private ESSGMCheckForJoinedTask(ESSGMDriver driver) {
		this.driver = driver;
	}

	@Override
	public void work() {
		final String METHOD = "work";
		Log.entry(this, METHOD, driver.getSessionName() + ":" + driver.getSequenceName());
		do {
			if(checkQueued.compareAndSet(true, false)) {
				try {
					callCheckForJoined();
				} catch (RuntimeException e) {
					// Unregister on failure so a later addCheckForJoined schedules a fresh task
					// instead of only setting this flag.
					synchronized (wrappers) {
						wrappers.remove(this);
					}
					throw e;
				}
			} else {
				// Rechecking the flag under the same lock addCheckForJoined holds means a request
				// arriving now is either run by this loop or, once this task is removed, gets a
				// new task.
				synchronized (wrappers) {
					if(checkQueued.get()) {
						//another check was queued meanwhile; run again
						continue;
					}
					wrappers.remove(this);
				}
				break;
			}
		} while(true);
		Log.exit(this, METHOD, driver.getSessionName() + ":" + driver.getSequenceName());
	}

	public void callCheckForJoined() {
		Collection<PairLocal> preparingPairs = Repository.pair.findPairsByDriverAndState(driver.getSessionName(), driver.getDriverName(), "Preparing", driver.getSequenceName());
		if( preparingPairs != null && preparingPairs.size() > 0 ) {
			driver.checkForJoined(preparingPairs, true);
		}
	}

	public static void addCheckForJoined(ESSGMDriver driver) {
		synchronized(wrappers) {
			ESSGMCheckForJoinedTask wrapper = new ESSGMCheckForJoinedTask(driver);
			if(wrappers.containsKey(wrapper)) {
				wrappers.get(wrapper).checkQueued.set(true);
			} else {
				wrappers.put(wrapper, wrapper);
				SchedulerService.getScheduler("CSMSEC").schedule(wrapper);
			}
		}
	}

	private static boolean sameDriver(ESSGMDriver wDriver, ESSGMDriver driver) {
		return wDriver.getSessionName().equals(driver.getSessionName()) &&
			   wDriver.getSequenceName().equals(driver.getSequenceName()) &&
			   wDriver.getDriverName().equals(driver.getDriverName());
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof ESSGMCheckForJoinedTask))
			return false;

		ESSGMCheckForJoinedTask wrapper = (ESSGMCheckForJoinedTask)obj;
		return sameDriver(wrapper.driver, driver);
	}

	@Override
	public int hashCode() {
		int code = 17;
		code = 31*code + driver.getSessionName().hashCode();
		code = 31*code + driver.getSequenceName().hashCode();
		code = 31*code + driver.getDriverName().hashCode();
		return code;
	}
}
