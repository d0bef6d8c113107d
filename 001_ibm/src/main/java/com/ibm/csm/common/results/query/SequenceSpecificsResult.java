/*
 * Carries the outcome of a specifics query: the message key and inserts from CmdResult, plus an
 * array of SequenceSpecifics that stays null when the two-argument constructor is used.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.results.CmdResult;

/**
 * The specifics of a sequence, one for each driver that reports some; none when the query failed.
 */
public class SequenceSpecificsResult extends CmdResult
{
	private static final long serialVersionUID = 1L;

	private SequenceSpecifics[] seqSpecifics;

	/**
	 * A failed query: it carries no specifics.
	 */
	public SequenceSpecificsResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public SequenceSpecificsResult(String msgKey, String[] inserts, SequenceSpecifics[] seqSpecifics)
	{
		super(msgKey, inserts);
		// Stored as given, with no copy or null check, so getSeqSpecifics hands back the caller's
		// own array.
		this.seqSpecifics = seqSpecifics;
	}

	/**
	 * @return the specifics, or null when the query failed
	 */
	public SequenceSpecifics[] getSeqSpecifics()
	{
		return seqSpecifics;
	}
}
