package com.ibm.csm.common.policy;

/**
 * Asks a multi-target session to check which role pairs are left failed over, after the given
 * sequence was recovered or when that is not known (null).
 */
public class FailOverQueryAction extends QueryAction
{
	private static final long serialVersionUID = 1L;

	private final String sequenceToQuery;

	public FailOverQueryAction(String sequenceToQuery)
	{
		this.sequenceToQuery = sequenceToQuery;
	}

	public String getSequenceToQuery()
	{
		return sequenceToQuery;
	}

	public boolean isSequenceToQueryUnknown()
	{
		return sequenceToQuery == null;
	}
}
