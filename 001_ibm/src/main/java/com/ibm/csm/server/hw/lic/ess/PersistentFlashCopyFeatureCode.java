package com.ibm.csm.server.hw.lic.ess;

import com.ibm.csm.server.hw.lic.CodeLevel;
import com.ibm.csm.server.hw.lic.CodeLevelFeatureCode;
import com.ibm.csm.server.hw.lic.CodeLevelInterval;
import com.ibm.csm.server.hw.lic.FeatureCodeTools;
import com.ibm.csm.server.hw.lic.MinimumCodeLevel;
import com.ibm.csm.server.hw.lic.VRMF;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Represents the feature code (and its properties) for support for Persistent FlashCopy.
 */
public class PersistentFlashCopyFeatureCode implements CodeLevelFeatureCode
{
    /**
     * The minimum code level at which the feature code was available in the 4.2 code.
     */
    private static VRMF MIN_4_2_CODE_LEVEL = new VRMF(5, 4, 20, 13);
    /**
     * The last code level at which the feature code was for 4.2
     */
    private static VRMF MAX_4_2_CODE_LEVEL = new VRMF(5, 4, 20, 9999);
    /**
     * The 4.2 interval for the feature code.
     */
    private static CodeLevelInterval CODE_LEVEL_4_2_INTERVAL = new CodeLevelInterval(MIN_4_2_CODE_LEVEL, MAX_4_2_CODE_LEVEL);
    /**
     * The minimum code level at which the feature code was available in the 4.2.5 code.
     */
    private static VRMF MIN_4_2_5_CODE_LEVEL = new VRMF(5, 4, 25, 23);
    /**
     * The last code level at which the feature code was for 4.2.5
     */
    private static VRMF MAX_4_2_5_CODE_LEVEL = new VRMF(5, 4, 25, 9999);
    /**
     * The 4.2.5 interval for the feature code.
     */
    private static CodeLevelInterval CODE_LEVEL_4_2_5_INTERVAL = new CodeLevelInterval(MIN_4_2_5_CODE_LEVEL, MAX_4_2_5_CODE_LEVEL);
    /**
     * The minimum code level at which the feature code was available in the 4.3 code.
     */
    private static VRMF MIN_4_3_CODE_LEVEL = new VRMF(5, 4, 30, 248);
    /**
     * The minimum 4.3 interval for the feature code.
     */
    private static CodeLevelInterval CODE_LEVEL_4_3_INTERVAL = new MinimumCodeLevel(MIN_4_3_CODE_LEVEL);

    /**
     * @see com.ibm.csm.server.hw.lic.CodeLevelFeatureCode#getSupportedCodeLevels()
     */
    @Override
    public Collection<CodeLevelInterval> getSupportedCodeLevels()
    {

        // A user-supplied minimum replaces all three default intervals rather than joining them.
        // This also drops the upper bounds of the 4.2 and 4.2.5 ranges.
        ArrayList<CodeLevelInterval> supportedCodeLevels = new ArrayList<>();

        // Get the user specified minimum code level of the feature code
        CodeLevel userSpecifiedCodeLeve = getMinimumCodeLevel();

        // If user specified a code level, it specifies the actual minimum code level for the feature code
        if (userSpecifiedCodeLeve != null)
        {
            supportedCodeLevels.add(new MinimumCodeLevel(userSpecifiedCodeLeve));
        }
        // Otherwise, use a default of 4.2, 4.2.5 and 4.3
        else
        {
            supportedCodeLevels.add(CODE_LEVEL_4_2_INTERVAL);
            supportedCodeLevels.add(CODE_LEVEL_4_2_5_INTERVAL);
            supportedCodeLevels.add(CODE_LEVEL_4_3_INTERVAL);
        }

        return supportedCodeLevels;
    }

    @Override
    public String getName()
    {
        return "Persistent FlashCopy support";
    }

    /**
     * Get the user supplied minimum code level at which the feature code is available.
     * 
     * @return The minimum code level that applies to the feature code that the user specified or null if no minimum was specified.
     */
    public CodeLevel getMinimumCodeLevel()
    {
        // Passing null as the fallback keeps "no user value" distinguishable from a real level.
        // getSupportedCodeLevels relies on that null to choose the default intervals.
        CodeLevel minimumCodeLevel = FeatureCodeTools.getMinimumFeatureCodeLevel(this, null);
        return minimumCodeLevel;
    }

}
