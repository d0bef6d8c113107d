package com.ibm.csm.server.security;

import com.ibm.csm.common.security.UserListResult;

/**
 * Interface to indicate that the implementing class can return user and group names
 * from a user registry.
 */
public interface IUserRegistry {
	/**
	 * Results carry a message id and an array of names; DefunctUserRegistry returns an empty array
	 * instead of null.
	 */
	public UserListResult getUserNames(String filter, int maxResults);
	public UserListResult getGroupNames(String filter, int maxResults);
}
