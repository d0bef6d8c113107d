/*
 * Reports progress as joined pairs over total pairs, using integer division: 3 of 4 gives 75. A
 * total of 0 or less reports 100, and results are clamped to 0 through 100.
 */
package com.ibm.csm.common.progress;

/**
 * Progress of pairs joining a Global Mirror session: how many of the pairs are prepared.
 */
public class JoinProgress extends Progress
{
	private static final long serialVersionUID = 1L;

	private final int joined;
	private final int total;

	public JoinProgress(int joined, int total)
	{
		this.joined = joined;
		this.total = total;
	}

	public int getPercentComplete()
	{
		if (total <= 0)
			return 100;
		return Math.max(0, Math.min(100, (joined * 100) / total));
	}
}
