/*
 * Turns the heartbeat setting on or off through the session manager and records the result. It
 * then removes cached GUIXMLResult entries stored under the "RM_HEARTBEAT" key.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.system.CacheManager;

/**
 * The Class SetESSHeartbeatCommand.
 */
public class SetESSHeartbeatCommand extends Command {

    /** The heartbeat. */
    private boolean heartbeat = true;


    /**
     * Instantiates a new sets the ess heartbeat command.
     *
     * @param heartbeat the heartbeat
     */
    public SetESSHeartbeatCommand(boolean heartbeat) {
        this.heartbeat = heartbeat;

    }

    /* (non-Javadoc)
     * @see com.ibm.storage.csm.gui.tasks.Command#doWork()
     */
    @Override
    public void doWork() {
        logger.entry("doWork - heartbeat = " + heartbeat);
        try {
            RMCmdResult heartbeatResult = getClient().getSessionMgr().setHeartbeat(heartbeat);
            addResult(heartbeatResult);
            // The cache is cleared only after setHeartbeat returns normally. On a CSMException or
            // SecurityException the cached entries stay, and the exception is recorded instead.
            CacheManager.removeAll("RM_HEARTBEAT", GUIXMLResult.class);
        } catch (CSMException | SecurityException csme) {
            logger.error("doWork", "Failed to set the heartbeat due to: ", csme);
            addException(csme);
        }
    }
}
