/*
 * Identifies a volume by box name, LSS and volume number, with an optional SSID and descriptive
 * fields (capacity, volume type, alias, serial) that are set afterwards. The string constructor
 * accepts either of the two forms and then range-checks the result. getElementID, getElementKey
 * and getLSSId rebuild strings from the fields, with the device type looked up in ESSECConstants
 * by the machine type before the dot. Equality and hashing use the element ID, so the SSID never
 * affects them.
 */
package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.VolumeIdentification;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;

/**
 * Identification of a volume of the ESS family. The box name is machine type.serial (2107.ABCD1).
 * <p>
 * Element ID: deviceType:box:VOL:LLVV, where LL is the LSS and VV the volume number (CCA) in
 * hex, for example DS8000:2107.ABCD1:VOL:0A01. Element key: deviceType:VOL:box:ssid:lss:volume in
 * decimal, which also carries the SSID. The string constructor accepts both forms; an element ID
 * carries no SSID, which is then -1.
 */
public class ESSVolumeIdentification extends VolumeIdentification
{
	private static final long serialVersionUID = 1L;

	/** The device type field of driver names built from ESS volumes. */
	public static final String VOLUMETYPE = "ESS";

	private final String boxName;
	/**
	 * Unlike lss and volumeID this field is not final, because setSsid can fill it in later; -1
	 * means unknown.
	 */
	private int ssid = -1;
	private final int lss;
	private final int volumeID;
	/**
	 * Stays -1 with a null unit until setCapacity sets both together.
	 */
	private long capacity = -1L;
	private String capacityUnit = null;
	private int volumeType = -1;
	private boolean alias = false;
	private String volumeSerial = null;

	public ESSVolumeIdentification(String boxName, int lss, int volumeID)
	{
		this(boxName, -1, lss, volumeID);
	}

	public ESSVolumeIdentification(String boxName, int ssid, int lss, int volumeID)
	{
		this.boxName = boxName;
		this.ssid = ssid;
		this.lss = lss;
		this.volumeID = volumeID;
	}

	/**
	 * Parses an element ID or an element key.
	 *
	 * @throws VolumeBuildException if the string is neither
	 */
	public ESSVolumeIdentification(String id) throws VolumeBuildException
	{
		if (id == null)
		{
			throw new VolumeBuildException("The volume ID is null");
		}
		// Splitting on the separator gives four parts for an element ID and six for a key; any
		// other count is rejected below.
		String[] parts = id.split(SEPARATOR);
		try
		{
			// Element ID form: the third part must be the volume constant and the last part
			// exactly four hex digits, split as LL and VV. For example, 0A01 gives LSS 10 and
			// volume 1. The SSID stays -1.
			if (parts.length == 4 && ESSECConstants.volumeConstant().equalsIgnoreCase(parts[2]) && parts[3].length() == 4)
			{
				boxName = parts[1];
				lss = Integer.parseInt(parts[3].substring(0, 2), 16);
				volumeID = Integer.parseInt(parts[3].substring(2), 16);
			}
			else if (parts.length == 6 && ESSECConstants.volumeConstant().equalsIgnoreCase(parts[1]))
			{
				// Key form: the box is the third part, and the SSID, LSS and volume follow in
				// decimal; for example, final parts 2107.ABCD1, 4660, 10 and 1 give SSID 4660, LSS
				// 10 and volume 1.
				boxName = parts[2];
				ssid = Integer.parseInt(parts[3]);
				lss = Integer.parseInt(parts[4]);
				volumeID = Integer.parseInt(parts[5]);
			}
			else
			{
				throw new VolumeBuildException("Not an ESS volume ID: " + id);
			}
		}
		catch (NumberFormatException e)
		{
			// A non-numeric field is reported with the same VolumeBuildException as a wrong shape,
			// so callers handle a single exception type.
			throw new VolumeBuildException("Not an ESS volume ID: " + id);
		}
		// Checked after parsing, for both forms: the box name needs a dot, and both LSS and volume
		// must lie in 0 to 255. This also rejects negative decimal values from the key form.
		if (boxName.indexOf('.') < 0 || lss < 0 || lss > 0xFF || volumeID < 0 || volumeID > 0xFF)
		{
			throw new VolumeBuildException("Not an ESS volume ID: " + id);
		}
	}

