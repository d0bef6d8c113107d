/*
 * Adapts one remote mirroring operation, changing the designation of a mirror scope, to the
 * command executor base class. The constructor keeps the service and passes the hardware client
 * and a fixed message key up to the superclass, and executeCommand delegates to the service.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.MirrorScope;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;

/**
 * Executor to change designation.
 *
 */
public class DesignationChanger extends CommandExecutor<MirrorScope> {

    private final RemoteMirroringService service;

    public DesignationChanger(XIVHardwareClient theHardwareClient, RemoteMirroringService theService) {
        super(theHardwareClient, "IWNH1681E");

        service = theService;
    }

    protected String executeCommand(MirrorScope theMirror) throws XIVException {

        return service.changeDesignation(theMirror);
    }

}
