/*
 * Builds the feature-code read request as a 12-byte (0xC) trimmed buffer with suborder 0x41 in
 * byte 6.
 */
package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.query.result.ReadFeatureCodesQueryResult;

public class ReadFeatureCodesCCW extends ReadSubSystemDataCCW {

    private static final byte DSO_SUBORDER_BYTE_6 = 0x41;

    public static final int READ_FEATURE_QUERY_TRIM = 0xC;

    public ReadFeatureCodesCCW (int[] options, int deviceType, int logicalSubsystem, int volumeID) {
        // Device types other than 0 and 1 are sent as 0, so for example 5 becomes 0.
        super(READ_FEATURE_QUERY_TRIM, options, (deviceType == 0 || deviceType == 1) ? deviceType : 0x00, logicalSubsystem, volumeID);
        setByteValue(6, DSO_SUBORDER_BYTE_6);
    }

    @Override
    public CCWReturn buildResultData(int returnCode, byte[] responseData) {
        return new ReadFeatureCodesQueryResult(returnCode, responseData);
    }

}
