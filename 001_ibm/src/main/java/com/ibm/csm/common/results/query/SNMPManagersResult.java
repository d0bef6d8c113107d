/*
 * Lists the SNMP managers as two parallel arrays matched by index, fixed at construction and never
 * null.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.results.CmdResult;

/**
 * The SNMP managers that traps are sent to: host i listens on port i.
 */
public class SNMPManagersResult extends CmdResult
{
	private static final long serialVersionUID = 1L;

	private final String[] hosts;
	private final int[] ports;

	public SNMPManagersResult(String[] hosts, int[] ports)
	{
		super();
		this.hosts = (hosts == null) ? new String[0] : hosts;
		this.ports = (ports == null) ? new int[0] : ports;
	}

	public String[] getHosts()
	{
		return hosts;
	}

	public int[] getPorts()
	{
		return ports;
	}

	@Override
	protected String additionalToString()
	{
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < hosts.length; i++)
			text.append(hosts[i]).append(':').append(i < ports.length ? ports[i] : 0).append(' ');
		return text.toString().trim();
	}
}
