package com.ibm.csm.server.hw.svc;

import com.ibm.csm.common.communication.GMHistoryChangeEvent;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.SVCGMDriver;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is responsible for calling in to perform the Data Exposure check for Global Mirror with Change
 * Volume (GMCV). It is scheduled at a particular interval and run.
 */
public class SVCDataExposureMonitor implements Work {
	
	private AtomicBoolean isRunning = new AtomicBoolean(false);
	
	private static final String SVC_DATA_EXPOSURE_INTERVAL_PROP = "hw.svc.gmcv.dataExposureInterval";
	private static final int SVC_DATA_EXPOSURE_INTERVAL_DEFAULT = 30;
	
	private static final String SVC_GM_CONTROL_CLASS = "SVCGM";
	/**
	 * The thread-safe map of active CGs.
	 * <CG NAME, SESSION NAME>
	 */
	private ConcurrentHashMap<String, String> monitoredCGs = new ConcurrentHashMap<String, String>();
	
	/**
	 * Constructor which sets up the schedule and discovers the existing sessions to monitor.
	 */
	public SVCDataExposureMonitor() {
		// Scheduling starts now, before discovery; isRunning is set last, so a tick fired during
		// construction does nothing.
		setupDataExposureMonitorSchedule();
		discoverExistingSessions();
		this.isRunning.set(true);
	}
	
	/**
	 * Creates and sets up the data exposure schedule using the SchedulerService.
	 */
	private void setupDataExposureMonitorSchedule() {
		int monitorIntervalTime = getSVCDateExposureIntervalTime();
		SchedulerService schedulerService = SchedulerService.getScheduler("CSMSEC");
		// The interval is configured in seconds, so the default 30 becomes 30000 ms; the long
		// literal keeps large settings from overflowing int.
		schedulerService.schedule(this, System.currentTimeMillis(), monitorIntervalTime * 1000L);
	}
	
	private void discoverExistingSessions(){
		final String METHOD = "discoverExistingSessions";

		// Only a server that can process updates preloads CGs; otherwise the map starts empty and
		// is filled only through addCGToMonitor.
		if(CSM.getHaManager().canLocalProcessUpdates()){
			
			Collection<DriverLocal> drivers = Repository.driver.findAllDriversByControlClass(SVC_GM_CONTROL_CLASS);
			for(DriverLocal driver : drivers) {
				if (driver.getCgInfo() instanceof SVCGMDriver) {
					SVCGMDriver svcGMDriver = (SVCGMDriver) driver.getCgInfo();
					// CGs with no hardware consistency group name are skipped, since
					// ConcurrentHashMap rejects null keys.
					if (svcGMDriver.isChangeVolumeCapable() && driver.getHwConsistencyGroupName() != null) {
						Log.debug(this, METHOD, "Discovered driver for "+ driver.getHwConsistencyGroupName());
						addCGToMonitor(driver.getHwConsistencyGroupName(), driver.getSessionName());
					}
				}
			}
		}
		
	}

	/**
	 * Posts a history change event for each monitored CG whose session is prepared and using
	 * change volumes, and removes CGs whose sessions no longer need to be monitored.
	 */
	@Override
	public void work() {
		final String METHOD = "work";
		if(isRunning.get())
		{
			// Removing entries while iterating keySet is allowed on ConcurrentHashMap; the
			// iterator is weakly consistent and does not throw.
			for(String cg: monitoredCGs.keySet()) {
				
				StateMgr stateMgr = StateMgr.getStateMgr(monitoredCGs.get(cg));
				// A CG whose session has no StateMgr stays in the map and is checked again on the
				// next tick.
				if(stateMgr != null) {
					String sessionState = stateMgr.getState();
					boolean isUsingChangeVols = SVCGMDriver.isUsingChangeVolumes(
							stateMgr.getCopyRules());
					// Events are posted only in Prepared with change volumes. Preparing and
					// Suspended keep the CG without posting; any other state, or no change
					// volumes, removes it.
					if("Prepared".equals(sessionState) && isUsingChangeVols) {
						EventService.postEvent(new GMHistoryChangeEvent(cg));
					} else if (!("Preparing".equals(sessionState) ||
										"Suspended".equals(sessionState)) ||
								!isUsingChangeVols) {
						Log.info(this, METHOD, "Removing CG " + cg + " in session "
								+ monitoredCGs.get(cg) + ". State is " + sessionState +
								" - is using change vols: " + isUsingChangeVols);
						removeCGFromMonitor(cg);
					}
				}
			}
		}
	}
	
	/**
	 * Get the SVC Time Interval for GMCV Data Exposure Tracking Monitor defined (in seconds). The default is 30 seconds.
	 * @return int to represent the time interval, in seconds,
	 */
	public static int getSVCDateExposureIntervalTime() {
		
		int monitorIntervalTime = CSMConfiguration.get(SVC_DATA_EXPOSURE_INTERVAL_PROP, SVC_DATA_EXPOSURE_INTERVAL_DEFAULT);
		
		return monitorIntervalTime;
	}
	
	/**
	 * Adds a new CG to the monitoring list.
	 * @param cgName cgName of the CG to add
	 */
	public void addCGToMonitor(String cgName) {

		final String METHOD = "addCGToMonitor";
		Log.entry(this, METHOD, "Adding " + cgName + " to monitor.");
		Collection<DriverLocal> driverCollection = Repository.driver.findDriversByCG(cgName);
		if(driverCollection.size() < 1) {
			Log.error(this, METHOD, "Did not find driver for CG, not adding to monitor" + cgName);
			return;
		}
		String sessionName = null;
		// If several SVCGMDriver entries match, the last one's session wins.
		for(DriverLocal driver :  driverCollection) {
			if (driver.getCgInfo() instanceof SVCGMDriver) {
				sessionName = driver.getSessionName();
			}
		}
		
		if(sessionName == null) {
			Log.error(this, METHOD, "Did not find SVC GM driver from drivers for CG " + cgName);
			return;
		}
		
		// put replaces any session already recorded for the same CG name.
		monitoredCGs.put(cgName, sessionName);
			
		Log.exit(this, METHOD);
	}
	
	/**
	 * Adds a new CG to the monitoring list.
	 * @param cgName cgName of the CG to add
	 * @param sessionName the name of the session to which the CG belongs.
	 */
	private void addCGToMonitor(String cgName, String sessionName) {
		// Used during discovery, where the session is already known from the driver, so the
		// repository lookup is skipped.
		monitoredCGs.put(cgName, sessionName);
	}
	
	/**
	 * Sets isRunning to false, clears the monitored CGs and cancels the schedule.
	 */
	public void stopMonitoring() {
		// Cleared first so any tick starting after this returns without touching the map;
		// isRunning is set true only in the constructor, so a stopped instance stays stopped.
		isRunning.set(false);
		monitoredCGs.clear();
		SchedulerService schedulerService = SchedulerService.getScheduler("CSMSEC");
		schedulerService.cancel(this);
	}
	
	/**
	 * Removes a CG from the monitoring list.
	 * @param cgName cgName of the CG to remove
	 */
	public void removeCGFromMonitor(String cgName) {
		final String METHOD = "removeCGFromMonitor";
		Log.entry(this, METHOD, "Removing " + cgName + " from monitor.");
		// Removing a CG that is not monitored does nothing.
		monitoredCGs.remove(cgName);
		Log.exit(this, METHOD);
	}
}
