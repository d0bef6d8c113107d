/*
 * Stand-in for the app server's user registry (outside code): the queries the server's security
 * classes make.
 */
package com.ibm.websphere.security;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * A registry of users and groups.
 */
public interface UserRegistry extends Remote {

	/**
	 * @param pattern a name, * matching any text
	 * @param limit the most names to return; 0 or less for all
	 */
	Result getUsers(String pattern, int limit) throws CustomRegistryException, RemoteException;

	/**
	 * @param pattern a name, * matching any text
	 * @param limit the most names to return; 0 or less for all
	 */
	Result getGroups(String pattern, int limit) throws CustomRegistryException, RemoteException;

	/** @return the groups the user is a member of */
	List<String> getGroupsForUser(String userName) throws CustomRegistryException, RemoteException;

	/** @throws CustomRegistryException if there is no such user */
	String getUserDisplayName(String userName) throws CustomRegistryException, RemoteException;

	/** @throws CustomRegistryException if there is no such group */
	String getGroupDisplayName(String groupName) throws CustomRegistryException, RemoteException;
}
