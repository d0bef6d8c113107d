/*
 * Runs a named command against one copy session, then refreshes path information on the ESS
 * storage systems that the session uses. doWork gets the client and asks buildOptions whether the
 * command needs XIV-specific options. It runs the command with or without those options, then
 * walks the session's storage systems. The command result is recorded only after that refresh
 * loop, so an exception during the refresh is recorded instead of the result.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.xiv.XIVDeletionPriority;
import com.ibm.csm.common.options.CreateSnapShotOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.RestoreOptions;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.storage.csm.gui.hw.ESSStorageSystem;
import com.ibm.storage.csm.gui.hw.StorageDeviceHandler;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.hw.results.HWQueryResult;
import com.ibm.storage.csm.gui.servlet.AbstractRequestHandler;
import com.ibm.storage.csm.system.CSMSystem;

import java.util.Map;

/**
 * The Class RunSessionCmdCommand.
 */
public class RunSessionCmdCommand extends Command {  
   
    /** The session. */
    private String session = null;
    
    /** The cmd. */
    private String cmd = "";
    
    /** The parms. */
    private Map<String, String[]> parms = null;
    
    /**
     * Instantiates a new run session cmd command.
     *
     * @param session the session
     * @param cmd the cmd
     * @param parms the parms
     */
    public RunSessionCmdCommand(String session, String cmd, Map<String, String[]> parms) {
        
        // The map is kept as given; buildOptions reads "options", "snapGroup" and "snapPriority"
        // from it, and a null map means no options are built.
        this.session = session;
        this.cmd = cmd;
        this.parms = parms;
    }
    
    /* (non-Javadoc)
     * @see com.ibm.storage.csm.gui.tasks.Command#doWork()
     */
    @Override
    public void doWork() {
        String METHOD = "doWork";
        logger.entry(METHOD);
        
        InternalClient client = getClient();
        // Without a client nothing can run, so the failure is recorded as an exception and doWork
        // returns before the exit log.
        if (client == null) {
            addException(new IllegalArgumentException("client is null"));
            return;
        }
        try 
        {
           RMCmdResult result = null;
           // A null from buildOptions selects the two-argument runCommand overload, so non-XIV
           // sessions and commands without options use the plain call.
           Options opts = buildOptions(client);
           if(opts == null)
               result = client.getSessionMgr().runCommand(session, cmd);
           else
               result = client.getSessionMgr().runCommand(session, cmd, opts);

            // The refresh runs after the command regardless of its outcome, because the command
            // result is not inspected here.
            HWQueryResult qResult = StorageDeviceHandler.getSystems(session);
            if (qResult != null) {
                // Devices are walked only when the query's result type is 0; any other type skips
                // the refresh without logging, while a null query or a null ID list is logged as
                // an error.
                if (qResult.getResultType() == 0) {
                    String[] devices = qResult.getElementIDs();
                    if (devices != null) {
                        for (int i = 0; i < devices.length; i++) {
                            StorageSystem ss = CSMSystem.getHWManager().getStorageSystem(devices[i]);
                            if (ss != null) {
                                // Only ESSStorageSystem instances get their path info refreshed;
                                // other known system types are passed over without a log entry.
                                if (ss instanceof ESSStorageSystem) {
                                    logger.debug(METHOD, "Refreshing path information on " + devices[i]);
                                    ((ESSStorageSystem) ss).refreshPathInfo();
                                }
                            } else {
                                logger.error(METHOD, "Query for storage systems used by session returned unknown storage system: " + devices[i]);
                            }
                        }
                    } else {
                        logger.error(METHOD, "List of storage systems used by session is null");
                    }
                }
            } else {
                logger.error(METHOD, "Query for storage systems used by session returned null");
            }

            // Output is set to an empty string; the command's outcome is carried by the recorded
            // result.
            addResult(result);
            setOutput("");
        } catch (CSMException csme) {
            logger.error(METHOD, "CSM Client error occurred.", csme);
            addException(csme);
        } catch (Exception e) {
            logger.error(METHOD, "An error occurred while running " + cmd, e);
            addException(e);
        }
        logger.exit(METHOD);
    }
    
    /**
     * Builds the options.
     *
     * @param client the client
     * @return the options
     */
    private Options buildOptions(InternalClient client) {
        // Returning null means the plain runCommand is used. This happens for a null parameter
        // map, for a session whose supported hardware has no "XIV" entry (compared
        // case-insensitively), and for any command other than "Restore" or "Create Snapshot". It
        // also happens for a snapshot request with neither group nor priority.
        Options ret = null;
        //Check to see if the session is of type XIV
        boolean isXIV = false;
        if (parms == null)
            return ret; 
        String[] supportedHW = csmSystem.getSession(session).getSupportedHW();
        for (String hw : supportedHW) {
            if (hw.equalsIgnoreCase("XIV")) {
                isXIV = true;
                break;
            }
        }
        if (!isXIV)
            return ret;
        
        if ("Restore".equals(cmd)) {
            // For "Restore" the snapshot group name comes from the "options" parameter, not
            // "snapGroup", and is passed on exactly as getArg returns it.
            String snapgrpName = AbstractRequestHandler.getArg(parms, "options");
            ret = new RestoreOptions(snapgrpName);
        } else if ("Create Snapshot".equals(cmd)) {
            String snapgrpName = AbstractRequestHandler.getArg(parms, "snapGroup");
            String priority = AbstractRequestHandler.getArg(parms, "snapPriority");
            if (snapgrpName == null && priority == null)
                return null;
            // When only a priority was given, the group name becomes an empty string, so
            // CreateSnapShotOptions never receives a null name.
            if (snapgrpName == null)
                snapgrpName = "";
            XIVDeletionPriority p = null;
            if (priority != null) {
                p = XIVDeletionPriority.fromString(priority);
                // A priority string that fromString maps to PRIORITY_UNKNOWN is treated like no
                // priority. For example, "snapPriority" set to such a value with no group yields
                // name "" and priority null.
                if (p == XIVDeletionPriority.PRIORITY_UNKNOWN) {
                    logger.debug("buildOptions", "User provided an invalid priority. Setting to XIV Default.");
                    p = null;
                }
            }
            ret = new CreateSnapShotOptions(snapgrpName, p);
        }
        return ret;
    }
}
