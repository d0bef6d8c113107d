/*
 * Deletes a mirror scope through the remote mirroring service, carrying a force flag that is fixed
 * at construction.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.MirrorScope;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;

/**
 * Executor to delete a mirror.
 *
 */
public class MirrorDeleter extends CommandExecutor<MirrorScope> {

    private final RemoteMirroringService service;

    /**
     * Passed unchanged as the second argument of deleteMirror on every execution, and it cannot
     * change after construction.
     */
    private final boolean forceOnSlave;

    public MirrorDeleter(XIVHardwareClient theHardwareClient, RemoteMirroringService theService) {
        // The short form delegates with forceOnSlave set to false, so both constructors share one
        // initialisation path.
        this(theHardwareClient, theService, false);
    }

    public MirrorDeleter(XIVHardwareClient theHardwareClient, RemoteMirroringService theService,
        boolean theForceOnSlave) {
        super(theHardwareClient, "IWNH1680E");

        service = theService;
        forceOnSlave = theForceOnSlave;
    }

    protected String executeCommand(MirrorScope theMirror) throws XIVException {

        return service.deleteMirror(theMirror, forceOnSlave);
    }

}
