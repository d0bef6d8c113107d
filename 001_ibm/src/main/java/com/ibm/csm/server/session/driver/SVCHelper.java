package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.VolumeIdentification;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;

import java.util.StringTokenizer;

/**
 * This class contains logic common to several SVC drivers.
 */
public class SVCHelper implements  DriverHelper  {
	public static int parseSVCDeviceID(String aSVCDeviceID) throws VolumeBuildException {
		SVCVolumeIdentification volId = new SVCVolumeIdentification(aSVCDeviceID);
		return volId.getDeviceID();
	}
	
	/**
	 * This method is used to compute driver names for drivers that are used for
	 * one-way relationship.
	 * 
	 * @param sourceVolObject
	 * @param targetVolObject
	 * @return
	 */
	public static String computeDriverName(Object sourceVolObject, Object targetVolObject) {
		SVCVolumeIdentification source = (SVCVolumeIdentification) sourceVolObject;
		SVCVolumeIdentification target = (SVCVolumeIdentification) targetVolObject;

		// Form is type:system::type:system. Example: source system A and target system B give
		// type:A::type:B, with the same device type constant on both sides.
		String newName = new String(SVCECConstants.deviceTypeConstantDefault() + ":" + source.getSystemName() + "::"
				+ computeTargetPortionOfDriverName(target));
		return newName;
	}
	
	/**
	 * This method is used to compute the portion of the driver name that
	 * appears after the double colon for drivers that support two-way or
	 * cascaded relationships.
	 * 
	 * @param target
	 * @return
	 */
	public static String computeTargetPortionOfDriverName(SVCVolumeIdentification target) {
		return new String(SVCECConstants.deviceTypeConstantDefault() + ":" + target.getSystemName());
	}
	
	// Indexes into the array returned by parseName.
	public static int SOURCE_SYSTEM_NAME = 0;

	public static int TARGET_SYSTEM_NAME = 1;
	
	/**
	 * This method is used to extract the volume information from driverName.
	 * 
	 * @param driverName
	 * @return
	 */
    public static Object[] parseName(String driverName) {
    	Object[] result = new Object[4];
        StringTokenizer st = new StringTokenizer(driverName, ":");
        // StringTokenizer collapses the double colon, so a well-formed name has four tokens. A
        // system name containing a colon changes the count.
        if (st.countTokens() == 4) {
        	// skip the device type
        	st.nextToken();
        	
        	result[SOURCE_SYSTEM_NAME] = st.nextToken();
        	
        	// skip the target device type
        	st.nextToken();
        	
        	result[TARGET_SYSTEM_NAME] = st.nextToken();
        } else {
            // Unlike ESSHelper, a malformed name returns null instead of throwing, so callers must
            // check for null.
            return null;
        }
        return result;
    }

	@Override
	public String computeDriverName(VolumeIdentification vol1,
			VolumeIdentification vol2, String sessionName, String sequenceName) {
		// The session and sequence names are ignored.
		return  SVCHelper.computeDriverName(vol1,vol2);
	}

}
