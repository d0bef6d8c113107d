/*
 * Result of a query that wraps a list of SystemRole entries; getSystemsByRole filters that list by
 * role.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.results.CmdResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The storage systems of a session with the roles their volumes hold.
 */
public class SystemRoleInfo extends CmdResult
{
	private static final long serialVersionUID = 1L;

	private final List<SystemRole> devices;

	public SystemRoleInfo(String msgKey, String[] inserts, List<SystemRole> devices)
	{
		super(msgKey, inserts);
		// A null list becomes an empty one, so getSystemsByRole needs no null check; a list that
		// is given is kept as it is, not copied.
		this.devices = (devices == null) ? new ArrayList<SystemRole>() : devices;
	}

	public List<SystemRole> getDevices()
	{
		return devices;
	}

	/**
	 * @return the names of the systems that hold the role, each once
	 */
	public String[] getSystemsByRole(String role)
	{
		List<String> names = new ArrayList<String>();
		// The role match ignores case, and entries with a null role are skipped. Names keep the
		// order in which they are first seen, so (A,H1), (B,H1), (A,H1) gives {A,B}.
		for (SystemRole device : devices)
			if (device.getRole() != null && device.getRole().equalsIgnoreCase(role)
					&& !names.contains(device.getSystemName()))
				names.add(device.getSystemName());
		return names.toArray(new String[names.size()]);
	}
}
