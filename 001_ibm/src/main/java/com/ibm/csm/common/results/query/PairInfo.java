/*
 * Holds the pairs a query returned; the array starts empty and the setter turns null into an empty
 * array, so readers can always loop over it.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.Pair;
import com.ibm.csm.common.results.CmdResult;

/**
 * The pairs of a sequence (or of a copy set) of a session.
 */
public class PairInfo extends CmdResult
{
	private static final long serialVersionUID = 1L;

	private Pair[] pairs = new Pair[0];

	public PairInfo(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public Pair[] getPairs()
	{
		return pairs;
	}

	public void setPairs(Pair[] pairs)
	{
		this.pairs = (pairs == null) ? new Pair[0] : pairs;
	}
}
