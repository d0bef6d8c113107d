/*
 * Builds and splits XIV-family element IDs and looks up the box element of one system. The serial
 * is fixed at construction, while the type segment of the box ID depends on the product ID passed
 * to each lookup, so one helper can search under either type.
 */
package com.ibm.csm.common.hw.ec.xiv;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.hw.ec.ElementLookup;
import com.ibm.csm.common.iface.ECMgrInterface;

/**
 * Reads the parts of XIV family element IDs (type:constant:serial[:id]) and finds the box
 * element of one system.
 */
public class XIVElementHelper extends ElementLookup
{
	private final String serial;

	public XIVElementHelper(ECMgrInterface elementCatalog, String serial)
	{
		super(elementCatalog);
		this.serial = serial;
	}

	/**
	 * @return the box element of the system, or null
	 */
	public Element getBoxElement(String productID) throws CSMException
	{
		// The built ID is never null, so the query always runs when a catalog is present.
		return findElement("elementID", createBoxElementID(serial, productID));
	}

	/**
	 * @return the serial number: the third field of an element ID or driver name
	 */
	public static String getSerialNumberFromID(String elementID)
	{
		String[] parts = elementID.split(ECConstants.stringSeparator());
		// A string with fewer than three fields, such as a bare serial, gives null instead of an
		// exception.
		return parts.length > 2 ? parts[2] : null;
	}

	/**
	 * @return the element ID of the box: type:BOX:serial
	 */
	public static String createBoxElementID(String serial, String productID)
	{
		// Serial MN12345 with product ID 2810 gives XIV:BOX:MN12345, while any product ID
		// containing A9000 in any case gives A9000:BOX:MN12345.
		return getXIVType(productID) + ECConstants.stringSeparator() + ECConstants.deviceBoxConstant()
				+ ECConstants.stringSeparator() + serial;
	}

	/**
	 * @return the type segment of the element IDs of a product: A9000 for FlashSystem A9000
	 *         models, XIV otherwise
	 */
	public static String getXIVType(String productID)
	{
		// This is a case-insensitive substring test, so any product ID containing a9000 selects
		// the A9000 segment. A null product ID falls through to XIV.
		if (productID != null && productID.toUpperCase().contains(XIVECConstants.deviceTypeConstantFlashSystemA9000()))
		{
			return XIVECConstants.deviceTypeConstantFlashSystemA9000();
		}
		return XIVECConstants.deviceTypeConstant();
	}
}
