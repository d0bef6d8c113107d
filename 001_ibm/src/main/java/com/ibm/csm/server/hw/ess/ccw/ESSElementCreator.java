package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.StorageIdentification;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.ESSVolumeType;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.log.HWLog;

/**
 * Class used to convert hardware entities into their corresponding
 * elements, for the ESS.
 * <p>
 * If a new element is to be constructed, use one of the various static create
 * methods defined within.
 */
public final class ESSElementCreator
{
	/**
	 * Builds the box element. The box ID serves as both element ID and nickname, the parent is
	 * empty, and -1 marks that there is no capacity.
	 */
	protected static final Element createEssElement(HardwareClient hwClient, String essName)
	{
		Element elem = new Element(
				getEssElementID(essName),
				"",
				getEssElementID(essName),
				ESSECConstants.deviceBoxConstant(),
				ESSECConstants.deviceTypeConstant(),
				true, -1L, // no capacity or capacity unit involved
				null
		);
		elem.setSiteLocationID(hwClient.getSiteLocationID()); // set the site-location-id
		return elem;
	}

	/**
	 * Gets the Element ID for the given ESS box name.
	 * <p>
	 * This method just examines string fields, so any name may be specified here.
	 *
	 * @param essName the box we want the element ID for
	 * @return the string representing the element ID for the box
	 */
	public static final String getEssElementID(String essName)
	{
		// The format is deviceType(machine type), box constant and box name, joined by SEPARATOR.
		// Any name is accepted because nothing is looked up.
		return
		new StringBuffer(ESSECConstants.deviceTypeConstant(ESSVolumeIdentification.getESSMachineType(essName)))
		.append(StorageIdentification.SEPARATOR)
		.append(ESSECConstants.deviceBoxConstant())
		.append(StorageIdentification.SEPARATOR)
		.append(essName)
		.toString();
	}

	/**
	 * The SSID is stored as the nickname in decimal. getSSIDFromBoxNameAndLSS parses it back, so
	 * this format must stay a plain integer string.
	 */
	protected static final Element createLssElement(HardwareClient hwClient, String essName, int lssNumber, int ssid)
	{
		Element elem = new Element(
				getLssElementID(essName, lssNumber),
				getEssElementID(essName),
				Integer.toString(ssid),  //SSID is the nickname
				ESSECConstants.lssConstant(),
				ESSECConstants.deviceTypeConstant(),
				true, -1L, // no capacity or capacity unit involved
				null,
				null,
				getEssElementID(essName),
				null, // no type for an LSS
				getLssElementKey(essName, lssNumber, ssid)
				);
		elem.setSiteLocationID(hwClient.getSiteLocationID()); // set the site-location-id
		return elem;
	}

	/**
	 * Builds the identifying key for an LSS element.
	 *
	 * @param essName the ESS Box name for the element
	 * @param lssNumber the LSS for the element
	 * @param ssid the Subsystem Identification Number for the element
	 * @return the identifying key for the element
	 */
	protected static final String getLssElementKey(String essName, int lssNumber, int ssid)
	{
		// The key orders its parts differently from the LSS element ID (LSS constant before box
		// name). It also carries the LSS in decimal, not hex.
		return
		new StringBuffer(ESSECConstants.deviceTypeConstant(ESSVolumeIdentification.getESSMachineType(essName)))
		.append(StorageIdentification.SEPARATOR)
		.append(ESSECConstants.lssConstant())
		.append(StorageIdentification.SEPARATOR)
		.append(essName)
		.append(StorageIdentification.SEPARATOR)
		.append(getSSIDLSSString(ssid, lssNumber))
		.toString();
	}

	/**
	 * SSID first, then LSS, both in decimal. For example, ssid 4660 and lss 10 give "4660",
	 * SEPARATOR, "10".
	 */
	protected static final String getSSIDLSSString(int ssid, int lss)
	{
		return new StringBuffer(Integer.toString(ssid))
				.append(StorageIdentification.SEPARATOR)
				.append(Integer.toString(lss)).toString();
	}

	/**
	 * The LSS appears as uppercase hex of at least two digits. For example, lss 10 gives "0A" and
	 * lss 255 gives "FF".
	 */
	protected static final String getLssElementID(String boxName, int lss)
	{
		return new StringBuffer(ESSECConstants.deviceTypeConstant(ESSVolumeIdentification.getESSMachineType(boxName)))
		         .append(StorageIdentification.SEPARATOR)
		         .append(boxName)
		         .append(StorageIdentification.SEPARATOR)
		         .append(ESSECConstants.lssConstant())
		         .append(StorageIdentification.SEPARATOR)
		         .append(toLssHexString(lss).toUpperCase()).toString();
	}

