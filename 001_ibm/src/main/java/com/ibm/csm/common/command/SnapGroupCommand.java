/*
 * Gives every snapshot group command a fixed name supplied by its subclass. toString returns that
 * name, so anything that shows the object as text shows the command name.
 */
package com.ibm.csm.common.command;

import java.io.Serializable;

/**
 * A command that can be run on a snapshot group, as the server offers it to its clients. The name
 * is the command name the clients send back (see SnapGroupCommandContext).
 */
public abstract class SnapGroupCommand implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;

	protected SnapGroupCommand(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public String toString()
	{
		return name;
	}
}
