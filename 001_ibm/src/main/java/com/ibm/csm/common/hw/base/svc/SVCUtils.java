/*
 * Classifies strings of the SVC family by their first field. Each check splits the text on the
 * family separator and matches the leading field against the family's device type constants
 * through getKnownType, ignoring case. getSVCTypeFromProductID and getSVCTypeFromElementID fall
 * back to the default type when nothing matches, while the boolean checks answer false.
 */
package com.ibm.csm.common.hw.base.svc;

import com.ibm.csm.common.hw.ec.svc.SVCECConstants;

/**
 * Tells the device types and element IDs of the SVC family (type:constant:name[:id]) apart.
 */
public final class SVCUtils
{
	/**
	 * No instances can be made; every member is static.
	 */
	private SVCUtils()
	{
	}

	public static String getDefaultSVCType()
	{
		return SVCECConstants.deviceTypeConstantDefault();
	}

	/**
	 * @return true if the type is one of the device types of the SVC family, ignoring case
	 */
	public static boolean isSVCDeviceType(String type)
	{
		return getKnownType(type) != null;
	}

	/**
	 * @return the device type of a product ID (a family device type name); the default type for an unknown one
	 */
	public static String getSVCTypeFromProductID(String productID)
	{
		String type = getKnownType(productID);
		// The method returns the matching constant, not the caller's text, so a type given in
		// another case comes back in the constant's own spelling.
		return (type == null) ? getDefaultSVCType() : type;
	}

	/**
	 * @return the device type, the first field, of an element ID of the family
	 */
	public static String getSVCTypeFromElementID(String elementID)
	{
		// elementID must not be null, because split is called on it directly; an unknown leading
		// field yields the default type.
		return getSVCTypeFromProductID(elementID.split(SVCECConstants.stringSeparator())[0]);
	}

	/**
	 * @return true if the element ID or internal name starts with a device type of the family
	 */
	public static boolean isSVCEntity(String elementID)
	{
		if (elementID == null)
		{
			return false;
		}
		return isSVCDeviceType(elementID.split(SVCECConstants.stringSeparator())[0]);
	}

	/**
	 * @return true if the name is that of a cluster: type:CLUSTER:name
	 */
	public static boolean isSVCCluster(String name)
	{
		String[] parts = name.split(SVCECConstants.stringSeparator());
		// Exactly three fields are required, so an ID with a fourth field, such as a vdisk ID, is
		// never a cluster; name must not be null.
		return parts.length == 3 && isSVCDeviceType(parts[0]) && SVCECConstants.clusterConstant().equalsIgnoreCase(parts[1]);
	}

	/**
	 * @return true if the element ID is a well formed cluster element ID of the family
	 */
	public static boolean isSVCDeviceFormattedProperly(String elementID)
	{
		return elementID != null && isSVCCluster(elementID) && elementID.split(SVCECConstants.stringSeparator())[2].length() > 0;
	}

	/**
	 * Searches the constants one by one; a null type yields null without scanning.
	 */
	private static String getKnownType(String type)
	{
		if (type != null)
		{
			for (String known : SVCECConstants.deviceTypeConstants())
			{
				if (known.equalsIgnoreCase(type))
				{
					return known;
				}
			}
		}
		return null;
	}
}
