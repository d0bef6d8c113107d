package com.ibm.ess.api.query.result;

import com.ibm.ess.api.client.CCWReturn;

/**
 * Creates an object that holds information about a device or subsystem
 * returned by a configuration query.
 * 
 */
public final class ConfigurationQueryResult extends CCWReturn {

	/**
	 * Constructs an object to hold configuration information.
	 * 
	 * @param returnCode
	 *            - the returned code from the ESS.
	 * @param responseData
	 *            - the returned data contained in the buffer.
	 */
	public ConfigurationQueryResult(final int returnCode, final byte[] responseData) {
		// This class adds no fields or parsing to what CCWReturn holds.
		super(returnCode, responseData);
	}

}
