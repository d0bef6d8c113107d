/*
 * Type checks compare the first field of an element ID with the XIV and FlashSystem A9000 type
 * constants, ignoring case. getCapacityFromBlocks turns a block count into bytes and tries the
 * units in UNITS from largest to smallest.
 */
package com.ibm.csm.common.hw.base.xiv;

import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.hw.base.CapacityType;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;

/**
 * Tells the device types and element IDs of the XIV family apart and converts XIV capacities.
 */
public final class XIVUtils
{
	/**
	 * Order matters: the first unit that divides the byte count wins, so the units must run from
	 * largest to smallest.
	 */
	private static final CapacityType[] UNITS = { CapacityType.TIB, CapacityType.GIB, CapacityType.MIB, CapacityType.KIB };

	private XIVUtils()
	{
	}

	/**
	 * @return true if the type is one of the device types of the XIV family, ignoring case
	 */
	public static boolean isXIVStorageSystemType(String type)
	{
		return XIVECConstants.deviceTypeConstant().equalsIgnoreCase(type)
				|| XIVECConstants.deviceTypeConstantFlashSystemA9000().equalsIgnoreCase(type);
	}

	/**
	 * @return true if the element ID starts with a device type of the family
	 */
	public static boolean isXIVEntity(String elementID)
	{
		return elementID != null && isXIVStorageSystemType(elementID.split(XIVECConstants.stringSeparator())[0]);
	}

	/**
	 * @return the product ID of the system of an element ID: the FlashSystem A9000 type for its
	 *         elements, the XIV product ID otherwise
	 */
	public static String getProductIDFromElementID(String elementID)
	{
		// elementID must not be null. Anything other than the A9000 type, including unknown text,
		// gets the XIV product ID.
		String type = elementID.split(XIVECConstants.stringSeparator())[0];
		if (XIVECConstants.deviceTypeConstantFlashSystemA9000().equalsIgnoreCase(type))
		{
			return XIVECConstants.deviceTypeConstantFlashSystemA9000();
		}
		return XIVECConstants.productIDConstant();
	}

	/**
	 * @return a capacity of 512 byte blocks in the largest unit that holds it exactly
	 */
	public static Capacity getCapacityFromBlocks(long blocks)
	{
		// For example, 2097152 blocks are 1073741824 bytes; a TiB does not divide that, but a GiB
		// does, giving 1 GiB. One block of 512 bytes divides no unit and stays as 1 block.
		long bytes = blocks * CapacityType.BLOCKS.getBytes();
		for (CapacityType unit : UNITS)
		{
			// The positive check keeps a zero or negative count out of the unit conversion, so it
			// is returned in blocks.
			if (bytes > 0 && bytes % unit.getBytes() == 0)
			{
				return new Capacity(unit, bytes / unit.getBytes());
			}
		}
		return new Capacity(CapacityType.BLOCKS, blocks);
	}
}
