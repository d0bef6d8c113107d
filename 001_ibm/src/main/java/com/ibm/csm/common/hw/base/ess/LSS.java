/*
 * Splits an element ID on colons, keeping the second field as the box name and reading the fourth
 * field as a hexadecimal LSS number.
 */
package com.ibm.csm.common.hw.base.ess;

/**
 * A logical subsystem, read from its element ID (DS8000:2107.ABCD1:LSS:0A).
 */
public class LSS
{
	private final String boxName;
	private final int lssNum;

	public LSS(String elementID)
	{
		String[] parts = elementID.split(":");
		boxName = parts[1];
		// For DS8000:2107.ABCD1:LSS:0A, the number is 10. An ID with fewer than four fields throws
		// ArrayIndexOutOfBoundsException.
		lssNum = Integer.parseInt(parts[3], 16);
	}

	public String getBoxName()
	{
		return boxName;
	}

	public int getLSSNum()
	{
		return lssNum;
	}
}
