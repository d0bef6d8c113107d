package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.SnmpAgentMgrInterface;
import com.ibm.csm.common.results.RMCmdResult;

/**
 * Adds an SNMP manager (trap destination) to the server.
 *
 */
public class AddSnmpCommand extends Command 
{

    private String hostname;
    private Integer port;

    /**
     * the constructor AddSnmpCommand
     * @param hostname 
     * the trap destination host name
     * @param port
     * the port associated with above hostname(trap destination)
     */
    public AddSnmpCommand(String hostname, String port) {
        this.hostname = hostname;
        // A non-numeric or null port string throws NumberFormatException here, before doWork runs.
        this.port = Integer.valueOf(port);
    }
    
    /**
     * the constructor AddSnmpCommand
     * @param hostname 
     * the trap destination host name
     * @param port
     * the port associated with above hostname(trap destination)
     */
    public AddSnmpCommand(String hostname, Integer port) {
        this.hostname = hostname;
        this.port = port;
    }

    /**
     * Adds a SNMP manager.
     * @see com.ibm.storage.csm.gui.tasks.Command#doWork()
     */
    @Override
    public void doWork() {
        logger.entry("doWork");

        SnmpAgentMgrInterface snmpMgr = getClient().getSnmpMgr();

        RMCmdResult snmpManagersResult = null;
        try {
            snmpManagersResult = snmpMgr.addSNMPManager(hostname, port);
            logger.debug("addSnmpManager", "hostName ==" + hostname + ",port==" + port);
            
        } catch (CSMException e) {
            // On failure only the exception is recorded. No result is added, and the exit is not
            // logged.
            addException(e);
            return;
        }
        addResult(snmpManagersResult);

        logger.exit("doWork");
    }
}
