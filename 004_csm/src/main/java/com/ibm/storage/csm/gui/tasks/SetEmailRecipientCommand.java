/*
 * Adds a collection of email recipient addresses through the email manager and records the
 * returned result when there is one.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.EmailManagerInterface;
import com.ibm.csm.common.results.query.EmailRecipientResult;

import java.util.Collection;

public class SetEmailRecipientCommand extends Command {

    private Collection<String> newEmails;

    public SetEmailRecipientCommand(Collection<String> newEmails) {
        this.newEmails = newEmails;
    }

    @Override
    public void doWork() {
        logger.entry("doWork");

        EmailManagerInterface emailMgr = getClient().getEmailMgr();
        EmailRecipientResult addResult = null;
        try {
            addResult = emailMgr.addEmailRecipients(newEmails);
        } catch (CSMException e) {
            // On a CSMException the exception is recorded and doWork returns without the exit log;
            // a null result from a successful call is simply not recorded.
            addException(e);
            return;
        }
        if (null != addResult) {
            addResult(addResult);
        }
        logger.exit("doWork");
    }
}
