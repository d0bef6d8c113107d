/*
 * Carries the outcome of a HyperSwap command or event together with the name of the session it
 * concerns; the session is given at construction or set later, and stays null otherwise.
 */
package com.ibm.csm.common.results;

/**
 * The result of a HyperSwap command or event of a z/OS host, for the session it is about.
 */
public class HSIBCmdResult extends CmdResult
{
	private static final long serialVersionUID = 1L;

	private String session;

	public HSIBCmdResult()
	{
		super();
	}

	public HSIBCmdResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public String getSession()
	{
		return session;
	}

	public void setSession(String session)
	{
		this.session = session;
	}

	public HSIBCmdResult(String msgKey, String[] inserts, String session)
	{
		super(msgKey, inserts);
		this.session = session;
	}
}
