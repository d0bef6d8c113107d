package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.EmailManagerInterface;
import com.ibm.csm.common.results.query.EmailRecipientResult;
import com.ibm.csm.common.results.query.SMTPConfigResult;

import java.util.Collection;

/**
 * Set SMTP server email define command
 * 
 * 
 */
public class SetSMTPServerCommand extends Command
{
    /** SMTP mail server */
    private String mailServer;

    /** SMTP server port */
    private String port;

    /** Reply to address */
    private String replyToAddress;

    /** Collection of new email addresses */
    private Collection<String> newEmails = null;

    /**
     * Constructor
     * 
     * @param mailServer
     *            smtp mail server
     * @param port
     * @param replyToAddress
     * @param emails
     */
    public SetSMTPServerCommand(String mailServer, String port, String replyToAddress,
                                Collection<String> emails)
    {
        // The three-argument constructor sets the server fields; the recipient list is kept as
        // given, and a null or empty list leaves the existing recipients untouched.
        this(mailServer, port, replyToAddress);
        newEmails = emails;
    }

    /**
     * Constructor
     * 
     * @param mailServer
     *            smtp mail server
     * @param port
     * @param replyToAddress
     */
    public SetSMTPServerCommand(String mailServer, String port, String replyToAddress)
    {
        this.mailServer = mailServer;
        this.port = port;
        this.replyToAddress = replyToAddress;
    }

    @Override
    public void doWork()
    {
        logger.entry("doWork");

        EmailManagerInterface emailMgr = this.getClient().getEmailMgr();

        SMTPConfigResult smtpConfigResult = null;
        try
        {
            smtpConfigResult = emailMgr.setSMTPServer(mailServer, port, replyToAddress);

            logger.debug("setSmtpServer", "Current existing smtp server == " + smtpConfigResult);
        }
        catch (CSMException e)
        {
            this.addException(e);
        }

        // A failed SMTP update does not stop the recipient step below; only a non-null result is
        // recorded.
        if (null != smtpConfigResult)
        {
            this.addResult(smtpConfigResult);
        }

        EmailRecipientResult removeResult = null;
        EmailRecipientResult addResult = null;
        if (null == newEmails || newEmails.size() == 0)
        {
            // No new email addresses are supplied. Do not modify the recipient list, hence return
            // immediately
            logger.exit("doWork");
            return;
        }

        // All current recipients are removed before the new ones are added. If the removal throws,
        // the add is not attempted, and neither recipient result is recorded, only the exception.
        try
        {
            // Replace the existing recipients with the new email addresses
            EmailRecipientResult emailRecipientResult = emailMgr.getEmailRecipients();

            Collection<String> originalEmails = emailRecipientResult.getAddresses();
            removeResult = emailMgr.removeEmailRecipients(originalEmails);

            // If only the add throws, the removal has already taken effect and is not undone here,
            // and its result is not recorded.
            addResult = emailMgr.addEmailRecipients(newEmails);
        }
        catch (CSMException e)
        {
            this.addException(e);
            return;
        }

        if (null != removeResult)
        {
            this.addResult(removeResult);
        }

        if (null != addResult)
        {
            this.addResult(addResult);
        }

        logger.exit("doWork");
    }

    private boolean validateEmailAddress(String address)
    {
        return true;
    }

}
