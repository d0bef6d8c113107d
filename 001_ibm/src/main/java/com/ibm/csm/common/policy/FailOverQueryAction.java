/*
 * Carries the three facts a fail-over query needs, all fixed at construction. The one-argument
 * constructor treats the queried sequence as the first starting one too, with only one sequence
 * starting.
 */
package com.ibm.csm.common.policy;

/**
 * Asks a multi-target session to check which role pairs are left failed over, after the given
 * sequence was started or recovered, or when that is not known (null). A start names the first
 * sequence it starts and whether it starts two.
 */
public class FailOverQueryAction extends QueryAction
{
	private static final long serialVersionUID = 1L;

	private final String sequenceToQuery;
	private final String firstStartingSeq;
	private final boolean twoSequencesStarting;

	public FailOverQueryAction(String sequenceToQuery)
	{
		// Passing null gives an unknown query and also a null first starting sequence.
		this(sequenceToQuery, sequenceToQuery, false);
	}

	public FailOverQueryAction(String sequenceToQuery, String firstStartingSeq, boolean twoSequencesStarting)
	{
		this.sequenceToQuery = sequenceToQuery;
		this.firstStartingSeq = firstStartingSeq;
		this.twoSequencesStarting = twoSequencesStarting;
	}

	public String getSequenceToQuery()
	{
		return sequenceToQuery;
	}

	public boolean isSequenceToQueryUnknown()
	{
		return sequenceToQuery == null;
	}

	public String getFirstStartingSeq()
	{
		return firstStartingSeq;
	}

	public boolean areTwoSequencesStarting()
	{
		return twoSequencesStarting;
	}
}
