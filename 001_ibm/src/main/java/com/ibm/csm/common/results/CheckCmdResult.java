/*
 * Carries the prompts the user must confirm and the session info the check used. Only the prompts
 * reach the JSON form, each built through its own buildJSONMap, under the prompts key. The session
 * info stays on the object only.
 */
package com.ibm.csm.common.results;

import com.ibm.csm.common.results.query.SessionInfo;

/**
 * The check of a command before it runs: the prompts the user must confirm, and the session picture the check was made on.
 */
public class CheckCmdResult extends CmdResult
{
	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty so buildJSONMap can loop over it without a null check.
	 */
	private CmdPrompt[] cmdPrompts = new CmdPrompt[0];
	private SessionInfo sessionInfo;

	public CheckCmdResult()
	{
		super();
	}

	public CheckCmdResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public CmdPrompt[] getCmdPrompts()
	{
		return cmdPrompts;
	}

	/**
	 * Passing null here makes the loop in buildJSONMap throw a NullPointerException.
	 */
	public void setCmdPrompts(CmdPrompt[] cmdPrompts)
	{
		this.cmdPrompts = cmdPrompts;
	}

	public SessionInfo getSessionInfo()
	{
		return sessionInfo;
	}

	public void setSessionInfo(SessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}

	public java.util.Map<String, Object> buildJSONMap()
	{
		java.util.Map<String, Object> map = super.buildJSONMap();
		java.util.List<java.util.Map<String, Object>> prompts = new java.util.ArrayList<java.util.Map<String, Object>>();
		// Keeps the order of the array; an empty array gives an empty prompts list.
		for (CmdPrompt prompt : cmdPrompts)
			prompts.add(prompt.buildJSONMap());
		map.put("prompts", prompts);
		return map;
	}
}
