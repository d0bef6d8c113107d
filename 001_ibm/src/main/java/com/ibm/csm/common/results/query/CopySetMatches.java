/*
 * Describes the copy sets a request would add to or remove from a session; a result is either
 * built from one request's copy sets or joined from the results of several requests and their
 * errors, and its JSON form adds the copy sets, the count of valid ones and the add flag.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.results.CmdResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The copy sets that the given volumes (or storage systems) would add to or remove from a session;
 * each copy set's last result tells whether it is valid.
 */
public class CopySetMatches extends CmdResult
{
	private static final long serialVersionUID = 1L;

	private CopySet[] copySets = new CopySet[0];
	/**
	 * Defaults to adding; a joined result takes the direction of its first match.
	 */
	private boolean add = true;
	private CmdResult[] otherMessages;

	public CopySetMatches()
	{
		super();
	}

	public CopySetMatches(CopySet[] copySets, String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
		this.copySets = (copySets == null) ? new CopySet[0] : copySets;
	}

	/**
	 * Joins the matches of several requests (e.g. the rows of a CSV file): their copy sets, the
	 * message of the most severe match (of the first error when there is no match), and the errors
	 * as the other messages.
	 */
	public CopySetMatches(CopySetMatches[] matches, CopySetMatches[] errors)
	{
		super();
		List<CopySet> sets = new ArrayList<CopySet>();
		CmdResult main = null;
		for (CopySetMatches m : matches)
		{
			sets.addAll(java.util.Arrays.asList(m.getCopySets()));
			// A later match replaces the current one only when its result type is strictly higher,
			// so on a tie the earlier match's message wins; e.g. types 0, 2, 2 pick the second
			// match.
			if (main == null || m.getResultType() > main.getResultType())
				main = m;
		}
		// With no matches, the first error supplies the message; with neither matches nor errors
		// the message stays at its default.
		if (main == null && errors.length > 0)
			main = errors[0];
		if (main != null)
		{
			setMsgKey(main.getMsgKey());
			setInserts(main.getInserts());
		}
		if (matches.length > 0)
			this.add = matches[0].isAdd();
		this.copySets = sets.toArray(new CopySet[sets.size()]);
		this.otherMessages = errors;
	}

	public CopySet[] getCopySets()
	{
		return copySets;
	}

	/**
	 * @return the number of copy sets that are valid
	 */
	public int getValidCount()
	{
		int count = 0;
		for (CopySet cs : copySets)
			if (cs != null && cs.isValid())
				count++;
		return count;
	}

	/**
	 * @return the errors of joined requests, or null
	 */
	public CmdResult[] getOtherMessages()
	{
		return otherMessages;
	}

	/**
	 * @return true for matches to add to the session, false for matches to remove
	 */
	public boolean isAdd()
	{
		return add;
	}

	public void setAdd(boolean add)
	{
		this.add = add;
	}

	public Map<String, Object> buildJSONMap()
	{
		Map<String, Object> map = super.buildJSONMap();
		List<Map<String, Object>> sets = new ArrayList<Map<String, Object>>();
		for (CopySet cs : copySets)
			if (cs != null)
				sets.add(cs.buildJSONMap());
		map.put("copysets", sets);
		map.put("validcount", getValidCount());
		map.put("add", add);
		return map;
	}
}
