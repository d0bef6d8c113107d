/*
 * Turns a set of drivers into queued state checks, with one shared instance for the whole process.
 * For each driver, runStateChecks builds a hyperswap check when the driver qualifies and a plain
 * state check otherwise, and it skips drivers whose check is already queued. The remaining drivers
 * pass through StateChangePriorityQueue, and their checks are added to the single processor queue
 * in the order it yields.
 */
package com.ibm.csm.server.session.events;

import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.server.db.objects.DriverIdentifier;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.driver.ESSHSIBDriver;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.server.session.zos.ZOSConnectionFinder;
import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;

import java.util.HashSet;
import java.util.Set;

public class StateCheckRunner {
    
    /**
     * A single processor is held by the single instance, so every caller shares one queue of
     * checks.
     */
    private DeviceChangeEventStateCheckProcessor checksQueue = new DeviceChangeEventStateCheckProcessor();
    
    private StateCheckRunner() {}
    
    /**
     * The JVM initializes the holder class on the first getInstance call, which gives a lazy,
     * thread-safe singleton without locking.
     */
    private static class StateCheckRunnerHolder { 
        public static final StateCheckRunner INSTANCE = new StateCheckRunner();
    }

    public static StateCheckRunner getInstance() {
        return StateCheckRunnerHolder.INSTANCE;
    }
    
    public void runStateChecks(Set<DriverLocal> drivers) {
        if (drivers == null || drivers.isEmpty()) {
            return;
        }
        
        // don't add checks that are already in the queue
        Set<DriverLocal> filteredDrivers = new HashSet<DriverLocal>();
        for (DriverLocal driver : drivers) {
            // The duplicate test relies on Check equality, so each check is built exactly as it is
            // when it is queued below.
            DeviceChangeEventStateCheckProcessor.Check c = null;
            if (isHyperswapDriver(driver)) {
                c = new DeviceChangeEventStateCheckProcessor.HSIBCheck(new DriverIdentifier(driver));
            } else {
                c = new DeviceChangeEventStateCheckProcessor.StateCheck(new DriverIdentifier(driver));
            }
            if (!checksQueue.contains(c)) {
                filteredDrivers.add(driver);
            }
        }
        
        // The HashSet loses any input order; the priority queue imposes the order in which checks
        // are queued.
        StateChangePriorityQueue driversInProrityOrder = new StateChangePriorityQueue(filteredDrivers);
        
        // queue the checks in priority order
        for (DriverLocal driver : driversInProrityOrder) {
            DeviceChangeEventStateCheckProcessor.Check c = null;
            if (isHyperswapDriver(driver)) {
                c = new DeviceChangeEventStateCheckProcessor.HSIBCheck(new DriverIdentifier(driver));
            } else {
                c = new DeviceChangeEventStateCheckProcessor.StateCheck(new DriverIdentifier(driver));
            }
            checksQueue.add(c);
        }
    }
    
    private boolean isHyperswapDriver(DriverLocal driver) {
        // A session without a state manager is treated as not hyperswap, so its driver gets a
        // plain StateCheck.
        StateMgr stmgr = StateMgr.getStateMgr(driver.getSessionName());
        if (stmgr == null) {
            return false;
        }
        Sequence sequence = stmgr.getCopyRules().getSequence(driver.getSequenceName());

        IZOSConnectionMonitor zConn = ZOSConnectionFinder.findZOSConnectionForSessionBySysplex(driver.getSessionName(), stmgr);
        // When z/OS is not connected, short-circuiting returns false without consulting the driver
        // or the sequence.
        return ZOSUtility.isConnectedTozOS(zConn)
                &&
            (
                driver.getCgInfo() instanceof ESSHSIBDriver
                ||
                (
                    sequence.isHyperswapable() && ZOSHyperswapManager.getInstance().isManageableByHyperswap(stmgr.getSessionInfo(), sequence.getName())
                )
            );
    }
}
