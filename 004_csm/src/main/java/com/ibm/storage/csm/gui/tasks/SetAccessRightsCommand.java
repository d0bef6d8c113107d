/*
 * Assigns one access level (Administrator, Operator or Monitor) to a set of users or groups, with
 * Operator rights limited to the given sessions. doWork builds one principal per entry, calls
 * setRole for each, then sorts the per-entry results by result type into three lists. A single
 * summary result is recorded for the worst type present. The output is an XML summary element with
 * the three counts, followed by the error messages and then the warning messages in the requesting
 * user's locale.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.UserMgrInterface;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.security.CSMGroupPrincipal;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.common.security.roles.Administrator;
import com.ibm.csm.common.security.roles.Monitor;
import com.ibm.csm.common.security.roles.SessionOperator;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.util.XMLUtils;
import com.ibm.storage.csm.system.Session;
import com.ibm.storage.csm.system.User;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The Class SetAccessRightsCommand.
 */
public class SetAccessRightsCommand extends Command {

    /** The users. */
    private User[] users = null;
    
    /** The sessions. */
    private Session[] sessions = null;
    
    /** The access level. */
    private String accessLevel = null;
    
    /** The NEW line. */
    private static final String NEW_LINE = System.getProperty("line.separator");

    /**
     * Instantiates a new sets the access rights command.
     *
     * @param userArray the user array
     * @param sessionArray the session array
     * @param level the level
     */
    public SetAccessRightsCommand(User[] userArray, Session[] sessionArray, String level) {
        users = userArray;
        sessions = sessionArray;
        accessLevel = level;
    }

    /**
     * Instantiates a new sets the access rights command.
     *
     * @param user the user
     * @param sessionArray the session array
     * @param level the level
     */
    public SetAccessRightsCommand(User user, Session[] sessionArray, String level) {
        // The single-user constructor wraps the user in a one-element array, so doWork handles
        // both constructors the same way.
        this.users = new User[]{user};
        sessions = sessionArray;
        accessLevel = level;
    }

