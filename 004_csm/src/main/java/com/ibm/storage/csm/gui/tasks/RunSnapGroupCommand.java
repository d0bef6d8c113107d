/*
 * Runs one snapshot-group command, described by a SnapGroupCommandContext, through the session
 * manager and records its result. When the client is missing or the call fails, it records the
 * exception instead.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.command.SnapGroupCommandContext;
import com.ibm.csm.common.results.RMCmdResult;

public class RunSnapGroupCommand extends Command {

    private SnapGroupCommandContext context;

    public RunSnapGroupCommand(SnapGroupCommandContext context) {
        this.context = context;
    }

    @Override
    public void doWork() {
        logger.entry("doWork");

        InternalClient client = getClient();
        // A null client is recorded as an IllegalArgumentException, and doWork returns early,
        // skipping the exit log.
        if (client == null) {
            addException(new IllegalArgumentException("client is null"));
            return;
        }
        try {
            RMCmdResult result = null;
            result = client.getSessionMgr().runSnapGroupCommand(context);
            addResult(result);
            setOutput("");
        } catch (CSMException csme) {
            logger.error("doWork", "CSM Client error occurred.", csme);
            addException(csme);
        } catch (Exception e) {
            // The context supplies the command name for this message; CSM client errors are caught
            // first and logged with a generic message instead.
            logger.error("doWork", "An error occurred while running " + context.getCommand(), e);
            addException(e);
        }
        logger.exit("doWork");
    }
}
