/*
 * Creates a mirror from a full Mirror description rather than a MirrorScope, delegating to the
 * remote mirroring service. The constructor keeps the service and gives the superclass the
 * hardware client and a fixed message key.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.Mirror;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;

/**
 * Executor to create a mirror.
 *
 */
public class MirrorCreator extends CommandExecutor<Mirror> {

    private final RemoteMirroringService service;

    public MirrorCreator(XIVHardwareClient theHardwareClient, RemoteMirroringService theService) {
        super(theHardwareClient, "IWNH1676E");

        service = theService;
    }

    protected String executeCommand(Mirror theMirror) throws XIVException {

        return service.createMirror(theMirror);
    }

}
