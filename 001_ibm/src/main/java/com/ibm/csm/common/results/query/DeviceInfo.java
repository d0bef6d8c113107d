/*
 * Carries the device names a query returned along with its message; the names are fixed at
 * construction and never null, since a null argument becomes an empty array.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.results.CmdResult;

/**
 * The names of the storage systems (or subsystems) a query found, e.g. those of a session.
 */
public class DeviceInfo extends CmdResult
{
	private static final long serialVersionUID = 1L;

	private final String[] deviceNames;

	public DeviceInfo(String msgKey, String[] inserts, String[] deviceNames)
	{
		super(msgKey, inserts);
		this.deviceNames = (deviceNames == null) ? new String[0] : deviceNames;
	}

	public String[] getDeviceNames()
	{
		return deviceNames;
	}
}
