/*
 * Requests a volume's configuration data as a single CCW. It uses the default 32-byte (0x20)
 * trimmed buffer, writes suborder 0x14 into byte 6, and parses replies as
 * VolumeConfigurationDataResult.
 */
package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.query.result.VolumeConfigurationDataResult;

public final class VolumeConfigurationData extends ReadSubSystemDataCCW
{

    private static final byte DSO_SUBORDER_BYTE_6 = 0x14;

    public VolumeConfigurationData(int[] options, int deviceType, int logicalSubsystem, int volumeID)
    {
        super(options, deviceType, logicalSubsystem, volumeID);
        setByteValue(6, DSO_SUBORDER_BYTE_6);
    }

    @Override
    public CCWReturn buildResultData(int returnCode, byte[] responseData)
    {
        return new VolumeConfigurationDataResult(returnCode, responseData);
    }
}
