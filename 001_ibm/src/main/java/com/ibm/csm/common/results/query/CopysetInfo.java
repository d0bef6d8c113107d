/*
 * Returns the copy sets a query found, with the query's message and base date; the array is set
 * once and a null argument becomes an empty array.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.results.CmdResult;

import java.util.Date;

/**
 * Copy sets found by a query, e.g. the copy sets of a session.
 */
public class CopysetInfo extends CmdResult
{
	private static final long serialVersionUID = 1L;

	private final CopySet[] copysets;

	public CopysetInfo(String msgKey, String[] inserts, Date baseDate, CopySet[] copysets)
	{
		super(msgKey, inserts, baseDate);
		this.copysets = (copysets == null) ? new CopySet[0] : copysets;
	}

	public CopySet[] getCopysets()
	{
		return copysets;
	}
}
