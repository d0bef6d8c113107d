/*
 * Resolves a cluster's box name once, in the constructor. It splits the internal name, takes the
 * last field as the ID alias, and looks the alias up in SVCMemoryMap. The cluster must already be
 * known to that map when the object is built.
 */
package com.ibm.csm.common.hw.base.svc;

import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.server.hw.svc.ClusterNotFoundException;
import com.ibm.csm.server.hw.svc.SVCMemoryMap;

/**
 * An SVC family cluster read from the internal name of its element (type:CLUSTER:alias); the
 * box name is the cluster's name as the drivers' names hold it (from their volumes' element IDs,
 * upper case), looked up by the alias in the last field.
 */
public class SVC
{
	private final String boxName;

	public SVC(String internalName)
	{
		// Only the last field is used, so the number of fields before it does not matter.
		String[] parts = internalName.split(SVCECConstants.stringSeparator());
		try
		{
			// Upper-casing makes the name match the upper-case form the volumes' element IDs
			// carry.
			boxName = SVCMemoryMap.getClusterNameByIDAlias(parts[parts.length - 1]).toUpperCase();
		}
		catch (ClusterNotFoundException e)
		{
			// Turns a missing cluster into an unchecked exception, with the internal name as the
			// message and the lookup failure as the cause.
			throw new IllegalArgumentException(internalName, e);
		}
	}

	public String getBoxName()
	{
		return boxName;
	}
}
