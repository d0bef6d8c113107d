/*
 * Parses an SVC volume element ID into storage type, cluster name and numeric vdisk ID, and
 * rejects malformed input with VolumeBuildException. The element ID, key and box name reported to
 * the VolumeIdentification base are rebuilt from those parts on demand.
 */
package com.ibm.csm.common.hw.base.svc;

import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.VolumeIdentification;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;

/**
 * Identification of a volume (vdisk) of the SVC family. Element ID: type:VOL:CLUSTERNAME:vdiskID,
 * for example SVC:VOL:CLUSTER1:12.
 */
public class SVCVolumeIdentification extends VolumeIdentification
{
	private static final long serialVersionUID = 1L;

	private final String storageType;
	private final String systemName;
	private final int deviceID;

	public SVCVolumeIdentification(String elementID) throws VolumeBuildException
	{
		// A null ID becomes an empty array, so it fails the length check with VolumeBuildException
		// instead of a NullPointerException.
		String[] parts = elementID == null ? new String[0] : elementID.split(SEPARATOR);
		if (parts.length != 4 || !SVCECConstants.volumeConstant().equalsIgnoreCase(parts[1]))
		{
			throw new VolumeBuildException("Not an SVC volume ID: " + elementID);
		}
		storageType = parts[0];
		systemName = parts[2];
		try
		{
			// A non-numeric fourth field is reported with the same malformed ID error.
			deviceID = Integer.parseInt(parts[3]);
		}
		catch (NumberFormatException e)
		{
			throw new VolumeBuildException("Not an SVC volume ID: " + elementID);
		}
	}

	/**
	 * @return the cluster name
	 */
	public String getSystemName()
	{
		return systemName;
	}

	/**
	 * @return the vdisk ID
	 */
	public int getDeviceID()
	{
		return deviceID;
	}

	@Override
	public String getBoxName()
	{
		return getSystemName();
	}

	@Override
	public String getElementID()
	{
		// The ID is rebuilt and upper-cased, not stored: svc:vol:cluster1:012 yields
		// SVC:VOL:CLUSTER1:12, because the vdisk ID loses its leading zero when parsed.
		return (storageType + SEPARATOR + SVCECConstants.volumeConstant() + SEPARATOR + systemName + SEPARATOR + deviceID).toUpperCase();
	}

	@Override
	public String getElementKey()
	{
		return getElementID();
	}

	@Override
	public String getStorageType()
	{
		return storageType;
	}
}