    /* (non-Javadoc)
     * @see com.ibm.storage.csm.gui.tasks.Command#doWork()
     */
    @Override
    public void doWork() {
        InternalClient client = getClient();
        // An empty user array yields a result with message key IWNG6002E, and the user manager is
        // never called.
        if(users.length==0){
            CmdResult result = new CmdResult();
            result.setMsgKey("IWNG6002E");
            addResult(result);
            return;
        }

        try {
            logger.entry("SetAccessRightsCommand");

            UserMgrInterface userMgr = client.getUserMgr();
            // One slot per user, filled in the same order; the counting loop later reads every
            // slot.
            CmdResult[] subResults = new CmdResult[users.length];

            for (int i = 0; i < users.length; i++) {
                logger.debug("SetAccessRightsCommand", "Setting access rights for user " + users[i].getName());

                // Sized to the session count; session names are copied into it only for the
                // Operator level.
                String[] sessPerms = new String[sessions.length];
                // Create the principle
                if ((users[i].getClassification() == 0) || (users[i].getClassification() == 2))
                {
                    CSMPrincipal prin = new CSMPrincipal(users[i].getName());

                    // Level names are matched case-insensitively, so "operator" and "OPERATOR"
                    // both select SessionOperator.
                    if (accessLevel.equalsIgnoreCase("Administrator")) {
                        subResults[i] = userMgr.setRole(prin, new Administrator());
                    } else if (accessLevel.equalsIgnoreCase("Operator")) {
                        for (int j = 0; j < sessions.length; j++) {
                            sessPerms[j] = sessions[j].getSessionName();
                            logger.debug("SetAccessRightsCommand", "Adding session " + sessions[j].getSessionName());

                        }
                        // SessionOperator receives every selected session name; for example,
                        // sessions "A" and "B" give the array {"A","B"}.
                        subResults[i] = userMgr.setRole(prin, new SessionOperator(sessPerms));
                    } else if (accessLevel.equalsIgnoreCase("Monitor")) {
                        subResults[i] = userMgr.setRole(prin, new Monitor());
                    }

                } else //Group
                {
                    CSMPrincipal prin = new CSMGroupPrincipal(users[i].getName());

                    if (accessLevel.equalsIgnoreCase("Administrator")) {
                        subResults[i] = userMgr.setRole(prin, new Administrator());
                    } else if (accessLevel.equalsIgnoreCase("Operator")) {
                        for (int j = 0; j < sessions.length; j++) {
                            sessPerms[j] = sessions[j].getSessionName();
                            logger.debug("SetAccessRightsCommand", "Adding session " + sessions[j].getSessionName());

                        }
                        subResults[i] = userMgr.setRole(prin, new SessionOperator(sessPerms));
                    } else if (accessLevel.equalsIgnoreCase("Monitor")) {
                        subResults[i] = userMgr.setRole(prin, new Monitor());
                    }
                }
            }
            ArrayList<CmdResult> successes = new ArrayList<CmdResult>();
            ArrayList<CmdResult> warnings = new ArrayList<CmdResult>();
            ArrayList<CmdResult> errors = new ArrayList<CmdResult>();
            for (int i = 0; i < subResults.length; i++) {
                // Types 0, 1 and 2 are logged as info, warning and error; a result of any other
                // type is counted in none of the lists.
                switch (subResults[i].getResultType()) {
                case 0:
                    logger.debug("SetAccessRightsCommand --> doWork#" + taskId, "Adding INFO: " + subResults[i]);
                    successes.add(subResults[i]);
                    break;
                case 1:
                    logger.debug("SetAccessRightsCommand --> doWork#" + taskId, "Adding WARN: " + subResults[i]);
                    warnings.add(subResults[i]);
                    break;
                case 2:
                    logger.debug("SetAccessRightsCommand --> doWork#" + taskId, "Adding Error: " + subResults[i]);
                    errors.add(subResults[i]);
                    break;
                }
            }
            // Errors take precedence over warnings. With results of types 0, 1 and 2 the summary
            // is IWNG6004E with result type 2; IWNG6006I is recorded only when both the error and
            // warning lists are empty.
            if (errors.size() > 0) {
                CmdResult cmdRes = new CmdResult("IWNG6004E", new String[0]);
                cmdRes.setResultType(2);
                addResult(cmdRes);
            } else if (warnings.size() > 0) {
                CmdResult cmdRes = new CmdResult("IWNG6005W", new String[0]);
                cmdRes.setResultType(1);
                addResult(cmdRes);
            } else {
                CmdResult cmdRes = new CmdResult("IWNG6006I", new String[0]);
                cmdRes.setResultType(0);
                addResult(cmdRes);
            }
            StringBuffer output = new StringBuffer();
            output.append(NEW_LINE);
            // Attributes are passed as alternating name/value pairs; for example, three users with
            // one warning and no errors give info=2, warn=1, error=0.
            output.append(XMLUtils.createOpenTag("summary",
                    new String[] { "info", "" + successes.size(), "warn", "" + warnings.size(), "error", "" + errors.size() })).append(NEW_LINE);
            Iterator<CmdResult> it = errors.iterator();
            while (it.hasNext()) {
                // Only errors and warnings are rendered as messages; successful entries show up in
                // the count alone.
                output.append(MessageProvider.getMessageAsXML(it.next(), getUser().getLocale())).append(NEW_LINE);
            }
            it = warnings.iterator();
            while (it.hasNext()) {
                output.append(MessageProvider.getMessageAsXML(it.next(), getUser().getLocale())).append(NEW_LINE);
            }
            output.append(XMLUtils.createCloseTag("summary"));

            setOutput(output.toString());
            logger.exit("SetAccessRightsCommand");
        } catch (CSMException e) {
            logger.error("SetAccessRightsCommand --> doWork", "An error occurred while adding access rights", e);
            addException(e);

        }
    }
}
