package com.ibm.csm.common.hw.base.ess;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The control paths from the subordinate storage systems of a Global Mirror session to its
 * master.
 */
public class AsyncPPRCControlPaths implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final List<ESSPathIdentification> controlPaths = new ArrayList<ESSPathIdentification>();

	public void addControlPath(ESSPathIdentification path)
	{
		controlPaths.add(path);
	}

	public ESSPathIdentification[] getAllControlPathsAsPaths()
	{
		return controlPaths.toArray(new ESSPathIdentification[controlPaths.size()]);
	}

	@Override
	public String toString()
	{
		return "AsyncPPRCControlPaths" + controlPaths;
	}
}
