package com.ibm.csm.server.hw;

/**
 * Adds nothing to DeviceParameters; the superclass parses the whole array.
 */
public class XIVDeviceParameters
	extends DeviceParameters
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * Create a <code>XIVDeviceParameters</code> object populated with the
	 * data in the String array.
	 * 
	 * @param deviceParms
	 *           The String array from which to parse the data. Please look to
	 *           the <code>DeviceParameters</code> for the definition of the
	 *           array.
	 */
	public XIVDeviceParameters(String[] deviceParms)
	{
		super(deviceParms);
	}
}
