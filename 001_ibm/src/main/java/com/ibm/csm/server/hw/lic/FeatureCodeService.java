package com.ibm.csm.server.hw.lic;

/**
 * This class is a service that is able to check for the installation status
 * of feature codes.  A feature code represents a component that may
 * be turned on or off via licensing.  A good example of this
 * is enterprise encryption, which may be turned on if you
 * purchase a control license.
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
 * An instance of this class may be used to check for the existence
 * and installation status of one or more feature codes.<p>
 *
 * For example, lets say that you have an option on an ESS DS8000 that
 * uses an additional code level GIN.  Rather than simply just checking
 * the version of the code to determine whether it exists, you may use
 * this interface to be definitive.
 *
 * @see FeatureCode
 */
public interface FeatureCodeService
{
	/**
	 * Checks if an instance of the feature code is installed and
	 * enabled.
	 *
	 * @param featureCode the feature code to check on the instance
	 * @return true if the feature code is available and enabled,
	 *         false otherwise
	 * @see #isFeatureCodeInstalled(FeatureCode, boolean)
	 */
	boolean isFeatureCodeInstalled(FeatureCode featureCode);

	/**
	 * Checks if an instance of the feature code is installed and
	 * enabled.
	 *
	 * <br>
	 *
	 * <br><b>Verbosity</b>
	 *
	 * <p>
	 * Verbosity will dictate whether messages are logged as informational
	 * or fine-level group messages.
	 *
	 * @param featureCode the feature code to check on the instance
	 * @param verbose true to log warnings as informational, false
	 *                to log warning and such as fine level messages
	 * @return true if the feature code is available and enabled,
	 *         false otherwise
	 * @see #isFeatureCodeInstalled(FeatureCode)
	 */
	boolean isFeatureCodeInstalled(FeatureCode featureCode, boolean verbose);
}
