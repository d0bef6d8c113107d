package com.ibm.csm.server.session.notification;

import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;

import java.util.StringTokenizer;

/**
 * Utility class with static helper methods for notifications.
 * 
 */
public class UtilFunctions {

	/**
	 * Gets the box name from the element ID. This method relies on the
	 * element ID containing at least 2 tokens.
	 * 
	 * @param elementid
	 *            The element ID of the data.
	 * @return The boxelementid as a string, or null if it cannot be determined.
	 */
	public static String getBoxName(final String elementid) {
		String st0 = null;
		String st1 = null;
		String st2 = null;

		if (elementid == null) {
			return null;
		}

		// StringTokenizer treats each character of the separator string as a delimiter and skips
		// empty tokens.
		StringTokenizer st = new StringTokenizer(elementid, ECConstants
				.stringSeparator());
		// At least the device type and one following token are needed.
		if (st.countTokens() < 2) {
			return null;
		}

		st0 = st.nextToken();
		// Device Box or SVCCluster.
		if (st0.equals("DS8000")
				|| st0.equals("DS6000")
				|| st0.equals("ESS")) {
			// Box form is type, separator, box constant, separator, second token.
			st1 = st.nextToken();
			return st0 + ECConstants.stringSeparator() + ECConstants.deviceBoxConstant()
					+ ECConstants.stringSeparator() + st1;
		} else if(SVCUtils.isSVCDeviceType(st0)) {
			//SKIP ONE because that is the cluster name
			st.nextToken();
			// SVC IDs need three tokens: type, cluster name (dropped) and ID. With only two tokens
			// the result is null.
			if(!st.hasMoreTokens()){
				return null;
			}
			//NOW get the ID
			st2 = st.nextToken();
			return st0 + ECConstants.stringSeparator() + SVCECConstants.clusterConstant()
				+ ECConstants.stringSeparator() + st2;
			
		} else {
			// Any other device type yields null.
			return null;
		}
	}

	/**
	 * Confirms that the address is formated in the IPv4 format [###].[###].[###].[###]
	 * 
	 * @param address address to be tested
	 * @return true if IPv4 address, else false
	 */
	public static boolean  isIPv4Address(String address) {
		return address.matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}");
	}

}
