/*
 * Deactivates one mirror scope by delegating to the remote mirroring service inside the command
 * executor base class. VolumeMirrorDeactivator in this package passes the same message key to the
 * superclass but works on a batch of volume names.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.MirrorScope;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;

/**
 * Executor to deactivate a mirror.
 *
 */
public class MirrorDeactivator extends CommandExecutor<MirrorScope> {

    private final RemoteMirroringService service;

    public MirrorDeactivator(XIVHardwareClient theHardwareClient, RemoteMirroringService theService) {
        super(theHardwareClient, "IWNH1677E");

        service = theService;
    }

    protected String executeCommand(MirrorScope theMirror) throws XIVException {

        return service.deactivateMirror(theMirror);
    }

}
