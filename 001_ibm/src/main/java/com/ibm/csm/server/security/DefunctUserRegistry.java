package com.ibm.csm.server.security;

import com.ibm.csm.common.security.UserListResult;

/**
 * A defunct user registry that returns no names, only the IWNR4002E message.
 */
public class DefunctUserRegistry implements IUserRegistry {
	/**
	 * Returns the IWNR4002E message with no data.
	 * {@inheritDoc}
	 */
	public UserListResult getGroupNames(String filter, int maxResults) {
		// Both lookups ignore filter and maxResults and always return the IWNR4002E message with
		// an empty array, not null.
		return new UserListResult("IWNR4002E", new String[0]);
	}

	/**
	 * Returns the IWNR4002E message with no data.
	 * {@inheritDoc}
	 */
	public UserListResult getUserNames(String filter, int maxResults) {
		return new UserListResult("IWNR4002E", new String[0]);
	}

}
