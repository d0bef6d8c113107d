package com.ibm.csm.server.hw.lic.ess;

import com.ibm.csm.server.hw.lic.HardwareEnabledFeatureCode;
import com.ibm.ess.api.query.result.ReadFeatureCodesQueryResult;

/**
 * Marker class implementing HardwareEnabledFeatureCode specifically for ESSManager-specific functionality
 */

public abstract class ESSHardwareEnabledFeatureCode 
extends Object 
implements HardwareEnabledFeatureCode<ReadFeatureCodesQueryResult> {

}
