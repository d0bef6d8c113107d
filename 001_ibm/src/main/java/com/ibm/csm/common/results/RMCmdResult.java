/*
 * Holds a list of step results under one overall message, plus a session name; steps are added
 * with appendMsg, which rebuilds the array each time, and the list is carried into both the JSON
 * map and the text form.
 */
package com.ibm.csm.common.results;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A result that carries the results of the single steps of a command (its sub-results) and the
 * name of the session the command ran on.
 */
public class RMCmdResult extends CmdResult
{
	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty array rather than null, though setResults may still store null, which
	 * appendMsg and buildJSONMap both allow for.
	 */
	private CmdResult[] results = new CmdResult[0];
	private String session;

	public RMCmdResult()
	{
		super();
	}

	public RMCmdResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public RMCmdResult(String msgKey, String[] inserts, Date baseDate)
	{
		super(msgKey, inserts, baseDate);
	}

	public RMCmdResult(String msgKey, String[] inserts, CmdResult[] results)
	{
		super(msgKey, inserts);
		setResults(results);
	}

	public CmdResult[] getResults()
	{
		return results;
	}

	public void setResults(CmdResult[] results)
	{
		this.results = results;
	}

	/**
	 * Adds the given results after the ones already held.
	 */
	public void appendMsg(CmdResult[] more)
	{
		if (more == null)
			return;
		// Builds a new array rather than growing the old one: the held results first, then the new
		// ones in order, e.g. two held and three added give five.
		List<CmdResult> all = new ArrayList<CmdResult>();
		if (results != null)
			all.addAll(Arrays.asList(results));
		all.addAll(Arrays.asList(more));
		results = all.toArray(new CmdResult[all.size()]);
	}

	/**
	 * Adds a result with the given message id and inserts after the ones already held.
	 */
	public void appendMsg(String msgKey, String[] inserts)
	{
		appendMsg(new CmdResult[] { new CmdResult(msgKey, inserts) });
	}

	public String getSession()
	{
		return session;
	}

	public void setSession(String session)
	{
		this.session = session;
	}

	/**
	 * Adds the sub-results, each in its own JSON form, under "results".
	 */
	public Map<String, Object> buildJSONMap()
	{
		Map<String, Object> map = super.buildJSONMap();
		if (results != null)
		{
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			// Null entries are skipped, so the list may be shorter than the array; a null array
			// leaves the "results" key out entirely.
			for (CmdResult r : results)
				if (r != null)
					list.add(r.buildJSONMap());
			map.put("results", list);
		}
		return map;
	}

	protected String additionalToString()
	{
		if (results == null || results.length == 0)
			return "";
		StringBuffer text = new StringBuffer("{ ");
		for (CmdResult r : results)
			text.append(r).append(' ');
		return text.append('}').toString();
	}
}
