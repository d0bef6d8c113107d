/*
 * Serves as both a prompt and a result: a key, inserts and a caller-given base date, plus an int
 * prompt type. buildJSONMap adds that type as prompttype. The type is fixed at construction and is
 * not interpreted here.
 */
package com.ibm.csm.common.results;

import java.util.Date;
import java.util.Map;

/**
 * A question the user must confirm before a command runs: its message and the kind of prompt.
 */
public class CmdPrompt extends CmdResult
{
	private static final long serialVersionUID = 1L;

	private int promptType;

	public CmdPrompt(String msgKey, String[] inserts, Date baseDate, int promptType)
	{
		super(msgKey, inserts, baseDate);
		this.promptType = promptType;
	}

	public int getPromptType()
	{
		return promptType;
	}

	public Map<String, Object> buildJSONMap()
	{
		Map<String, Object> map = super.buildJSONMap();
		map.put("prompttype", promptType);
		return map;
	}
}
