/*
 * Names a command and the sequence it runs on, and keeps the flag options it is given. Each call
 * to getCmdFlags turns them into a fresh CmdFlags, passing every option the same parameter.
 */
package com.ibm.csm.common.policy;

import com.ibm.csm.common.policy.flags.CmdFlagOption;
import com.ibm.csm.common.policy.flags.CmdFlags;

/**
 * Runs a hardware command (start, suspend, recover, flash, terminate ...) on the drivers of a
 * sequence, with the given options.
 */
public class CommandAction extends Action
{
	private static final long serialVersionUID = 1L;

	private final String cmdName;
	private final String sequenceName;
	/**
	 * The varargs array as passed; with no options, getCmdFlags makes no addCmdOption call.
	 */
	private final CmdFlagOption[] options;
	private String parameter = null;

	public CommandAction(String cmdName, String sequenceName, CmdFlagOption... options)
	{
		this.cmdName = cmdName;
		this.sequenceName = sequenceName;
		this.options = options;
	}

	public String getCmdName()
	{
		return cmdName;
	}

	public String getSequenceName()
	{
		return sequenceName;
	}

	/** Gives the options that refer to another sequence (SEQUENCE_X ...) that sequence. */
	public CommandAction withParameter(String parameter)
	{
		// Changes this action in place and returns it for chaining; until it is called, every
		// option receives a null parameter.
		this.parameter = parameter;
		return this;
	}

	/** @return new flags for one run of the command */
	public CmdFlags getCmdFlags()
	{
		CmdFlags flags = new CmdFlags();
		for (CmdFlagOption option : options)
			flags.addCmdOption(option, parameter);
		return flags;
	}
}
