package com.ibm.storage.csm.gui.util;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.storage.csm.gui.hw.StorageDeviceHandler;

/**
 * Element ids are separator-delimited strings, and these methods pick fields by position. Ids with
 * too few fields throw ArrayIndexOutOfBoundsException.
 */
public class ElementIdUtils {


	/**
	 * This function will take in an ID and return true if and only
	 * if that ID represents a storage device.
	 * @param id
	 * @return
	 */
	public static boolean isDeviceId(String id) {
		// This splits on a literal ":" and tests only the second field.
		String[] tokens = id.split(":");
		if (tokens.length >= 2 && (tokens[1].equals(ECConstants.deviceBoxConstant())
				|| 
				tokens[1].equals(SVCECConstants.clusterConstant())
				|| 
				tokens[1].equals(XIVECConstants.deviceBoxConstant()))
				) {
			return true;
		}
		return false;
	}

	/**
	 * This function will take in an ID and return true if and only
	 * if that ID represents a subsystem.
	 * @param id
	 * @return
	 */
	public static boolean isSubsystemId(String id) {
		// The match is a substring anywhere after the first character; a match at index 0 does not
		// count.
		return id.indexOf(ESSECConstants.lssConstant()) > 0
				|| id.indexOf(SVCECConstants.ioGroupConstant()) > 0
				|| id.indexOf(XIVECConstants.poolConstant()) > 0;
	}

	/**
	 * This function will take in an ID and return true if and only
	 * if that ID represents a volume.
	 * @param id
	 * @return
	 */
	public static boolean isVolumeId(String id) {
		return id.indexOf(ECConstants.volumeConstant()) > 0;
	}

	/**
	 * This function will take in an id and determine what kind of id
	 * it represents and return the ID of the device that it is
	 * related to.
	 * @param id	If an id of a device is passed then it is returned unchanged.  Otherwise
	 * 			return the id of the device to which it refers.
	 * @return
	 */
	public static String getDeviceId(String id) {
		// The order of tests decides the result for an id matching more than one kind.
		if (isDeviceId(id)) {
			//It's already a device ID..
			return id;
		}
		if (isSubsystemId(id)) {
			//It's a subsystem ID.
			return getDeviceIdFromSubsystemId(id);
		}
		if (isVolumeId(id)) {
			//It's a volume ID.
			return getDeviceIdFromVolumeId(id);
		}
		else {
			//Otherwise, just return it.. we will assume that it's a device ID
			//and not do validations.
			return id;
		}

	}

	/**
	 * Pass in an ID of a subsystem and get back
	 * the ID for the device box.
	 *
	 * @param subsystem	ID of a subsystem
	 * @return id			ID of device to which it belongs
	 *
	 */
	public static String getDeviceIdFromSubsystemId(String subsystem)
	{
		StringBuffer id = new StringBuffer();

		// split treats the separator as a regular expression.
		String [] parts = subsystem.split(ECConstants.stringSeparator());

		// SVC and XIV ids carry the box name in the third field, other ids in the second.
		if (SVCUtils.isSVCEntity(subsystem))
		{
			id.append(parts[0]);
			id.append(ECConstants.stringSeparator());
			id.append(SVCECConstants.clusterConstant());
			id.append(ECConstants.stringSeparator());
			id.append(parts[2]);
		}
		else if (XIVUtils.isXIVEntity(subsystem))
		{
			id.append(parts[0]);
			id.append(ECConstants.stringSeparator());
			id.append(ECConstants.deviceBoxConstant());
			id.append(ECConstants.stringSeparator());
			id.append(parts[2]);
		}
		else
		{
			id.append(parts[0]);
			id.append(ECConstants.stringSeparator());
			id.append(ECConstants.deviceBoxConstant());
			id.append(ECConstants.stringSeparator());
			id.append(parts[1]);
		}
		return id.toString();
	}

	/**
	 * Pass in an ID of a volume and get back
	 * the ID for the device box.
	 *
	 * @param volid	ID of a volume
	 * @return id			ID of device to which it belongs
	 */
	public static String getDeviceIdFromVolumeId(String volid){

		// Volume ids share the leading fields of subsystem ids, so the same parsing applies.
		return getDeviceIdFromSubsystemId(volid);
	}


	public static String getSubsystemIdFromVolumeId(String volid) {
		if (!isVolumeId(volid)) return volid;
		StringBuffer id =  new StringBuffer();
		String[] parts = volid.split(ECConstants.stringSeparator());
		String stringToConvert = null;
		if (SVCUtils.isSVCEntity(volid) || XIVUtils.isXIVEntity(volid)) {

			// The parent comes from the element lookup; the volume id is returned unchanged when
			// nothing is found.
			Element e = StorageDeviceHandler.getSpecificElementFromEC(volid);
			if(e!=null)
				return e.getParentID();
			else
				return volid;
		}
		else {
			id.append(parts[0]);
			id.append(ECConstants.stringSeparator());
			id.append(parts[1]);
			id.append(ECConstants.stringSeparator());
			id.append(ESSECConstants.lssConstant());
			id.append(ECConstants.stringSeparator());
			// The subsystem suffix is the first two characters of the fourth field, for example
			// "1A05" gives "1A".
			stringToConvert = parts[3];
			id.append(stringToConvert.substring(0,2));
			return id.toString();
		}


	}

