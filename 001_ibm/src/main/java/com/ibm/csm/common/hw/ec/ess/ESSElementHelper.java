/*
 * Handles ESS-family element IDs in two ways. The static methods pull the box name or the device
 * type out of an existing ID. An instance bound to one box name rebuilds that box's element ID and
 * looks it up through the inherited catalog query.
 */
package com.ibm.csm.common.hw.ec.ess;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.hw.ec.ElementLookup;
import com.ibm.csm.common.iface.ECMgrInterface;

/**
 * Reads the parts of ESS family element IDs and finds the elements of one box.
 */
public class ESSElementHelper extends ElementLookup
{
	private final String boxName;

	public ESSElementHelper(ECMgrInterface elementCatalog, String boxName)
	{
		super(elementCatalog);
		this.boxName = boxName;
	}

	/**
	 * @return the box element (DS8000:BOX:2107.ABCD1) of the box, or null
	 */
	public Element getBoxElement() throws CSMException
	{
		// The machine type is the part before the first dot, so 2107.ABCD1 gives 2107. A box name
		// without a dot is used whole, and a null box name throws.
		String machineType = boxName.indexOf('.') < 0 ? boxName : boxName.substring(0, boxName.indexOf('.'));
		// Box name 2107.ABCD1 produces DS8000:BOX:2107.ABCD1, while machine types 2105 and 1750
		// produce ESS and DS6000 prefixes instead.
		return findElement("elementID", ESSECConstants.deviceTypeConstant(machineType) + ECConstants.stringSeparator()
				+ ECConstants.deviceBoxConstant() + ECConstants.stringSeparator() + boxName);
	}

	/**
	 * The box name (machine type.serial) of an element ID of the family: the third field of a box
	 * ID (DS8000:BOX:2107.ABCD1), the second of an LSS or volume ID (DS8000:2107.ABCD1:VOL:0A01).
	 */
	public static String getESSName(String elementID)
	{
		String[] parts = elementID.split(ECConstants.stringSeparator());
		// A box ID is recognized only by an exact, case-sensitive BOX in the second field. Any
		// other ID with at least two fields yields its second field.
		if (parts.length > 2 && ECConstants.deviceBoxConstant().equals(parts[1]))
		{
			return parts[2];
		}
		// An ID with no separator in it is returned unchanged.
		return parts.length > 1 ? parts[1] : elementID;
	}

	public static String getESSName(Element element)
	{
		return getESSName(element.getElementID());
	}

	/**
	 * @return the device type (first field) of an element ID, for example DS8000
	 */
	public static String getMachineType(String elementID)
	{
		// An ID with no separator is returned whole, and a null ID throws.
		return elementID.split(ECConstants.stringSeparator())[0];
	}
}
