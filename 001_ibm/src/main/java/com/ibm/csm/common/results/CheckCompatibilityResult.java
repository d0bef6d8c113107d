/*
 * Has no fields of its own. Its outcome is the message key and inserts, with the result type taken
 * from the key.
 */
package com.ibm.csm.common.results;

/**
 * Whether a client of the given API version can work with this server.
 */
public class CheckCompatibilityResult extends CmdResult
{
	private static final long serialVersionUID = 1L;

	public CheckCompatibilityResult()
	{
		super();
	}

	public CheckCompatibilityResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}
}
