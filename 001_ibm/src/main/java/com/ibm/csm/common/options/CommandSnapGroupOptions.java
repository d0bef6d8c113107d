/*
 * Passes the command name as the options name and always null as the sequence name, so subclasses
 * give only the command.
 */
package com.ibm.csm.common.options;

/**
 * The options a user gives with a command on snapshot groups, named after the command. Commands
 * without options use the plain subclasses.
 */
public abstract class CommandSnapGroupOptions extends Options
{
	private static final long serialVersionUID = 1L;

	protected CommandSnapGroupOptions(String commandName)
	{
		super(commandName, null);
	}
}
