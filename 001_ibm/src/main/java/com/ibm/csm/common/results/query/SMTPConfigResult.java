/*
 * Carries the SMTP server and reply-to address, set either at construction or through the setters,
 * while the inherited step results record each changed setting.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.net.HostPort;
import com.ibm.csm.common.results.RMCmdResult;

/**
 * The SMTP server that alert e-mails go through and their reply-to address, with the result of
 * each setting a command changed.
 */
public class SMTPConfigResult extends RMCmdResult
{
	private static final long serialVersionUID = 1L;

	private HostPort smtpServer;
	private String replyto;

	public SMTPConfigResult()
	{
		super();
	}

	public SMTPConfigResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	/**
	 * Leaves the message at its base class default and the step results empty, so it only reports
	 * the current settings.
	 */
	public SMTPConfigResult(HostPort smtpServer, String replyto)
	{
		super();
		this.smtpServer = smtpServer;
		this.replyto = replyto;
	}

	/**
	 * @return the SMTP server, or null when none is configured
	 */
	public HostPort getSMTPServer()
	{
		return smtpServer;
	}

	public void setSMTPServer(HostPort smtpServer)
	{
		this.smtpServer = smtpServer;
	}

	public String getReplyto()
	{
		return replyto;
	}

	public void setReplyto(String replyto)
	{
		this.replyto = replyto;
	}
}
