/*
 * Marks the Soft Fence feature as available exactly when the hardware's read-feature-codes query
 * result reports soft fence enabled, and names it "Soft Fence".
 */
package com.ibm.csm.server.hw.lic.ess;

import com.ibm.ess.api.query.result.ReadFeatureCodesQueryResult;

/**
 * Represents the Soft Fence feature code (and its properties).
 */
public class SoftFenceFeatureCode extends ESSHardwareEnabledFeatureCode
{

    /**
     * @see com.ibm.csm.server.hw.lic.ess.ESSHardwareEnabledFeatureCode#isFeatureEnabledOnHardware(com.ibm.ess.api.query.result.ReadFeatureCodesQueryResult)
     */
    @Override
    public boolean isFeatureEnabledOnHardware(ReadFeatureCodesQueryResult data)
    {
        // The answer comes straight from the hardware report rather than from any code-level
        // range, and a null result throws here.
        return data.isSoftFenceEnabled();
    }

    /**
     * @see com.ibm.csm.server.hw.lic.ess.ESSHardwareEnabledFeatureCode#getName()
     */
    @Override
    public String getName()
    {
        return "Soft Fence";
    }

}
