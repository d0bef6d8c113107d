/*
 * Defines a user command by chaining: the constructor fixes the name and the operation, and the
 * setters return this. Conditional commands are kept in the order added, and that order decides
 * which one comes first. By default a command has no checks and no conditions, and it is allowed
 * with no copy sets.
 */
package com.ibm.csm.common.policy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A command a user can run on a session in a state, with the operation it runs and the checks
 * (numbers StateMgr.getAvailableCommands knows) that decide whether it is offered. A command can
 * stand for conditional commands: the first whose conditions all hold is the one offered.
 */
public class UserCommand implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Conditions on the role pairs of a session (StateMgr.determineUserCommand and switchOnEvent).
	 */
	public static enum CmdConditional
	{
		FIRSTPASSPOLLERNOTRUNNING, H1H2GC, H1H2GC_H1H3GC, H1H2GC_H1H3MM, H1H2GC_H1I3GC, H1H2GC_H1I3MM, H1H2GC_H2H3GC, H1H2GC_H2H3MM, H1H2GC_H2I3GC, H1H2GC_H2I3MM, H1H2MM, H1H2MM_H1H3GC, H1H2MM_H1H3MM, H1H2MM_H1I3GC, H1H2MM_H1I3MM, H1H2MM_H2H3GC, H1H2MM_H2H3MM, H1H2MM_H2I3GC, H1H2MM_H2I3MM, H1H2_ACTIVATED, H1H2_NOT_SHADOWING, H1H2_OR_H1H3_MM, H1H2_OR_H1I3_MM, H1H2_OR_H2H3_MM, H1H2_OR_H2I3_MM, H1H2_SHADOWING, H1H2_SHADOWING_GC, H1H2_SHADOWING_MM, H1H3GC, H1H3GC_H2H3GC, H1H3GC_H2H3MM, H1H3GC_H2I3GC, H1H3GC_H2I3MM, H1H3MM, H1H3MM_H2H3GC, H1H3MM_H2H3MM, H1H3MM_H2I3GC, H1H3MM_H2I3MM, H1H3_ACTIVATED, H1H3_NOT_SHADOWING, H1H3_OR_H2H3_MM, H1H3_OR_H2I3_MM, H1H3_SHADOWING, H1H3_SHADOWING_GC, H1H3_SHADOWING_MM, H1I3GC, H1I3GC_H2H3GC, H1I3GC_H2H3MM, H1I3GC_H2I3GC, H1I3GC_H2I3MM, H1I3MM, H1I3MM_H2H3GC, H1I3MM_H2H3MM, H1I3MM_H2I3GC, H1I3MM_H2I3MM, H1I3_ACTIVATED, H1I3_NOT_SHADOWING, H1I3_OR_H2H3_MM, H1I3_OR_H2I3_MM, H1I3_SHADOWING, H1I3_SHADOWING_GC, H1I3_SHADOWING_MM, H1J1_EXISTS, H1J3_GCONLYMODE_IS_DISABLED, H1J3_GCONLYMODE_IS_ENABLED, H1J3_GM_LEG_NOT_SUSPENDED, H1J3_GM_LEG_SUSPENDED, H1J3_NOT_SHADOWING, H1J3_PREPARED, H1J3_SHADOWING, H1T1_FC_PERSISTENT, H1T1_FRR, H2H3GC, H2H3MM, H2H3_ACTIVATED, H2H3_NOT_SHADOWING, H2H3_SHADOWING, H2H3_SHADOWING_GC, H2H3_SHADOWING_MM, H2I3GC, H2I3MM, H2I3_ACTIVATED, H2I3_NOT_SHADOWING, H2I3_SHADOWING, H2I3_SHADOWING_GC, H2I3_SHADOWING_MM, H2J2_EXISTS, H2J3_GCONLYMODE_IS_DISABLED, H2J3_GCONLYMODE_IS_ENABLED, H2J3_GM_LEG_NOT_SUSPENDED, H2J3_GM_LEG_SUSPENDED, H2J3_NOT_SHADOWING, H2J3_PREPARED, H2J3_SHADOWING, H3I3_DOES_NOT_EXIST, H3I3_EXISTS, LAST_SESS_START_ROLE_H1, LAST_SESS_START_ROLE_H2, LAST_SESS_START_ROLE_H3, SESS_START_ROLE_H1, SESS_START_ROLE_H2, SESS_START_ROLE_H3
	}

	private final String name;
	private final String operationName;
	/**
	 * Empty by default, so a command without a checks call has no checks; checks stores the
	 * caller's array itself.
	 */
	private int[] cmdChecks = new int[0];
	/**
	 * true by default; notIfNoCopysets is the only way to clear it.
	 */
	private boolean allowedIfNoCopysets = true;
	/**
	 * Empty means the command has no conditions; when replaces the whole array rather than adding
	 * to it.
	 */
	private CmdConditional[] conditionalStatements = new CmdConditional[0];
	/**
	 * Made up front, so getConditionalCmds never returns null, unlike the lazily made list in
	 * Event.
	 */
	private final List<UserCommand> conditionalCmds = new ArrayList<UserCommand>();

	public UserCommand(String name, String operationName)
	{
		this.name = name;
		this.operationName = operationName;
	}

	public String getName()
	{
		return name;
	}

	public String getOperationName()
	{
		return operationName;
	}

	public int[] getCmdChecks()
	{
		return cmdChecks;
	}

	public UserCommand checks(int... cmdChecks)
	{
		this.cmdChecks = cmdChecks;
		return this;
	}

	public boolean isAllowedIfNoCopysets()
	{
		return allowedIfNoCopysets;
	}

	public UserCommand notIfNoCopysets()
	{
		this.allowedIfNoCopysets = false;
		return this;
	}

	public CmdConditional[] getConditionalStatements()
	{
		return conditionalStatements;
	}

	public UserCommand when(CmdConditional... conditions)
	{
		this.conditionalStatements = conditions;
		return this;
	}

	public List<UserCommand> getConditionalCmds()
	{
		return conditionalCmds;
	}

	public boolean areConditionalCmdsUsed()
	{
		// No null check is needed, because the list always exists.
		return !conditionalCmds.isEmpty();
	}

	public UserCommand addConditionalCmd(UserCommand command)
	{
		conditionalCmds.add(command);
		return this;
	}
}
