/*
 * Deactivates mirrors for several volumes in one service call, first turning each volume name into
 * a VolumeScope. The base class produces a single hardware result, and the overridden
 * processResults wraps it in an overall result that repeats it once per volume name.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;
import com.ibm.replication.hw.xiv.mirroring.VolumeScope;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Executor to deactivate multiple volume mirrors.
 *
 */
public class VolumeMirrorDeactivator extends CommandExecutor<Collection<String>> {

    private final RemoteMirroringService service;

    public VolumeMirrorDeactivator(XIVHardwareClient theHardwareClient, RemoteMirroringService theService) {
        super(theHardwareClient, "IWNH1677E");

        service = theService;
    }

    protected String executeCommand(Collection<String> theVolumeNames) throws XIVException {

        // Names are converted in iteration order, and an empty collection yields an empty list
        // that is still passed to the service.
        ArrayList<VolumeScope> vols = new ArrayList<VolumeScope>(theVolumeNames.size());
        for (String volName : theVolumeNames) {
            vols.add(new VolumeScope(volName));
        }

        return service.deactivateMirror(vols);
    }

    @Override
    protected CommandResult processResults(String theResponse, String theCmdFailedMsgID,
        Collection<String> theData) {

        CommandResult hwResult = super.processResults(theResponse, theCmdFailedMsgID, theData);
        CommandResult theOverallResult = new CommandResult();
        // The overall result gets a message key only when the hardware result failed; otherwise no
        // key is set here.
        if (!hwResult.isSuccessful()) {
            theOverallResult.setMsgKey("IWNH1001E");
        } // if

        // Going to set mirror results to all the same
        ArrayList<CommandResult> pairResults = new ArrayList<CommandResult>(theData.size());
        // Each slot holds the same object, so three volume names give an array of three references
        // to one hwResult.
        for (int i = 0; i < theData.size(); i++) {
            pairResults.add(hwResult);
        } // for
        theOverallResult.setTheResults(pairResults.toArray(new CommandResult[pairResults.size()]));

        return theOverallResult;
    }

}
