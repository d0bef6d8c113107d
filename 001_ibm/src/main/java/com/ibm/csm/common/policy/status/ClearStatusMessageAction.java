/*
 * Carries only the name of a role pair. The value is fixed at construction and can only be read
 * afterwards through its getter.
 */
package com.ibm.csm.common.policy.status;

import com.ibm.csm.common.policy.Action;

/**
 * Clears the status message of a role pair.
 */
public class ClearStatusMessageAction extends Action
{
	private static final long serialVersionUID = 1L;

	private final String rolePairName;

	public ClearStatusMessageAction(String rolePairName)
	{
		this.rolePairName = rolePairName;
	}

	public String getRolePairName()
	{
		return rolePairName;
	}
}
