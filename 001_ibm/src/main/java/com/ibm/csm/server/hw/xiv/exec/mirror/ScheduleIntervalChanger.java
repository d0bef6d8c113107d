/*
 * Changes the interval of a schedule through the remote mirroring service, taking a String as
 * command data and an Interval fixed at construction.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.Interval;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;

/**
 * Executor to change the interval of a schedule.
 *
 */
public class ScheduleIntervalChanger extends CommandExecutor<String> {

    private final RemoteMirroringService service;

    private final Interval interval;

    public ScheduleIntervalChanger(XIVHardwareClient theHardwareClient, RemoteMirroringService theService,
        Interval theInterval) {
        // ScheduleChanger passes this same message key to the superclass.
        super(theHardwareClient, "IWNH1683E");

        service = theService;
        interval = theInterval;
    }

    protected String executeCommand(String theVolumeName) throws XIVException {

        // Every call applies the one stored interval, whatever name it is given.
        return service.changeScheduleInterval(theVolumeName, interval);
    }

}
