package com.ibm.csm.server.session.driver;

/**
 * Helper controller class which contains the default helper methods for Global
 * Mirror
 */
public class ESSAsynchronousHelper extends ESSHelper {

	/**
	 * This method is used to return the driverName that is used to identify the
	 * driver object. The driverName attribute is the string that is used to
	 * lookup the driver (or create it if necessary).
	 * 
	 * @param primaryLSS
	 * @param secondaryLSS
	 * @param sessionName
	 * @return the session name
	 */
	public static String computeDriverName(Object primaryLSS, Object secondaryLSS,
			String sessionName) {
		// Static and takes three arguments. The LSS arguments are ignored, so every pair in the
		// session gets the same driver name.
		return sessionName;
	}

}// end class ESSAsynchronousHelper
