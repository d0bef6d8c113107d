/*
 * Changes the recovery point objective of a mirror scope through the remote mirroring service,
 * using one integer chosen at construction.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.MirrorScope;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;

/**
 * Change the recovery point objective of a mirror pair.
 *
 */
public class RPOChanger extends CommandExecutor<MirrorScope> {

    private final RemoteMirroringService service;

    private final int rpo;

    public RPOChanger(XIVHardwareClient theHardwareClient, RemoteMirroringService theService, int theRpo) {
        super(theHardwareClient, "IWNH1684E");

        service = theService;
        rpo = theRpo;
    }

    protected String executeCommand(MirrorScope theMirror) throws XIVException {

        // The single stored rpo value is passed for both RPO arguments of changeRpo, so an
        // executor built with 30 sends 30 and 30.
        return service.changeRpo(theMirror, rpo, rpo);
    }

}
