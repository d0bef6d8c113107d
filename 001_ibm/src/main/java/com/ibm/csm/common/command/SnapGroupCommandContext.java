/*
 * Carries one client request for a snapshot group command to the server: the session, the command
 * name, the target groups and the options. The group names are kept in a LinkedHashSet, which
 * drops repeats but keeps the first-seen order. getSnapGroupNamesString then joins that set for
 * messages.
 */
package com.ibm.csm.common.command;

import com.ibm.csm.common.options.CommandSnapGroupOptions;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A command on snapshot groups as a client asks for it: the session, the command name, the
 * snapshot groups it runs on and the options given with it.
 */
public class SnapGroupCommandContext implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String sessionName;
	private final String command;
	private final Set<String> snapGroupNames;
	private final CommandSnapGroupOptions options;

	public SnapGroupCommandContext(String sessionName, String command, String[] snapGroupNames, CommandSnapGroupOptions options)
	{
		this.sessionName = sessionName;
		this.command = command;
		// A null array gives an empty set; for example, the names g1, g2, g1 become the set g1,
		// g2.
		this.snapGroupNames = (snapGroupNames == null) ? new LinkedHashSet<String>() : new LinkedHashSet<String>(Arrays.asList(snapGroupNames));
		this.options = options;
	}

	public String getSessionName()
	{
		return sessionName;
	}

	public String getCommand()
	{
		return command;
	}

	/** @return the names, each once, in the order given */
	public Set<String> getSnapGroupNames()
	{
		return snapGroupNames;
	}

	/**
	 * @return the group names joined by ", ", for messages
	 */
	public String getSnapGroupNamesString()
	{
		StringBuffer sb = new StringBuffer();
		for (String name : snapGroupNames)
		{
			// The separator goes only before the second and later names, so g1 and g2 give "g1,
			// g2" and an empty set gives an empty string.
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(name);
		}
		return sb.toString();
	}

	public CommandSnapGroupOptions getOptions()
	{
		return options;
	}
}
