/*
 * Sets consistency-group names on role pairs of each given session. It makes one session-manager
 * call per session and field, and records every returned result.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.SessionMgrInterface;

import java.util.HashMap;

public class SetHardwareCGNamesCommand extends Command {

    private String[] sessionNames;
    private HashMap<String, String> fields;

    /**
     * Instantiates a new sets the hardware cg names command.
     * 
     * @param sessionNames the session names
     * @param fields the fields
     */
    public SetHardwareCGNamesCommand(String[] sessionNames, HashMap<String, String> fields) {
        // Each key in fields is passed as the role-pair argument and its value as the name to set.
        this.sessionNames = sessionNames;
        this.fields = fields;
    }

    /* (non-Javadoc)
     * @see com.ibm.storage.csm.gui.tasks.Command#doWork()
     */
    @Override
    public void doWork() {
        SessionMgrInterface sMgr = getClient().getSessionMgr();
        for (String sessionName : sessionNames) {
            // The try sits inside the session loop, so a CSMException skips only the remaining
            // fields of that session before moving on to the next one. For example, two sessions
            // and three fields give up to six results.
            try {
                logger.entry("setHardwareCGNamesCommand");
                for (String field : fields.keySet()) {
                    addResult(sMgr.setSessionRolePairCGName(sessionName, field, fields.get(field)));
                }
                logger.exit("setHardwareCGNamesCommand");
            } catch (CSMException e) {
                logger.error("doWork", "An error occurred while setting Consistency Group Names for session: " + sessionName, e);
                addException(e);
            }
        }
    }

}
