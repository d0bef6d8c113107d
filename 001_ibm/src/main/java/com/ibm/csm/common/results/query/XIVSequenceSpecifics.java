/*
 * Immutable holder of the box IDs and pools of the H1 and H2 sites of a sequence, all set once in
 * the constructor; null values are stored as given.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.Element;

/**
 * The specifics of an XIV remote copy sequence: the storage systems and pools of its two host
 * sites.
 */
public class XIVSequenceSpecifics extends SequenceSpecifics
{
	private static final long serialVersionUID = 1L;

	private final String h1BoxID;
	private final String h2BoxID;
	private final Element h1Pool;
	private final Element h2Pool;

	public XIVSequenceSpecifics(String h1BoxID, String h2BoxID, Element h1Pool, Element h2Pool)
	{
		super();
		this.h1BoxID = h1BoxID;
		this.h2BoxID = h2BoxID;
		this.h1Pool = h1Pool;
		this.h2Pool = h2Pool;
	}

	public String getH1BoxID()
	{
		return h1BoxID;
	}

	public String getH2BoxID()
	{
		return h2BoxID;
	}

	public Element getH1Pool()
	{
		return h1Pool;
	}

	public Element getH2Pool()
	{
		return h2Pool;
	}
}
