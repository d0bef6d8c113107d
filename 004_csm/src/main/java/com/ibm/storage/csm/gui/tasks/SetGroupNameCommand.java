/*
 * Assigns a list of sessions to one session group through the session manager and records the
 * outcome.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.results.RMCmdResult;

import java.util.ArrayList;
import java.util.List;

public class SetGroupNameCommand extends Command {

    String groupName;
    List<String> sessionNames;
    public SetGroupNameCommand(String groupName, String[] sessionNames) {
        this.groupName = groupName;
        // The array is copied element by element into a new list, the form that setSessionGroup
        // receives; later changes to the caller's array do not reach this command.
        this.sessionNames = new ArrayList<String>();
        for (String name : sessionNames) {
            this.sessionNames.add(name);
        }
    }

    @Override
    public void doWork() {
        logger.entry("doWork");
        SessionMgrInterface sMgr = getClient().getSessionMgr();
        RMCmdResult setResult = null; 
        try {
            setResult = sMgr.setSessionGroup(sessionNames, groupName);
        } catch (CSMException e) {
            // On failure the exception is recorded and the method returns before the exit log; a
            // null result is not recorded either.
            addException(e);
            return;
        }
        if (null != setResult) {
            addResult(setResult);
        }
        logger.exit("doWork");
    }
}
