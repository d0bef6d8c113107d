/*
 * Exposes SMTP server settings, e-mail recipient lists and a test alert to the client side by
 * wrapping each call in an anonymous SMAction that is given to the owning FakeClient's cmd method.
 * Inside each action, getService takes the alert agent from CSM and calls the method of the same
 * name with the captured arguments. The class holds only the client reference and stores none of
 * the settings or recipients itself.
 */
package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.EmailManagerInterface;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.EmailRecipientResult;
import com.ibm.csm.common.results.query.SMTPConfigResult;
import com.ibm.csm.server.CSM;

import java.util.Collection;

/**
 * <todo>This is an EXTREMELY naive set of client implementations that does nothing more than call an underlying component
 * implementation. Actual client-optimized paths for retrieving and updating bulk content, streaming, event notification,
 * etc. need to be developed.</todo>
 * 
 *
 */
public final class EmailManagerImpl implements EmailManagerInterface {

    // TODO: Now handle operations/commands when the executing thread is interrupted

    private final FakeClient client;
    
    /**
     * The alert agent from CSM serves as the e-mail manager, and it is fetched again inside every
     * action instead of being cached.
     */
    private EmailManagerInterface getService() {
        return CSM.getAlertAgent();
    }

    /**
     * Every method below sends its action through this client, so it must be set before any of
     * them is called.
     */
    protected EmailManagerImpl(FakeClient conn) {
        client = conn;
    }

    @Override
    public SMTPConfigResult setSMTPServer(final String host, final int port, final String replyTo) throws CSMException {
        // Integer-port overload; the host, port and reply-to address are forwarded here without
        // any validation.
        return client.<SMTPConfigResult> cmd(new SMAction<SMTPConfigResult>() {
            @Override
            public SMTPConfigResult call() throws CSMException {
                return getService().setSMTPServer(host, port, replyTo);
            }
        });
    }

    @Override
    public SMTPConfigResult setSMTPServer(final String host, final String port, final String replyTo) throws CSMException {
        // String-port overload; the port text is passed as it is to the server's String variant,
        // so this class does no parsing.
        return client.<SMTPConfigResult> cmd(new SMAction<SMTPConfigResult>() {
            @Override
            public SMTPConfigResult call() throws CSMException {
                return getService().setSMTPServer(host, port, replyTo);
            }
        });
    }

    @Override
    public SMTPConfigResult getSMTPServer() throws CSMException {
        // Reads back the current SMTP configuration through the same action path that the setters
        // use.
        return client.<SMTPConfigResult> cmd(new SMAction<SMTPConfigResult>() {
            @Override
            public SMTPConfigResult call() throws CSMException {
                return getService().getSMTPServer();
            }
        });
    }

    @Override
    public CmdResult removeSMTPServer() throws CSMException {
        // Returns a general CmdResult rather than an SMTPConfigResult, matching the result type of
        // the server method.
        return client.<CmdResult> cmd(new SMAction<CmdResult>() {
            @Override
            public CmdResult call() throws CSMException {
                return getService().removeSMTPServer();
            }
        });
    }

    @Override
    public EmailRecipientResult addEmailRecipient(final String emailAddress) throws CSMException {
        return client.<EmailRecipientResult> cmd(new SMAction<EmailRecipientResult>() {
            @Override
            public EmailRecipientResult call() throws CSMException {
                return getService().addEmailRecipient(emailAddress);
            }
        });
    }

    @Override
    public EmailRecipientResult addEmailRecipients(final Collection<String> emailAddresses) throws CSMException {
        // Collection form of addEmailRecipient; the collection is captured by reference, not
        // copied, so the server receives the caller's own collection object.
        return client.<EmailRecipientResult> cmd(new SMAction<EmailRecipientResult>() {
            @Override
            public EmailRecipientResult call() throws CSMException {
                return getService().addEmailRecipients(emailAddresses);
            }
        });
    }

    @Override
    public EmailRecipientResult getEmailRecipients() throws CSMException {
        return client.<EmailRecipientResult> cmd(new SMAction<EmailRecipientResult>() {
            @Override
            public EmailRecipientResult call() throws CSMException {
                return getService().getEmailRecipients();
            }
        });
    }

    @Override
    public EmailRecipientResult removeEmailRecipient(final String emailAddress) throws CSMException {
        // Removes a single address; removeEmailRecipients below takes a collection, in the same
        // way as the pair of add methods.
        return client.<EmailRecipientResult> cmd(new SMAction<EmailRecipientResult>() {
            @Override
            public EmailRecipientResult call() throws CSMException {
                return getService().removeEmailRecipient(emailAddress);
            }
        });
    }

    @Override
    public EmailRecipientResult removeEmailRecipients(final Collection<String> emailAddresses) throws CSMException {
        return client.<EmailRecipientResult> cmd(new SMAction<EmailRecipientResult>() {
            @Override
            public EmailRecipientResult call() throws CSMException {
                return getService().removeEmailRecipients(emailAddresses);
            }
        });
    }

    @Override
    public RMCmdResult testEmailAlert() throws CSMException {
        // Yields an RMCmdResult from the agent's test call and captures no arguments.
        return client.<RMCmdResult> cmd(new SMAction<RMCmdResult>() {
            @Override
            public RMCmdResult call() throws CSMException {
                return getService().testEmailAlert();
            }
        });
    }
}
