/*
 * Collects the options of one command in an ordered list without duplicates, each option
 * optionally with a text parameter, alongside a few scalar values that some commands need. Every
 * access to the list or to the parameter map locks on the list, so the two change together.
 * Readers get an array copy that they can loop over without the lock. getHWCmdOptions turns the
 * options into the integer codes they carry, and clone gives an independent copy of the whole set.
 */
package com.ibm.csm.common.policy.flags;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The options a command runs with, plus the values some commands carry: the timestamp of the
 * command, the hardware consistency group name, and for snapshot commands the snapshot name,
 * deletion priority and the group to restore from.
 */
public class CmdFlags implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Keeps insertion order, which getHWCmdOptions and toString follow. It is also the lock object
	 * for optionParameters.
	 */
	private final List<CmdFlagOption> cmdOptions = new ArrayList<CmdFlagOption>();
	/**
	 * Keyed by option. An option removed from the list loses its parameter as well.
	 */
	private final Map<CmdFlagOption, String> optionParameters = new HashMap<CmdFlagOption, String>();
	private String timestamp = null;
	private String consistencyGroupName = null;
	private boolean useConsistencyGroup = false;
	private boolean issueToSecondary = false;
	private boolean softDelete = false;
	private String snapShotName = null;
	private String snapShotDeletionPriority = null;
	private String restoreFrom = null;

	public CmdFlags()
	{
	}

	public CmdFlags(CmdFlagOption[] options)
	{
		// A null array gives empty flags; addCmdOption drops null and repeated entries.
		if (options != null)
			for (CmdFlagOption option : options)
				addCmdOption(option);
	}

	public CmdFlagOption[] getCmdOptions()
	{
		synchronized (cmdOptions)
		{
			// Returns a fresh array, so callers may loop over it or change it without holding the
			// lock.
			return cmdOptions.toArray(new CmdFlagOption[cmdOptions.size()]);
		}
	}

	/** An option is held once; adding it again changes nothing. */
	public void addCmdOption(CmdFlagOption option)
	{
		synchronized (cmdOptions)
		{
			if (option != null && !cmdOptions.contains(option))
				cmdOptions.add(option);
		}
	}

	/**
	 * Adds an option with a parameter, e.g. the sequence a SEQUENCE_X option refers to.
	 */
	public void addCmdOption(CmdFlagOption option, String parameter)
	{
		addCmdOption(option);
		synchronized (cmdOptions)
		{
			// A second call for the same option replaces the earlier parameter, while the option
			// stays listed once.
			optionParameters.put(option, parameter);
		}
	}

	/** @return the parameter given with the option, or null */
	public String getOptionParameter(CmdFlagOption option)
	{
		synchronized (cmdOptions)
		{
			return optionParameters.get(option);
		}
	}

	public void removeCmdOption(CmdFlagOption option)
	{
		synchronized (cmdOptions)
		{
			// Matching uses equals, and removing an option that is not present does nothing.
			cmdOptions.remove(option);
			optionParameters.remove(option);
		}
	}

	public boolean isOptionSet(CmdFlagOption option)
	{
		synchronized (cmdOptions)
		{
			return cmdOptions.contains(option);
		}
	}

	/**
	 * @return the hardware option codes of the options set, in the order they were added; options
	 * without a hardware code are left out
	 */
	public int[] getHWCmdOptions()
	{
		CmdFlagOption[] options = getCmdOptions();
		int[] codes = new int[options.length];
		int n = 0;
		// A negative code marks an option that has no code. For example, SYNCHRONOUS (-1),
		// FULL_COPY (7) and RESYNC (8) give [7, 8], and copyOf trims the array to n.
		for (CmdFlagOption option : options)
			if (option.getHWOption() >= 0)
				codes[n++] = option.getHWOption();
		return Arrays.copyOf(codes, n);
	}

	public String getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(String timestamp)
	{
		this.timestamp = timestamp;
	}

	public String getConsistencyGroupName()
	{
		return consistencyGroupName;
	}

	public void setConsistencyGroupName(String consistencyGroupName)
	{
		this.consistencyGroupName = consistencyGroupName;
	}

	public boolean isUseConsistencyGroup()
	{
		return useConsistencyGroup;
	}

	public void setUseConsistencyGroup(boolean useConsistencyGroup)
	{
		this.useConsistencyGroup = useConsistencyGroup;
	}

	public boolean getIssueToSecondary()
	{
		// True when either the flag or the ISSUE_TO_SEC option is set, so setting the flag to
		// false leaves the option in force.
		return issueToSecondary || isOptionSet(ContinuousCmdOption.ISSUE_TO_SEC);
	}

	public void setIssueToSecondary(boolean issueToSecondary)
	{
		this.issueToSecondary = issueToSecondary;
	}

	public boolean getSoftDelete()
	{
		return softDelete;
	}

	public void setSoftDelete(boolean softDelete)
	{
		this.softDelete = softDelete;
	}

	public String getSnapShotName()
	{
		return snapShotName;
	}

	public void setSnapShotName(String snapShotName)
	{
		this.snapShotName = snapShotName;
	}

	public String getSnapShotDeletionPriority()
	{
		return snapShotDeletionPriority;
	}

	public void setSnapShotDeletionPriority(String snapShotDeletionPriority)
	{
		this.snapShotDeletionPriority = snapShotDeletionPriority;
	}

	public String getRestoreFrom()
	{
		return restoreFrom;
	}

	public void setRestoreFrom(String restoreFrom)
	{
		this.restoreFrom = restoreFrom;
	}

	/**
	 * @return a copy whose option list can change without changing this one
	 */
	public CmdFlags clone()
	{
		// The copy is built from a snapshot array, so it owns its own list, and the parameters are
		// copied under this object's lock. super.clone is not used, so no
		// CloneNotSupportedException can arise.
		CmdFlags copy = new CmdFlags(getCmdOptions());
		synchronized (cmdOptions)
		{
			copy.optionParameters.putAll(optionParameters);
		}
		copy.timestamp = timestamp;
		copy.consistencyGroupName = consistencyGroupName;
		copy.useConsistencyGroup = useConsistencyGroup;
		copy.issueToSecondary = issueToSecondary;
		copy.softDelete = softDelete;
		copy.snapShotName = snapShotName;
		copy.snapShotDeletionPriority = snapShotDeletionPriority;
		copy.restoreFrom = restoreFrom;
		return copy;
	}

	public String toString()
	{
		// Each option name is followed by one space, so two options give CmdFlags[x y ] and no
		// options give CmdFlags[].
		StringBuffer sb = new StringBuffer("CmdFlags[");
		for (CmdFlagOption option : getCmdOptions())
			sb.append(option.getOptionName()).append(' ');
		return sb.append(']').toString();
	}
}
