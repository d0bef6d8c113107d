package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.results.CmdResult;

/**
 * The Class SetPortPairingCSVCommand.
 */
public class SetPortPairingCSVCommand extends Command {
    
    /** The data. */
    private String data;
    
    /**
     * Instantiates a new sets the port pairing csv command.
     *
     * @param data the data
     */
    public SetPortPairingCSVCommand(String data) {
        this.data = data;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.storage.csm.gui.tasks.Command#doWork()
     */
    @Override
    public void doWork() {
        logger.entry("doWork");
        ESSMgrInterface essMgr = getClient().getESSMgr();
        CmdResult result = null;
        try {
            // The CSV text is passed unchanged as one string. A result is added only if the call
            // returns without a CSMException.
            result = essMgr.setPortPairingCSV(data);
            addResult(result);
        } catch (CSMException e) {
            addException(e);
        }

        logger.exit("doWork");
    }
}
