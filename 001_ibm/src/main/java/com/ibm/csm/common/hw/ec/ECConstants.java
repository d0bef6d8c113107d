/*
 * Supplies the shared field strings of element IDs through static methods. The family constant
 * classes extend it, and the helpers that build or split IDs use it, so they all agree on one
 * separator and one set of kind words.
 */
package com.ibm.csm.common.hw.ec;

/**
 * The parts of element IDs common to all device families. An element ID is made of fields
 * joined by the string separator, for example DS8000:BOX:2107.ABCD1 or XIV:POOL:MN12345:11111.
 */
public class ECConstants
{
	/**
	 * Protected so that only subclasses can call it; every member of the class is static.
	 */
	protected ECConstants()
	{
	}

	public static String stringSeparator()
	{
		return ":";
	}

	public static String deviceBoxConstant()
	{
		return "BOX";
	}

	public static String volumeConstant()
	{
		return "VOL";
	}

	public static String poolConstant()
	{
		return "POOL";
	}

	public static String lssConstant()
	{
		return "LSS";
	}

	public static String clusterConstant()
	{
		return "CLUSTER";
	}

	public static String ioGroupConstant()
	{
		return "IOGROUP";
	}

	public static String pathConstant()
	{
		return "PATH";
	}
}
