package com.ibm.csm.server.hw.svc;

import com.ibm.csm.server.db.objects.DriverIdentifier;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.SVCGMDriver;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * This is used to monitor when the aux change volumes have changed from offline to stopped[Un/disabled]
 * to decide when to complete. It completes the addChangeVolume command once the saved stopped state
 * of the aux change volumes matches the current one.
 * 
 * It will remove itself from the scheduler on completion. 
 * 
 */
public class SVCAddChangeVolumePoller implements Work {

	private final String driverName;
	private final String sessionName;
	private final String sequenceName;
	
	private final AtomicBoolean isRunning = new AtomicBoolean(false);

	public SVCAddChangeVolumePoller(String driverName, String sessionName, String sequenceName) {
		this.driverName = driverName;
		this.sessionName = sessionName;
		this.sequenceName = sequenceName;
	}
	
	@Override
	public void work() {
		final String METHOD = "work";
		// compareAndSet skips an overlapping tick instead of blocking, so the scheduler thread is
		// never held while an earlier work() is still running.
		if (this.isRunning.compareAndSet(false, true)) {
			try {
				// Find the driver
				DriverIdentifier driverId = new DriverIdentifier(sessionName, sequenceName, driverName);
				SVCGMDriver driver = (SVCGMDriver)driverId.getDriverControl();
				// It has completed when not offline in update[prepare] and
				// not offline in prepared[processing prior sync]
				if (driver.isAuxCVStoppedState(false) == driver.isAuxCVStoppedState(true)) {
					// The finally block cancels and clears the poller even if completion throws,
					// so a failing completion is not retried on every tick.
					try {
						driver.addChangeVolumePollerComplete();
					}
					finally {
						SchedulerService.getScheduler("CSMSEC").cancel(this);
						driver.clearSVCAddChangeVolumePoller();
					}
				}				
			}
			finally {
				// Reset in finally so a thrown lookup or cast does not leave every later tick
				// skipped as already running.
				this.isRunning.set(false);
			}
		}
		else {
			Log.trace(this, METHOD, "Poller already running!");
		}
	}
}