	protected static final String toLssHexString(int lssNum)
	{
		// Integer.toString with radix 16 yields lowercase digits. Values above 255 give three or
		// more digits, and nothing is truncated.
		return zeroFillString(Integer.toString(lssNum, 16), 2); // LSS takes two Hex digits to express
	}

	protected static final String zeroFillString(String theString, int maxLength)
	{
		// This only pads on the left; strings already at or over maxLength come back unchanged.
		// For example, ("a", 2) gives "0a".
		for (int i = theString.length(); i < maxLength; i++)
		{
			theString = new StringBuffer("0").append(theString).toString();  // fill on the 0's in the front
		}
		return theString;
	}

	/**
	 * Folds the specific volume type code into a smaller set of codes. Any code not listed maps to
	 * 7.
	 */
	protected static final int convertVolumeType(int specificVolumeType)
	{
		switch (specificVolumeType)
		{
			case 0:
			case 1:
			case 4:
			case 31:
				return 3;
			case 2:
			case 3:
			case 5:
			case 30:
				return 4;
			case 6:
			case 7:
			case 8:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 21:
			case 22:
			case 23:
			case 24:
				return 2;
			case 9:
				return 0;
			case 20:
				return 6;
			case 32:
				return 1;
			case 33:
				return 2;
			default:
				return 7;
		}
	}

	protected static final Element createVolumeElement(HardwareClient hwClient, ESSVolumeIdentification theVolume)
	{
		// This may be null when the type code has no entry in the string table; the element is
		// still built with a null type.
		String volumeTypeString = getVolumeTypeString(hwClient, theVolume);
		Element elem = new Element(
				theVolume.toString(),
				getLssElementID(theVolume.getBoxName(), theVolume.getLss()),
				theVolume.toString(),
				ESSECConstants.volumeConstant(),
				ESSECConstants.deviceTypeConstant(),
				true, theVolume.getCapacity(), theVolume.getCapacityUnit(),
				null,
				getEssElementID(theVolume.getBoxName()),
				volumeTypeString,
				theVolume.getElementKey()
		);
		elem.setSiteLocationID(hwClient.getSiteLocationID()); // set the site-location-id
		return elem;
	}

	protected static final String getVolumeTypeString(HardwareClient hwClient, ESSVolumeIdentification theVolume)
	{
		String volTypeString = getVolumeTypeString(theVolume.getVolumeType());
		if(volTypeString == null)
		{
			HWLog.log.trace("ESSElementCreator", "getVolumeTypeString(HardwareClient,ESSVolumeIdentification)",
					"("+hwClient.getHardwareLocation()+") Error getting volume type for the volume " + theVolume +
					"; the volume type int value is " + theVolume.getVolumeType());
		}
		return volTypeString;
	}

	protected static final String getVolumeTypeString(int volumeType)
	{
		// A negative or too-large index yields null after a trace entry instead of an exception.
		try
		{ return ESSVolumeType.VOLTYPE_INDEX_STRING_ARRAY[volumeType]; }
		catch(IndexOutOfBoundsException ex)
		{
			HWLog.log.trace("ESSElementCreator", "getVolumeTypeString(volumeType)",
					"Error getting volume type string-the volume type int value is " + volumeType + ": " + ex.getMessage());
			return null;
		}
	}
	
	/**
	 * Returns the SSID of the LSS element on an ESS box given the Box name and LSS,
	 * looking first in the cache and then in the database.
	 *
	 * @param boxName
	 * @param lss
	 * @return the valid SSID by retrieving it from the LSS element's nickname
	 * Returns -1, if no such SSID is found. 
	 */
	public static int getSSIDFromBoxNameAndLSS(String boxName,int lss) {
		final String METHOD = "getSSIDFromBoxNameAndLSS";
		
		// First query the Cache for any elements with this same Box and LSS
		Integer cacheSSID = Repository.element.findSSIDByBoxAndLSS(boxName,lss); 

		// A cache hit skips the database lookup.
		if (cacheSSID != null) {
			return cacheSSID;
		}
		
		// If not in cache, query the DB
		String elementID = ESSElementCreator.getLssElementID(boxName,lss);
		Element element = ECDBCmdHandler.findElementByElementID(elementID);
		if (null == element)
		{
			HWLog.log.warning("ESSElementCreator", METHOD, "Element not found");
			return -1;
		}

		try {
				// The nickname holds the SSID as written by createLssElement. -1 is returned both
				// for a missing element and for an unparsable nickname.
				return Integer.parseInt(element.getNickname());
			}
			
			catch(NumberFormatException nfe)
			{
				// Shouldn't get here, the format should be an integer when stored in the database
				HWLog.log.exception("ESSElementCreator", METHOD, nfe);
			}
		return -1;
	}
}
