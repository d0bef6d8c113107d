/*
 * Carries the changed access control list to listeners. It sets no additional filter, so its
 * filter key is the class name alone and every listener for this class receives it.
 */
package com.ibm.csm.common.communication;

import com.ibm.csm.common.security.AccessControlListResult;

/**
 * Posted when the access control list changed; carries the new list.
 */
public class AccessControlListEvent extends CSMEvent
{
	private static final long serialVersionUID = 1L;

	private final AccessControlListResult accessControlListResult;

	public AccessControlListEvent(AccessControlListResult accessControlListResult)
	{
		this.accessControlListResult = accessControlListResult;
	}

	public AccessControlListResult getAccessControlListResult()
	{
		return accessControlListResult;
	}
}
