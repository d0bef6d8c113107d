/*
 * Stores control paths as their string IDs and copies of their port arrays, in three parallel
 * lists, and rebuilds ESSPathIdentification objects from them on request. The lists always have
 * the same length, because addControlPath appends to all three at once and nothing removes
 * entries.
 */
package com.ibm.csm.common.hw.base.ess;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.ibm.csm.common.hw.base.PathBuildException;

/**
 * The control paths from the master of a Global Mirror session to its subordinate storage
 * systems, as the start command takes them: one path ID (source and target box, SSID and LSS) with
 * its port pairs each.
 */
public class AsyncPPRCControlPaths implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final List<String> pathIDs = new ArrayList<String>();
	private final List<int[]> sourcePorts = new ArrayList<int[]>();
	private final List<int[]> targetPorts = new ArrayList<int[]>();

	public void addControlPath(ESSPathIdentification path)
	{
		pathIDs.add(path.toString());
		// The port arrays are cloned, so later changes to the caller's path do not change the
		// stored ports.
		sourcePorts.add(path.getPathSourcePorts().clone());
		targetPorts.add(path.getPathTargetPorts().clone());
	}

	/**
	 * @return the control paths, each built again from its path ID and port pairs
	 * @throws PathBuildException when a path ID does not parse
	 */
	public ESSPathIdentification[] getAllControlPathsAsPaths() throws PathBuildException
	{
		ESSPathIdentification[] paths = new ESSPathIdentification[pathIDs.size()];
		for (int i = 0; i < paths.length; i++)
		{
			// Parsing happens here, not when a path is added, so an ID that does not parse fails
			// only on retrieval and no partly filled array is returned.
			paths[i] = new ESSPathIdentification(pathIDs.get(i));
			paths[i].setPathPorts(sourcePorts.get(i), targetPorts.get(i));
		}
		return paths;
	}

	@Override
	public String toString()
	{
		return "AsyncPPRCControlPaths" + pathIDs;
	}
}
