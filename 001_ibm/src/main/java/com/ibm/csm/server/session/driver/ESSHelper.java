package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.VolumeIdentification;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;

import java.util.StringTokenizer;

/**
 * This class contains logic common to several ESS drivers.
 */
public class ESSHelper implements DriverHelper {
	/**
	 * Builds an ESS volume identification only to read its volume ID back; a string that cannot be
	 * parsed surfaces as VolumeBuildException.
	 */
	public static int parseCCA(String aCCA) throws VolumeBuildException {
		ESSVolumeIdentification volId = new ESSVolumeIdentification(aCCA);
		return volId.getVolumeID();
	}

	/**
	 * This method is used to compute driver names for drivers that are used for
	 * one-way relationship.
	 * 
	 * @param sourceVolObject
	 * @param targetVolObject
	 * @return
	 */
	public static String computeDriverName(Object sourceVolObject,
			Object targetVolObject) {
		// Both arguments must be ESSVolumeIdentification instances, otherwise these casts throw
		// ClassCastException.
		ESSVolumeIdentification source = (ESSVolumeIdentification) sourceVolObject;
		ESSVolumeIdentification target = (ESSVolumeIdentification) targetVolObject;

		// The result has the form type:box:ssid:lss::type:box:ssid:lss, with the double colon
		// between source and target; parseName depends on this exact layout.
		StringBuffer name = new StringBuffer(ESSVolumeIdentification.VOLUMETYPE)
				.append(":");
		name.append(source.getBoxName()).append(":");
		name.append(Integer.toString(source.getSsid())).append(":");
		name.append(Integer.toString(source.getLss())).append("::");
		name.append(computeTargetPortionOfDriverName(target));
		return name.toString();
	}

	/**
	 * This method is used to compute the portion of the driver name that
	 * appears after the double colon for drivers that support two-way or
	 * cascaded relationships.
	 * 
	 * @param volInfo
	 * @return
	 */
	public static String computeTargetPortionOfDriverName(
			ESSVolumeIdentification volInfo) {
		StringBuffer name = new StringBuffer(ESSVolumeIdentification.VOLUMETYPE)
				.append(":");
		name.append(volInfo.getBoxName()).append(":");
		name.append(Integer.toString(volInfo.getSsid())).append(":");
		name.append(Integer.toString(volInfo.getLss()));
		return name.toString();
	}
	
	// Indexes into the array returned by parseName.
	public static int SOURCE_BOX = 0;
	public static int SOURCE_SSID = 1;
	public static int SOURCE_LSS = 2;
	public static int TARGET_BOX = 3;
	public static int TARGET_SSID = 4;
	public static int TARGET_LSS = 5;

	/**
	 * This method is used to extract the volume information from driverName.
	 * 
	 * @param driverName
	 * @return
	 */
	public static Object[] parseName(String driverName) {
		Object[] result = new Object[6];
		StringTokenizer st = new StringTokenizer(driverName, ":");
		// StringTokenizer treats the double colon as one delimiter, so a well-formed name yields
		// exactly eight tokens. A box name containing a colon changes the count and is rejected.
		if (st.countTokens() == 8) {
			// skip the device type
			st.nextToken();

			// SOURCE_BOX, SOURCE_SSID, SOURCE_LSS
			result[SOURCE_BOX] = st.nextToken();
			// new Integer throws NumberFormatException if an SSID or LSS token is not numeric.
			result[SOURCE_SSID] = new Integer(st.nextToken());
			result[SOURCE_LSS] = new Integer(st.nextToken());

			// skip the target device type
			st.nextToken();

			// TARGET_BOX, TARGET_SSID, TARGET_LSS
			result[TARGET_BOX] = st.nextToken();
			result[TARGET_SSID] = new Integer(st.nextToken());
			result[TARGET_LSS] = new Integer(st.nextToken());
		} else {
			throw new IllegalArgumentException(
					"Driver name is of an incorrect format.");
		}
		return result;
	}

	/**
	 * The session and sequence names are ignored; only the two volumes shape an ESS driver name.
	 */
	@Override
	public String computeDriverName(VolumeIdentification vol1,
			VolumeIdentification vol2, String sessionName, String sequenceName) {

		return ESSHelper.computeDriverName(vol1, vol2);
	}
	
}
