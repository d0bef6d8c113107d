/*
 * Pairs a command's message key and inserts with the XIV consistency group the command acted on.
 * The group can be given to the constructor or set later.
 */
package com.ibm.csm.common.hw.results.xiv;

import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;

/**
 * The consistency group that was created or changed on an XIV storage system.
 */
public class XIVConsistencyGroupResult extends CommandResult
{
	private static final long serialVersionUID = 1L;

	/**
	 * Null unless set through the three-argument constructor or the setter, and held as given, not
	 * copied.
	 */
	private XIVConsistencyGroup consistencyGroup;

	public XIVConsistencyGroupResult()
	{
		super();
	}

	public XIVConsistencyGroupResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public XIVConsistencyGroup getConsistencyGroup()
	{
		return consistencyGroup;
	}

	public void setConsistencyGroup(XIVConsistencyGroup consistencyGroup)
	{
		this.consistencyGroup = consistencyGroup;
	}

	public XIVConsistencyGroupResult(String msgKey, String[] inserts, XIVConsistencyGroup consistencyGroup)
	{
		super(msgKey, inserts);
		this.consistencyGroup = consistencyGroup;
	}
}
