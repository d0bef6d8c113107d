/*
 * Asks the server, through the system manager of the task's client connection, to sync its
 * certificate with the given authentication server, using the address, port text and credentials
 * stored by the constructor; the returned result, or an error result built from a CSMException, is
 * recorded.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.SystemMgrInterface;
import com.ibm.csm.common.results.CmdResult;

/**
 * Sync the server's certificate with the given authentication server
 * 
 * 
 */
public class SyncServerCommand extends Command
{
    String ip;

    String port;

    String username;

    String password;

    /**
     * Constructor
     * 
     * @param ip
     * @param port
     * @param username
     * @param password
     */
    public SyncServerCommand(String ip, String port, String username, String password)
    {
        this.ip = ip;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    @Override
    public void doWork()
    {
        logger.entry("doWork");

        CmdResult syncResult = null;
        syncResult = new CmdResult();
        SystemMgrInterface systemMgr = this.getClient().getSystemMgr();

        try
        {
            // A non-numeric port makes parseInt throw NumberFormatException, which escapes this
            // catch and is only logged by Task.work, so no result is added.
            syncResult = systemMgr.syncCertToAuthServer(ip, Integer.parseInt(port), username, password);
            this.addResult(syncResult);
        }
        catch (CSMException e)
        {
            this.addException(e);
        }

        logger.exit("doWork");
    }
}
