/*
 * Adds the ESS-family device names to the shared element ID parts and maps a machine type to one
 * of those names.
 */
package com.ibm.csm.common.hw.ec.ess;

import com.ibm.csm.common.hw.ec.ECConstants;

/**
 * Element ID parts of the ESS family (ESS 800, DS6000, DS8000). Element IDs: box
 * DS8000:BOX:2107.ABCD1, LSS DS8000:2107.ABCD1:LSS:0A, volume DS8000:2107.ABCD1:VOL:0A01.
 */
public class ESSECConstants extends ECConstants
{
	public static final String MACHINE_TYPE_ESS = "2105";
	public static final String MACHINE_TYPE_DS6000 = "1750";

	/**
	 * @return the specific type that all elements of the ESS family carry
	 */
	public static String deviceTypeConstant()
	{
		return "ESS";
	}

	/**
	 * @return the device type of a machine type: ESS for 2105, DS6000 for 1750, DS8000 otherwise
	 */
	public static String deviceTypeConstant(String machineType)
	{
		// The comparison is exact and case-sensitive, so 2105 gives ESS and 1750 gives DS6000. Any
		// other machine type, 2107 for example, and also null fall through to DS8000.
		if (MACHINE_TYPE_ESS.equals(machineType))
		{
			return "ESS";
		}
		if (MACHINE_TYPE_DS6000.equals(machineType))
		{
			return "DS6000";
		}
		return "DS8000";
	}

	/**
	 * @return true if the type names one of the ESS family device types
	 */
	public static boolean isDeviceType(String type)
	{
		// Case-insensitive, unlike the machine type mapping above, so ds8000 matches. Null gives
		// false.
		return "ESS".equalsIgnoreCase(type) || "DS6000".equalsIgnoreCase(type) || "DS8000".equalsIgnoreCase(type);
	}
}
