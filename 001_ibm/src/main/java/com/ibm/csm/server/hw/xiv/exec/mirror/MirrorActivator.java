/*
 * Activates a mirror scope through the remote mirroring service, fitted into the command executor
 * base class. The constructor stores the service and passes the hardware client with a fixed
 * message key to the superclass.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.MirrorScope;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;

public class MirrorActivator extends CommandExecutor<MirrorScope> {

    private final RemoteMirroringService service;

    public MirrorActivator(XIVHardwareClient theHardwareClient, RemoteMirroringService theService) {
        super(theHardwareClient, "IWNH1674E");

        service = theService;
    }

    protected String executeCommand(MirrorScope theMirror) throws XIVException {

        return service.activateMirror(theMirror);
    }

}
