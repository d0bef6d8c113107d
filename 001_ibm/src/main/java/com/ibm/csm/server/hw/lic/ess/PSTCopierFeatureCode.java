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
 * A PSTCopierFeatureCode is a CSM representation of the ESS PST Copier feature code.
 */
public class PSTCopierFeatureCode implements CodeLevelFeatureCode
{
    /**
     * The default code level at which the PST Copier feature code has become available.
     */
    static VRMF DEFAULT_MINIMUM_CODE_LEVEL = new VRMF(7, 7, 10, 0);

    /**
     * @see com.ibm.csm.server.hw.lic.CodeLevelFeatureCode#getSupportedCodeLevels()
     */
    @Override
    public Collection<CodeLevelInterval> getSupportedCodeLevels()
    {
        // Always returns exactly one open-ended interval starting at the minimum level, so no
        // upper bound ever applies to this feature.
        ArrayList<CodeLevelInterval> result = new ArrayList<>();

        // Get the minimum code level of the feature code
        CodeLevel minimumCodeLevel = getMinimumCodeLevel();

        result.add(new MinimumCodeLevel(minimumCodeLevel));

        return result;
    }

    /**
     * @see com.ibm.csm.server.hw.lic.CodeLevelFeatureCode#getName()
     */
    @Override
    public String getName()
    {
        return "PST Copier Support";
    }

    /**
     * Get the minimum code level at which the PST Copier feature code has become available.
     * 
     * @return The minimum code level that applies to the PST Copier feature code.
     */
    public CodeLevel getMinimumCodeLevel()
    {
        CodeLevel minimumCodeLevel = FeatureCodeTools.getMinimumFeatureCodeLevel(this, DEFAULT_MINIMUM_CODE_LEVEL);
        return minimumCodeLevel;
    }

}
