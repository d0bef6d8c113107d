/*
 * Holds one connection descriptor, the names of the sessions using it, and a flag marking a change
 * that affects only those associations. None of these fields are added to the JSON map, since
 * buildJSONMap is not overridden here. They travel only with the serialized object.
 */
package com.ibm.csm.common.results;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import java.util.Collections;
import java.util.List;

/**
 * The result of adding, changing or querying a host connection, with the sessions that use it.
 */
public class ConnectionResult extends CmdResult
{
	private static final long serialVersionUID = 1L;

	private ConnectionDescriptor connection;
	/**
	 * Collections.emptyList() is immutable, so adding a name to this default throws
	 * UnsupportedOperationException. Callers must set their own list before adding names.
	 */
	private List<String> associatedSessions = Collections.emptyList();
	private boolean isAssociatedSessionChangeOnly;

	public ConnectionResult()
	{
		super();
	}

	public ConnectionResult(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	public ConnectionDescriptor getConnection()
	{
		return connection;
	}

	public void setConnection(ConnectionDescriptor connection)
	{
		this.connection = connection;
	}

	public List<String> getAssociatedSessions()
	{
		return associatedSessions;
	}

	public void setAssociatedSessions(List<String> associatedSessions)
	{
		// The list is kept by reference, and a null list is accepted and later returned as null by
		// the getter.
		this.associatedSessions = associatedSessions;
	}

	public boolean isAssociatedSessionChangeOnly()
	{
		return isAssociatedSessionChangeOnly;
	}

	public void setIsAssociatedSessionChangeOnly(boolean isAssociatedSessionChangeOnly)
	{
		this.isAssociatedSessionChangeOnly = isAssociatedSessionChangeOnly;
	}

	/**
	 * A successful result for the given host connection.
	 */
	public ConnectionResult(ConnectionDescriptor connection)
	{
		// With no key the result type is informational, so this constructor marks success. The
		// descriptor is not checked for null.
		super();
		this.connection = connection;
	}
}
