package com.ibm.csm.server.hw.lic;

import java.util.Collection;

/**
 * This interface represents feature codes that are available
 * based on a certain code level.
 *
 * <br>
 *
 * <br><b>Supported Code Levels</b>
 *
 * <p>
 * Feature codes may not be supported by all code levels of
 * the hardware components that are applicable.
 *
 * @see FeatureCode
 * @see CodeLevelInterval
 */
public interface CodeLevelFeatureCode extends FeatureCode
{
	/**
	 * Returns the supported code levels for this feature code.
	 * This method should never return null.  If no support has
	 * been added, then an empty collection should be returned.
	 *
	 * @return the supported code levels for this feature code
	 */
	Collection<CodeLevelInterval> getSupportedCodeLevels();
}
