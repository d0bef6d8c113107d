/*
 * Reports the progress of a long command as completed and total work units, both fixed at
 * construction. The command ID and name start as 0 and null and are set afterwards.
 */
package com.ibm.csm.common.communication;

/**
 * Progress of a long running command: how many of its work units are done.
 */
public class CommandStatusEvent extends CSMEvent
{
	private static final long serialVersionUID = 1L;

	private final int totalWorkUnits;
	private final int completedWorkUnits;
	private long cmdID;
	private String commandName;

	public CommandStatusEvent(int totalWorkUnits, int completedWorkUnits)
	{
		this.totalWorkUnits = totalWorkUnits;
		this.completedWorkUnits = completedWorkUnits;
	}

	public int getTotalWorkUnits() { return totalWorkUnits; }
	public int getCompletedWorkUnits() { return completedWorkUnits; }

	/** The request number of the command, set by the server before the event goes to the client. */
	public void setCmdID(long cmdID) { this.cmdID = cmdID; }
	public long getCmdID() { return cmdID; }
	public void setCommandName(String commandName) { this.commandName = commandName; }
	public String getCommandName() { return commandName; }

	@Override
	public java.util.Map<String, Object> buildJSONMap()
	{
		java.util.Map<String, Object> map = super.buildJSONMap();
		map.put("total", totalWorkUnits);
		map.put("completed", completedWorkUnits);
		// The command key is put even when no name was set, in which case it holds null. The
		// command ID is not part of the map.
		map.put("command", commandName);
		return map;
	}
}
