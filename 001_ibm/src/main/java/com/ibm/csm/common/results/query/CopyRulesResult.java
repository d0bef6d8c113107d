/*
 * Carries the copy rules a session may be created with; the array is fixed at construction, and a
 * null argument is stored as an empty array so callers can always iterate it.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.results.CmdResult;

/**
 * The copy rules (session types) that sessions can be created with.
 */
public class CopyRulesResult extends CmdResult
{
	private static final long serialVersionUID = 1L;

	private final CopyRules[] rules;

	public CopyRulesResult(String msgKey, String[] inserts, CopyRules[] rules)
	{
		super(msgKey, inserts);
		this.rules = (rules == null) ? new CopyRules[0] : rules;
	}

	public CopyRules[] getRules()
	{
		return rules;
	}
}
