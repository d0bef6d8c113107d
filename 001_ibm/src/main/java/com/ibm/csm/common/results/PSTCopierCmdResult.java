/*
 * Adds no state of its own; it inherits the list of step results and the session name from
 * RMCmdResult.
 */
package com.ibm.csm.common.results;

/**
 * The result of a command of the PST copier, with the results of its steps.
 */
public class PSTCopierCmdResult extends RMCmdResult
{
	private static final long serialVersionUID = 1L;

	public PSTCopierCmdResult()
	{
		super();
	}

	public PSTCopierCmdResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}
}
