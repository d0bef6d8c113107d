/*
 * Creates a schedule through the remote mirroring service, taking a String as its command data and
 * an Interval fixed at construction.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.Interval;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;

/**
 * Executor to create a schedule.
 *
 */
public class ScheduleCreator extends CommandExecutor<String> {

    private final RemoteMirroringService service;

    private final Interval interval;

    public ScheduleCreator(XIVHardwareClient theHardwareClient, RemoteMirroringService theService, Interval theInterval) {
        super(theHardwareClient, "IWNH1675E");

        service = theService;
        interval = theInterval;
    }

    protected String executeCommand(String theVolumeName) throws XIVException {

        // The stored interval is reused unchanged for every call, so one instance creates
        // schedules with identical intervals for each name it is given.
        return service.createSchedule(theVolumeName, interval);
    }

}
