package com.ibm.csm.server.hw.lic;

/**
 * A hardware feature code is a feature code that is dependent
 * on the software component of the device to which it is bound.
 * A good example of this is when the feature code exists on
 * a controller that is connected to the device.
 *
 * <br>
 *
 * <br><b>Hardware Dependent Feature Codes</b>
 *
 * <p>
 * After interrogating the device, the feature code may be
 * concluded to exist based on the software level.
 *
 * @param <DISCOVERY_TYPE> the object that will be used in comparison
 *
 * @see FeatureCode
 */
public interface HardwareEnabledFeatureCode<DISCOVERY_TYPE> extends FeatureCode
{
	/**
	 * This method will use the discovery type object that is passed into this object
	 * to determine whether or not the option is installed on the specified hardware.
	 *
	 * <br>
	 *
	 * <br><b>Discovery Types</b>
	 *
	 * <p>
	 * The discovery type object is determined within the subclasses of this interface.
	 *
	 * @param discoveryType the object type used to discover the hardware level data for a compatible device
	 * @return true if the feature is enabled on the hardware, false otherwise
	 */
	boolean isFeatureEnabledOnHardware(DISCOVERY_TYPE discoveryType);
}
