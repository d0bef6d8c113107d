/*
 * Keeps a host name and a port in final fields and overrides equals and hashCode, so pairs work as
 * keys in hash collections.
 */
package com.ibm.csm.common.net;

import java.io.Serializable;
import java.util.Locale;

/**
 * A host name and a port, for example of an SNMP manager or of the SMTP server. Two are equal
 * when their ports are equal and their host names are equal, ignoring case.
 */
public class HostPort implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String hostname;
	private final int port;

	public HostPort(String hostname, int port)
	{
		this.hostname = hostname;
		this.port = port;
	}

	public String getHostname()
	{
		return hostname;
	}

	public int getPort()
	{
		return port;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof HostPort)) {
			return false;
		}
		HostPort other = (HostPort) o;
		return port == other.port
				&& (hostname == null ? other.hostname == null : hostname.equalsIgnoreCase(other.hostname));
	}

	@Override
	public int hashCode()
	{
		// Lowercasing with Locale.ROOT keeps the hash in step with equalsIgnoreCase: "Host":162
		// and "host":162 are equal and hash the same. A null host counts as 0, giving 31 * port.
		return 31 * port + (hostname == null ? 0 : hostname.toLowerCase(Locale.ROOT).hashCode());
	}

	@Override
	public String toString()
	{
		return hostname + ":" + port;
	}
}
