package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.results.PSTCopierCmdResult;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.system.CSMSystem;

/**
 * The Class SetPSTCopierTask.
 */
public class SetPSTCopierTask extends Command {

    /** The setEnabled. */
    private boolean setEnabled;
    
    /** The delayTime. */
    private long delayTime;
    
    /** The client. */
    private InternalClient client;

    /**
     * Instantiates a new sets the PST Copier task.
     * 
     * @param setEnabled the boolean value
     */
    public SetPSTCopierTask(boolean setEnabled) {
        this.setEnabled = setEnabled;
        // The delay is never set anywhere else, so enablePSTCopier always receives 0.
        this.delayTime = 0;
    }

    /* (non-Javadoc)
     * @see com.ibm.storage.csm.gui.tasks.Command#doWork()
     */
    @Override
    public void doWork() {
        String METHOD = "doWork";
        logger.entry(METHOD);

        // Get internal CSM client
        client = this.getClient();
        // A missing client ends the task without a result or an exception.
        if (client == null) {
            return;
        }
        PSTCopierCmdResult cmdResult = null;
        if (setEnabled) {
            cmdResult = setPSTCopierEnabled();
        } else {
            cmdResult = setPSTCopierDisabled();
        }
        // A null result means the manager call threw; the helper has already recorded the
        // exception.
        if (cmdResult == null) {
            return;
        } else {
            this.addResult(cmdResult);
        }
        logger.exit(METHOD);
    }

    /**
     * Sets the PST Copier to Enabled.
     * 
     * @return cmdResult (type PSTCopierCmdResult)
     */
    private PSTCopierCmdResult setPSTCopierEnabled() {
        String METHOD = "setPSTCopierEnabled";
        logger.entry(METHOD);
        PSTCopierCmdResult cmdResult = null;
        try {
            cmdResult = client.getPSTCopierMgr().enablePSTCopier(delayTime);
        } catch (CSMException e) {
            logger.error(METHOD, "Exception: ", e);
            this.addException(e);
        }
        // After an exception the local state is left unchanged and null is returned.
        if (cmdResult == null) {
            return cmdResult;
        }

        // set state in the hardware manager
        if (cmdResult.isSuccessful()) {
            CSMSystem.getHWManager().setPSTCopierState(true);
        }
        logger.exit(METHOD);
        return cmdResult;
    }

    /**
     * Sets the PST Copier to Disabled
     * 
     * @return cmdResult (type PSTCopierCmdResult)
     */
    private PSTCopierCmdResult setPSTCopierDisabled() {
        String METHOD = "setPSTCopierDisabled";
        logger.entry(METHOD);

        PSTCopierCmdResult cmdResult = null;
        try {
            cmdResult = client.getPSTCopierMgr().disablePSTCopier();
        } catch (CSMException e) {
            logger.error(METHOD, "Exception: ", e);
            this.addException(e);
        }
        if (cmdResult == null) {
            return cmdResult;
        }

        // set state in the hardware manager
        if (cmdResult.isSuccessful()) {
            CSMSystem.getHWManager().setPSTCopierState(false);
            // When disabling PST Copier, all DS8k systems
            // are set to Inactive
            changePSTEnabledSystemState("Inactive");
        }
        logger.exit(METHOD);
        return cmdResult;
    }

    /*
     * Sets the PST connection status of all DS8k storage systems
     * to the new state
     * 
     * @param newStatus String
     */
    private void changePSTEnabledSystemState(String newStatus) {
        // The new status is set on every system returned, with the same string for each.
        StorageSystem[] storageSystems = CSMSystem.getHWManager().getAllDS8kStorageSystems();

        for (StorageSystem system : storageSystems) {
            system.setPstConnectionStatus(newStatus);
        }
    }
}
