/*
 * Holds the consistency group that a query or create command returned. The group can be set later,
 * or given at construction, which also marks the result as successful.
 */
package com.ibm.csm.common.hw.results;

import com.ibm.csm.common.hw.base.ConsistencyGroup;

/**
 * The consistency group that a query or a create command of a storage system returned.
 */
public class QueryConsistencyGroupResult extends CommandResult
{
	private static final long serialVersionUID = 1L;

	private ConsistencyGroup theConsistencyGroup;

	public QueryConsistencyGroupResult()
	{
		super();
	}

	public QueryConsistencyGroupResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public ConsistencyGroup getTheConsistencyGroup()
	{
		return theConsistencyGroup;
	}

	public void setTheConsistencyGroup(ConsistencyGroup theConsistencyGroup)
	{
		this.theConsistencyGroup = theConsistencyGroup;
	}

	public QueryConsistencyGroupResult(ConsistencyGroup theConsistencyGroup)
	{
		// IWNH1000I with no inserts is the same success key that CommandResult uses for an
		// aggregate in which all children succeeded.
		super("IWNH1000I", new String[0]);
		this.theConsistencyGroup = theConsistencyGroup;
	}
}
