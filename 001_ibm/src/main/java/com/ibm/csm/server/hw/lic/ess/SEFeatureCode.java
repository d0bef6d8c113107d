package com.ibm.csm.server.hw.lic.ess;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.hw.lic.CodeLevelFeatureCode;
import com.ibm.csm.server.hw.lic.CodeLevelInterval;
import com.ibm.csm.server.hw.lic.MinimumCodeLevel;
import com.ibm.csm.server.hw.lic.VRMF;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Represents the feature code (and its properties) for SE-based features.
 */
public class SEFeatureCode implements CodeLevelFeatureCode
{

    /**
     * The unique name of the feature code.
     */
    public static final String NAME = "SEFeatureCode";

    /**
     * Default code level to use for SEFeatureCode if no value provided
     */
    public static final VRMF defaultVRMF = new VRMF(5, 4, 20, 13);

    /**
     * Get a unique name for the feature code.
     * 
     * @return The unique name of the feature code.
     */
    @Override
    public String getName()
    {
        return NAME;
    }

    /**
     * Get the code levels at which the feature code is enabled. The minimum code level is read from the
     * configuration, falling back to the default code level if it is missing or cannot be parsed.
     * <p>
     * 
     * @return The collection of code levels at which the feature code is enabled.
     * @see com.ibm.csm.server.hw.lic.CodeLevelFeatureCode#getSupportedCodeLevels()
     */
    @Override
    public Collection<CodeLevelInterval> getSupportedCodeLevels()
    {
        // Capacity of one because exactly one open-ended interval is always returned.
        ArrayList<CodeLevelInterval> list = new ArrayList<>(1);

        //Get the key and override default code level if found
        VRMF vrmf = defaultVRMF;
        // The lookup key is the fully qualified class name, not NAME. A missing key keeps the
        // default of 5.4.20.13.
        String propertyFileVRMF = CSMConfiguration.get("com.ibm.csm.server.hw.lic.ess.SEFeatureCode");
        if (propertyFileVRMF != null)
        {
            vrmf = VRMF.parseString(propertyFileVRMF);
            // An unparseable value gives VRMF.UNKNOWN. Falling back here keeps an unknown level
            // from becoming the minimum.
            if (VRMF.UNKNOWN.equals(vrmf))
            {
                vrmf = defaultVRMF;
            }
        }

        list.add(new MinimumCodeLevel(vrmf));
        return list;
    }
}
