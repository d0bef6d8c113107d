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
	private boolean add = true;

	public CopySetMatches()
	{
		super();
	}

	public CopySetMatches(CopySet[] copySets, String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
		this.copySets = (copySets == null) ? new CopySet[0] : copySets;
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
	 * @return the warnings and errors of the single copy sets
	 */
	public CmdResult[] getOtherMessages()
	{
		List<CmdResult> msgs = new ArrayList<CmdResult>();
		for (CopySet cs : copySets)
			if (cs != null && cs.getLastResult() != null && !cs.getLastResult().isSuccessful())
				msgs.add(cs.getLastResult());
		return msgs.toArray(new CmdResult[msgs.size()]);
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
