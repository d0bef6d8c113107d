/*
 * Deletes SNMP managers through the client's SNMP agent manager, either one given hostname and
 * port or, when hostList is set, each encoded entry of that list. Every deletion's result or
 * exception is recorded on the command, so one failing entry does not stop the rest.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.SnmpAgentMgrInterface;
import com.ibm.csm.common.results.RMCmdResult;

public class DeleteSnmpCommand extends Command
{
    private String hostname = null;
    private Integer port = null;
    private String[] hostList = null;
    
          
    public DeleteSnmpCommand(String[] hostList)
    {
        this.hostList = hostList;
    }
    
	public DeleteSnmpCommand(String hostname, String port)
	{
		// Integer.valueOf throws NumberFormatException here, at construction, when the port text
		// is not a decimal number.
		this(hostname, Integer.valueOf(port));
	}
	
    public DeleteSnmpCommand(String hostname, Integer port)
    {
        this.hostname = hostname;
        this.port = port;
    }

    @Override
    public void doWork()
    {
        logger.entry("doWork");
        SnmpAgentMgrInterface snmpMgr = getClient().getSnmpMgr();
        
        RMCmdResult snmpManagersResult = null;
        if (hostList == null)
        {
            try
            {
                addResult(snmpMgr.deleteSNMPManager(hostname, port));
            }
            catch (CSMException e)
            {
                addException(e);
            }
            logger.exit("doWork");
            return;
        }
        for (String host: hostList)
        {
            // Entries are split on "::": "srv::162" deletes "srv" at port 162, while
            // "xhttp::srv::162", whose first part ends in "http", becomes host "xhttp:srv" at port
            // 162.
            String[] hostpair = host.split("::");
            try
            {
                if (hostpair[0].endsWith("http"))
                {
                    snmpManagersResult = snmpMgr.deleteSNMPManager(hostpair[0] + ":" + hostpair[1], Integer.parseInt(hostpair[2]));
                }
                else
                {
                    snmpManagersResult = snmpMgr.deleteSNMPManager(hostpair[0], Integer.parseInt(hostpair[1]));
                }
                logger.debug("addSnmpManager", "hostName ==" + this.hostname + ",port==" + this.port);
            }
            catch (CSMException e)
            {
                addException(e);
                // Moving on to the next entry means a failed deletion adds no result; only
                // successful calls reach addResult.
                continue;
            }
            catch (NumberFormatException e)
            {
                addException(e);
                continue;
            }
            addResult(snmpManagersResult);
        }
        logger.exit("doWork");
    }

}