	public static int getLssNum(String id) {
		String[] parts =  id.split(ECConstants.stringSeparator());
		String stringToConvert = "";

		if (isSubsystemId(id)) {
			stringToConvert = parts[3];
		}
		else if (isVolumeId(id)) {
			if (SVCUtils.isSVCEntity(id)) {
				stringToConvert = parts[4];
			}
			else {
				stringToConvert = parts[3].substring(0,2);
			}

		}
		// Stays -1 when the field is not hex, or when the id is neither a subsystem nor a volume,
		// since "" fails to parse. "1A" gives 26.
		int returnMe = -1;
		try {
			returnMe = Integer.parseInt(stringToConvert,16);
		}
		catch(NumberFormatException e) {
		}
		return returnMe;
	}

	/**
	 *
	 * @param id
	 * @return	boxName portion of the id
	 */
	public static String getBoxName(String id){

		String[] parts =  id.split(ECConstants.stringSeparator());
		if (isDeviceId(id))
		{
			return parts[2];
		}


		if (SVCUtils.isSVCEntity(id) || XIVUtils.isXIVEntity(id))
		{
			return parts[2];
		}
		return parts[1];
	}

	/**
	 *
	 * Parses the DeviceId for the serial number of the Storage Device
	 * @param id The Element Id of the storage device.
	 * @return The serial number of the storage device.
	 */
	public static String getDeviceSerialNumber(String id) {

		String name = getBoxName(id);
		// This takes the text after the first '.'; without a dot the whole name is returned. For
		// example, "2107.ABC12" gives "ABC12".
		String serial = name.substring(name.indexOf('.')+1);
		return serial;
	}


	/**
	 * Creates a query string to return all the subsystems within a given Storage Device (ESS, SAN VC or XIV).
	 * @param id
	 * @return
	 */
	public static String buildQueryStringForSubsystemsInDevice(String id){
		String storageDevId = null;

		if (isDeviceId(id)) {
			storageDevId = id;
		}
		else {
		    storageDevId = ElementIdUtils.getDeviceId(id);
		}

		String [] parts = storageDevId.split(ECConstants.stringSeparator());

		String StringToQuery = "";

		// The branch tests the passed id, not the derived device id.
		if (SVCUtils.isSVCEntity(id))
		{
			StringToQuery = parts[0] + ECConstants.stringSeparator() +  SVCECConstants.ioGroupConstant() + ECConstants.stringSeparator() + getBoxName(id) + SVCECConstants.stringSeparator();

		}
		else if(XIVUtils.isXIVEntity(id))
		{
			StringToQuery = parts[0] + ECConstants.stringSeparator() + XIVECConstants.poolConstant() + ECConstants.stringSeparator() + getBoxName(id) + ECConstants.stringSeparator();
		}
		else{
			// The result is a regular expression; the possessive "\p{XDigit}*+" matches any run of
			// hex digits.
			StringToQuery = parts[0] + ECConstants.stringSeparator() + getBoxName(id) + ECConstants.stringSeparator() + ESSECConstants.lssConstant() + ECConstants.stringSeparator() + "\\p{XDigit}*+";
		}

		return StringToQuery;
	}
	/**
	 * Creates a query string to return all the volumes within the subsystem of a given id.
	 * @param id
	 * @return
	 */
	public static String buildQueryStringForVolumesInSubsystem(String id){

		String lssid = null;
		if (isSubsystemId(id)) {
			lssid = id;
		}
		else {
			lssid = getSubsystemIdFromVolumeId(id);
		}
		String [] parts = lssid.split(ECConstants.stringSeparator());

		String StringToQuery = "";

		if (SVCUtils.isSVCEntity(id))
		{
			// The subsystem number is written in decimal, and is -1 when its field does not parse.
			StringToQuery = parts[0] + ECConstants.stringSeparator() + SVCECConstants.volumeConstant()+ ECConstants.stringSeparator() + getBoxName(id) + SVCECConstants.stringSeparator() + getLssNum(lssid) + ECConstants.stringSeparator() + "[0-9A-F]*+";
		}
		else
		{
			// A volume's fourth field begins with its subsystem suffix, hence the hex-digit tail.
			StringToQuery = parts[0] + ECConstants.stringSeparator() + getBoxName(id) + ECConstants.stringSeparator() + ESSECConstants.volumeConstant() + ECConstants.stringSeparator() + parts[3] + "\\p{XDigit}*+";
		}

		return StringToQuery;
	}
}
