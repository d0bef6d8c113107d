/*
 * Names a component interface, a method name and the arguments for the server to call.
 */
package com.ibm.csm.common.communication;

/**
 * A remote command: the method of one of the server's component interfaces to call, with its
 * arguments.
 */
public class CommandParcel extends BaseParcel
{
	private static final long serialVersionUID = 1L;

	private final Class<?> component;
	private final String cmd;
	private final CommandParameter[] parameters;

	public CommandParcel(Class<?> component, String cmd, CommandParameter[] parameters)
	{
		this.component = component;
		this.cmd = cmd;
		// A null array becomes an empty one, so getParameters never returns null.
		this.parameters = (parameters == null) ? new CommandParameter[0] : parameters;
	}

	public Class<?> getComponent() { return component; }
	public String getCmd() { return cmd; }
	public CommandParameter[] getParameters() { return parameters; }

	@Override
	public String getTraceInfo()
	{
		// A null component is written as the text null, so the trace then reads null. followed by
		// the command name.
		return super.getTraceInfo() + " " + (component == null ? null : component.getName()) + "." + cmd;
	}
}