	/**
	 * @return the machine type of a box name (the part before the dot)
	 */
	public static String getESSMachineType(String boxName)
	{
		int dot = boxName.indexOf('.');
		// A box name without a dot is returned whole.
		return dot < 0 ? boxName : boxName.substring(0, dot);
	}

	public static String buildElementID(String boxName, int lss, int volumeID)
	{
		// The device type is looked up from the machine type, and the address ends in two
		// uppercase hex digits each for LSS and volume; for example, LSS 10 and volume 1 end the
		// ID in 0A01.
		return new StringBuffer(ESSECConstants.deviceTypeConstant(getESSMachineType(boxName))).append(SEPARATOR)
				.append(boxName).append(SEPARATOR).append(ESSECConstants.volumeConstant()).append(SEPARATOR)
				.append(toHex(lss)).append(toHex(volumeID)).toString();
	}

	/**
	 * @param key an element key or element ID
	 * @return the element ID of the volume
	 */
	public static String buildElementIDFromKey(String key) throws VolumeBuildException
	{
		// Goes through the parser, so a key loses its SSID and an invalid string throws
		// VolumeBuildException.
		return new ESSVolumeIdentification(key).getElementID();
	}

	private static String toHex(int value)
	{
		String hex = Integer.toHexString(value).toUpperCase();
		// Pads one hex digit to two; for example, 10 gives 0A and 255 gives FF.
		return hex.length() < 2 ? "0" + hex : hex;
	}

	@Override
	public String getElementID()
	{
		return buildElementID(boxName, lss, volumeID);
	}

	@Override
	public String getElementKey()
	{
		// Unlike the element ID, the key carries the SSID and writes every number in decimal; an
		// unknown SSID is written as -1, which the parser reads back as -1.
		return new StringBuffer(getStorageType()).append(SEPARATOR).append(ESSECConstants.volumeConstant()).append(SEPARATOR)
				.append(boxName).append(SEPARATOR).append(ssid).append(SEPARATOR).append(lss).append(SEPARATOR)
				.append(volumeID).toString();
	}

	@Override
	public String getStorageType()
	{
		return ESSECConstants.deviceTypeConstant(getESSMachineType(boxName));
	}

	/**
	 * @return the element ID of the volume's LSS
	 */
	public String getLSSId()
	{
		// Uses the same prefix as the element ID but with the LSS constant and only the two hex
		// digits of the LSS.
		return new StringBuffer(getStorageType()).append(SEPARATOR).append(boxName).append(SEPARATOR)
				.append(ESSECConstants.lssConstant()).append(SEPARATOR).append(toHex(lss)).toString();
	}

	public String getBoxName()
	{
		return boxName;
	}

	public int getSsid()
	{
		return ssid;
	}

	public void setSsid(int ssid)
	{
		// Changes the element key but not the element ID, so equality and hash code stay the same.
		this.ssid = ssid;
	}

	public int getLss()
	{
		return lss;
	}

	public int getVolumeID()
	{
		return volumeID;
	}

	public long getCapacity()
	{
		return capacity;
	}

	public String getCapacityUnit()
	{
		return capacityUnit;
	}

	public void setCapacity(long capacity, String capacityUnit)
	{
		this.capacity = capacity;
		this.capacityUnit = capacityUnit;
	}

	/**
	 * @return the index of the volume type in ESSVolumeType.VOLTYPE_INDEX_STRING_ARRAY
	 */
	public int getVolumeType()
	{
		return volumeType;
	}

	public void setVolumeType(int volumeType)
	{
		this.volumeType = volumeType;
	}

	public boolean isAlias()
	{
		return alias;
	}

	public void setAlias(boolean alias)
	{
		this.alias = alias;
	}

	public String getVolumeSerial()
	{
		return volumeSerial;
	}

	public void setVolumeSerial(String volumeSerial)
	{
		this.volumeSerial = volumeSerial;
	}

	/**
	 * Two identifications of one volume are equal whether or not they carry the SSID.
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Replaces the key-based, exact-class equality of StorageIdentification; instanceof also
		// accepts subclasses.
		return obj instanceof ESSVolumeIdentification && getElementID().equals(((ESSVolumeIdentification) obj).getElementID());
	}

	@Override
	public int hashCode()
	{
		// Hashes the element ID so that it stays consistent with equals.
		return getElementID().hashCode();
	}
}
