/*
 * An abstract base with no members, so each concrete query carries its own parameters.
 */
package com.ibm.csm.common.policy;

/**
 * Asks the session to check something about its pairs (see StateMgr.queryAction).
 */
public abstract class QueryAction extends Action
{
	private static final long serialVersionUID = 1L;
}
