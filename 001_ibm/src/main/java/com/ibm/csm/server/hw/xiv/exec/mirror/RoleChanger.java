/*
 * Changes the role of a mirror scope through the remote mirroring service, translating the
 * caller's XIVMirrorRole into the service's Role once, at construction.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.MirrorScope;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;
import com.ibm.replication.hw.xiv.mirroring.Role;

/**
 * Executor to change roles.
 *
 */
public class RoleChanger extends CommandExecutor<MirrorScope> {

    private final RemoteMirroringService service;

    private final Role role;

    public RoleChanger(XIVHardwareClient theHardwareClient, RemoteMirroringService theService, XIVMirrorRole theRole) {
        super(theHardwareClient, "IWNH1678E");

        service = theService;
        // Only XIVMirrorRole.Master maps to Role.Master; every other value, including null,
        // becomes Role.Slave, and no exception is raised here.
        role = (theRole == XIVMirrorRole.Master) ? Role.Master : Role.Slave;
    }

    protected String executeCommand(MirrorScope theMirror) throws XIVException {

        return service.changeRoles(theMirror, role);
    }

}
