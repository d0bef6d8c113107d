/*
 * Parses and holds an XIV-family volume element ID. The constructor rejects any ID that does not
 * have exactly four fields, with the volume constant second and a whole number last. After that
 * check it stores the raw ID, the name and the last field. The box name and storage type getters
 * split the stored ID again on each call, and they can index fields 2 and 0 without checks because
 * the constructor already proved there are four fields. The element ID also serves as the element
 * key.
 */
package com.ibm.csm.common.hw.base.xiv;

import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.VolumeIdentification;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;

/**
 * Identification of a volume of the XIV family. Element ID: type:VOL:serial:volumeNumber, for
 * example XIV:VOL:MN12345:1234. The name is the volume's name on the system.
 */
public class XIVVolumeIdentification extends VolumeIdentification
{
	private static final long serialVersionUID = 1L;

	private final String elementID;
	private final String name;
	private final String volumeNumber;

	public XIVVolumeIdentification(String elementID) throws VolumeBuildException
	{
		this(elementID, null);
	}

	public XIVVolumeIdentification(String elementID, String name) throws VolumeBuildException
	{
		// A null ID becomes zero parts, so it fails the check below with the same exception as a
		// malformed ID instead of throwing a NullPointerException. The type field and the serial
		// field are not validated.
		String[] parts = elementID == null ? new String[0] : elementID.split(SEPARATOR);
		if (parts.length != 4 || !XIVECConstants.volumeConstant().equalsIgnoreCase(parts[1]))
		{
			throw new VolumeBuildException("Not an XIV volume ID: " + elementID);
		}
		try
		{
			// The last field is parsed only to prove it is a whole number that fits in a long, so
			// 1234 passes and 12a4 fails. The original string is what gets stored, so leading
			// zeros survive.
			Long.parseLong(parts[3]);
		}
		catch (NumberFormatException e)
		{
			throw new VolumeBuildException("Not an XIV volume ID: " + elementID);
		}
		volumeNumber = parts[3];
		this.elementID = elementID;
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * @return the volume's ID on the system, the last field of the element ID
	 */
	public String getVolumeNumber()
	{
		return volumeNumber;
	}

	/**
	 * @return the serial number of the system, the third field of the element ID
	 */
	@Override
	public String getBoxName()
	{
		return elementID.split(SEPARATOR)[2];
	}

	@Override
	public String getElementID()
	{
		return elementID;
	}

	@Override
	public String getElementKey()
	{
		return elementID;
	}

	@Override
	public String getStorageType()
	{
		return elementID.split(SEPARATOR)[0];
	}
}
