/*
 * Adds the XIV-family type segments and a fallback product ID to the shared element ID parts. The
 * XIV helper uses the product ID to choose between the two type segments.
 */
package com.ibm.csm.common.hw.ec.xiv;

import com.ibm.csm.common.hw.ec.ECConstants;

/**
 * Element ID parts of the XIV family (XIV and FlashSystem A9000). Element IDs: box
 * XIV:BOX:MN12345, pool XIV:POOL:MN12345:11111, volume XIV:VOL:MN12345:1234.
 */
public class XIVECConstants extends ECConstants
{
	public static String deviceTypeConstant()
	{
		return "XIV";
	}

	/**
	 * @return the type segment of the element IDs of FlashSystem A9000 systems
	 */
	public static String deviceTypeConstantFlashSystemA9000()
	{
		// getXIVType matches this value as a substring of the upper-cased product ID.
		return "A9000";
	}

	/**
	 * @return the specific type that all elements of the family carry
	 */
	public static String deviceSpecificTypeConstant()
	{
		return "XIV";
	}

	/**
	 * @return the product ID (machine type) assumed when a system reports none
	 */
	public static String productIDConstant()
	{
		return "2810";
	}
}
