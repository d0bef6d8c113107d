package com.ibm.csm.server.hw.lic;

/**
 * An instance of this class represents a special feature that is
 * provided by a component that is attached to the CSM server
 * (e.g. ESS device, windows computer, etc).
 *
 * <br>
 *
 * <br><b>Feature Codes</b>
 *
 * <p>
 * Feature codes are special codes/options that may be installed
 * by licensing the option.  In cases where the code still exists on the
 * device, a license key must be present for the code to be executed.
 *
 * <br>
 *
 * <br><b>Implementations</b>
 *
 * <p>
 * Implementations of this interface may extend upon this functionality.
 *
 * @see FeatureCodeService
 */
public interface FeatureCode
{
	/**
	 * Returns the name of this feature code.
	 * This name should be a non-null string to uniquely identify the feature code.
	 *
	 * <br>
	 * This method should return the exact same value each time
	 * this feature code is requested.
	 *
	 * @return the name of this feature code (non-null)
	 */
	String getName();
}
