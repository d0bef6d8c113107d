/*
 * Declares the e-mail alert calls: set, read and remove the SMTP server, add or remove recipients
 * singly or as a collection, and send a test alert. Each call may throw CSMException.
 */
package com.ibm.csm.common.iface;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.EmailRecipientResult;
import com.ibm.csm.common.results.query.SMTPConfigResult;
import java.util.Collection;

/**
 * The e-mail alert manager: SMTP server and alert recipients.
 */
public interface EmailManagerInterface
{
	SMTPConfigResult setSMTPServer(String host, int port, String replyTo) throws CSMException;

	/**
	 * Takes the port as a string, next to the int overload above.
	 */
	SMTPConfigResult setSMTPServer(String host, String port, String replyTo) throws CSMException;

	SMTPConfigResult getSMTPServer() throws CSMException;

	CmdResult removeSMTPServer() throws CSMException;

	EmailRecipientResult addEmailRecipient(String emailAddress) throws CSMException;

	/**
	 * The collection forms of addEmailRecipient and removeEmailRecipient return the same
	 * EmailRecipientResult type as the single forms.
	 */
	EmailRecipientResult addEmailRecipients(Collection<String> emailAddresses) throws CSMException;

	EmailRecipientResult getEmailRecipients() throws CSMException;

	EmailRecipientResult removeEmailRecipient(String emailAddress) throws CSMException;

	EmailRecipientResult removeEmailRecipients(Collection<String> emailAddresses) throws CSMException;

	RMCmdResult testEmailAlert() throws CSMException;
}

