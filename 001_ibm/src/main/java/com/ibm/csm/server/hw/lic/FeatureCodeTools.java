package com.ibm.csm.server.hw.lic;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;

/**
 * This class provides some of the common methods needed for a
 * functional feature code object.
 *
 * @see FeatureCode
 */
public class FeatureCodeTools
{
	private static final String CLASS_NAME = FeatureCodeTools.class.getName();

	/** The configuration setting for the minimum supported code level of a feature */
	private static final String MIN_CODE_LEVEL_KEY = "MinCodeLevel";

	/** The configuration setting for the enable/disable status of a feature */
	private static final String ENABLED_KEY = "Enabled";

	/**
	 * This method is used to determine the minimum code level for a feature code.
	 * You may want to use this method when you have a feature code that starts with
	 * a particular software level.
	 *
	 * <br>
	 * <b>Overriding Minimum Code Levels</b>
	 *
	 * <p>
	 * Normally, a feature code is either supported or not supported based on the installed
	 * component.  However, at times, features may be disabled or enabled for a specific
	 * code level or product.  For these scenarios, you may add a setting to the CSM
	 * configuration whose key is the feature code class name followed by ".MinCodeLevel":
	 * <pre><code>
	 *
	 *   &nbsp;&nbsp;&nbsp;   &lt;feature-code-class-name&gt;.MinCodeLevel=1.0.0.0
	 *
	 * </code></pre>
	 *
	 * @param featureCode the feature code for which to get the minimum code level
	 * @param defaultMinimumCodeLevel the default minimum code level to use if one is not specified
	 *                                or the configured one cannot be parsed
	 * @return the minimum supported code level of the feature code instance, or the default
	 *         minimum code level if none is configured
	 */
	public static CodeLevel getMinimumFeatureCodeLevel(CodeLevelFeatureCode featureCode, CodeLevel defaultMinimumCodeLevel)
	{
		// The key to check in the configuration file
		String configKey = getKeyName(featureCode, MIN_CODE_LEVEL_KEY);

		// The default is what was passed in initially
		String defaultValue = defaultMinimumCodeLevel == null ? null : defaultMinimumCodeLevel.getCodeLevelString();

		// The minimum supported code level as string form
		String minCodeLevel = CSMConfiguration.get(configKey, defaultValue);

		// Attempt to parse the minimum code level
		CodeLevel minimumVRMF = VRMF.parseString(minCodeLevel);

		// Check that the value was parsed successfully
		if (minimumVRMF.equals(VRMF.UNKNOWN))
		{
			Log.warning(CLASS_NAME, "getMinimumSupportedCodeLevel", "Unable to parse minimum code level for "
					+ featureCode.getClass() + " '" + minCodeLevel + "'. Using default of " + defaultMinimumCodeLevel);

			// The default may be null. In that case null is returned and the override message
			// below is skipped.
			minimumVRMF = defaultMinimumCodeLevel;
		}

		// Check to see if we have a different code level
		if (minimumVRMF != null && !minimumVRMF.equals(defaultMinimumCodeLevel))
		{
			Log.info(CLASS_NAME, "getMinimumFeatureCodeLevel", "Minimum supported code level of feature code " + configKey
					+ " has been overridden to: " + minimumVRMF.getCodeLevelString());
		}

		return minimumVRMF;
	}

	/**
	 * This method returns the key name for the feature code to override
	 * a specific setting within the CSM configuration file.
	 *
	 * @param featureCode the feature code
	 * @param key the key for which to retrieve
	 * @return the key name for the feature code to override
	 *         a specific setting within the CSM configuration file
	 */
	private static String getKeyName(FeatureCode featureCode, String key) {
		// The runtime class of the feature code is used, not the declared type, so each
		// implementing class has its own keys. For example, class a.b.Foo yields
		// "a.b.Foo.MinCodeLevel".
		return featureCode.getClass().getName() + "." + key;
	}

	/**
	 * Checks to see if a feature code is user enabled via CSM's
	 * configuration.
	 *
	 * <br>
	 *
	 * <br><b>User Enabling a Feature</b>
	 * <p>
	 * In order to enable a specific feature set, turned on/off by a feature code,
	 * you may:
	 * <ol>
	 *
	 * <li>Find or add the configuration key: &lt;feature-code-class-name&gt;.Enabled
	 *
	 * <li>Set the value: &lt;feature-code-class-name&gt;.Enabled=true
	 * </ol>
	 *
	 * The feature is disabled when the key is not set.
	 *
	 * @param <T> the discovery type of the feature code
	 * @param featureCode the feature code for which to check
	 * @return true if the feature is enabled by user, false otherwise
	 */
	public static <T> boolean isUserEnabled(HardwareEnabledFeatureCode<T> featureCode)
	{
		// The key to check in the configuration file
		String configKey = getKeyName(featureCode, ENABLED_KEY);

		// The key is built the same way as the minimum level key, for example "a.b.Foo.Enabled".
		// The false default leaves the feature disabled when the key is absent.
		return CSMConfiguration.get(configKey, false);
	}
}
