/*
 * Immutable, serializable value that pairs a cluster name with the server location it is reached
 * through; toString joins the two as cluster@location, e.g. "c1@host1".
 */
package com.ibm.csm.server.hw.svc.db;

import java.io.Serializable;

/**
 * One row of the cluster to server location mapping: an SVC cluster and the server location it is
 * reached through.
 */
public final class ClusterServerMapping implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String clusterName;

	private final String serverLocation;

	public ClusterServerMapping(String clusterName, String serverLocation)
	{
		this.clusterName = clusterName;
		this.serverLocation = serverLocation;
	}

	public String getClusterName()
	{
		return clusterName;
	}

	public String getServerLocation()
	{
		return serverLocation;
	}

	@Override
	public String toString()
	{
		// There is no null check here, so a null part prints as the text null, e.g. "null@host1".
		return clusterName + "@" + serverLocation;
	}
}
