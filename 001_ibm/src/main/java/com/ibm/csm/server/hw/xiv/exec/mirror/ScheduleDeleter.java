/*
 * Deletes a schedule through the remote mirroring service, taking a String as the command data.
 * The constructor stores the service and hands the hardware client and a fixed message key to the
 * superclass.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;

/**
 * Executor to delete a schedule.
 *
 */
public class ScheduleDeleter extends CommandExecutor<String> {

    private final RemoteMirroringService service;

    public ScheduleDeleter(XIVHardwareClient theHardwareClient, RemoteMirroringService theService) {
        super(theHardwareClient, "IWNH1682E");

        service = theService;
    }

    protected String executeCommand(String theVolumeName) throws XIVException {

        return service.deleteSchedule(theVolumeName);
    }

}
