/*
 * Carries changed connections to ConnectionStatusListener objects; the constructor takes one
 * result, and both getters read the same private list.
 */
package com.ibm.csm.common.connections;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.results.ConnectionResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Posted when the status, or the list of associated sessions, of one or more connections changed.
 * Each changed connection comes as a ConnectionResult holding its descriptor.
 */
public class ConnectionStatusEvent extends CSMEvent
{
	private static final long serialVersionUID = 1L;

	/**
	 * Only the constructor adds to this list, so every event holds exactly one result.
	 */
	private final List<ConnectionResult> changed = new ArrayList<ConnectionResult>();

	public ConnectionStatusEvent(ConnectionResult changedConnection)
	{
		changed.add(changedConnection);
	}

	/** @return the results of the connections that changed */
	public Collection<ConnectionResult> getChangedConnectionInformation()
	{
		// A read-only view of the list, not a copy; callers cannot add or remove entries.
		return Collections.unmodifiableList(changed);
	}

	/** @return the descriptors of the connections that changed */
	public Collection<ConnectionDescriptor> getDescriptors()
	{
		// Builds a new list on each call, with one descriptor per result in the same order.
		List<ConnectionDescriptor> descriptors = new ArrayList<ConnectionDescriptor>();
		for (ConnectionResult result : changed) {
			descriptors.add(result.getConnection());
		}
		return descriptors;
	}

}
