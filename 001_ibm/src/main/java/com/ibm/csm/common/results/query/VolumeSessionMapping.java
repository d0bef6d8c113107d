/*
 * Result that maps volume IDs to the names of the sessions that hold them, kept in insertion
 * order. The map is added to the result's JSON form under "volumes".
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.results.CmdResult;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * For each of a set of volumes, the names of the sessions that hold it.
 */
public class VolumeSessionMapping extends CmdResult
{
	private static final long serialVersionUID = 1L;

	/**
	 * The LinkedHashMap keeps volumes in first-put order; putting the same volume again replaces
	 * its sessions but keeps its place.
	 */
	private final LinkedHashMap<String, String[]> sessionsByVolume = new LinkedHashMap<String, String[]>();

	public VolumeSessionMapping(String msgKey, String[] inserts)
	{
		super(msgKey, inserts);
	}

	/**
	 * Records the sessions that hold the volume.
	 */
	public void put(String volumeID, String[] sessionNames)
	{
		// A null array is stored as an empty array, so the map never holds null values.
		sessionsByVolume.put(volumeID, (sessionNames == null) ? new String[0] : sessionNames);
	}

	public Map<String, Object> buildJSONMap()
	{
		Map<String, Object> map = super.buildJSONMap();
		// A copy is placed in the JSON map, so later calls to put do not change a map that was
		// already built.
		map.put("volumes", new LinkedHashMap<String, Object>(sessionsByVolume));
		return map;
	}
}
