/*
 * Assigns a named schedule to a mirror scope through the remote mirroring service. The schedule
 * name is fixed per executor instance, and the same name is applied to every scope the executor
 * runs on.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.MirrorScope;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;

/**
 * Executor to change the schedule
 *
 */
public class ScheduleChanger extends CommandExecutor<MirrorScope> {

    private final RemoteMirroringService service;

    private final String scheduleName;

    public ScheduleChanger(XIVHardwareClient theHardwareClient, RemoteMirroringService theService,
        String theScheduleName) {
        // ScheduleIntervalChanger passes this same message key to the superclass.
        super(theHardwareClient, "IWNH1683E");

        service = theService;
        scheduleName = theScheduleName;
    }

    protected String executeCommand(MirrorScope theMirror) throws XIVException {

        return service.changeSchedule(theMirror, scheduleName);
    }

}
