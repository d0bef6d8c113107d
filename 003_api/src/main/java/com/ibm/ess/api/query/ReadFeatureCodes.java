/*
 * Wraps a single ReadFeatureCodesCCW and forwards every call to it, including result building, so
 * responses are parsed as ReadFeatureCodesQueryResult. The superclass constructor runs before the
 * CCW is created.
 */
package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.CommandCreationException;

public class ReadFeatureCodes extends ReadSubSystemData {

    private final ReadFeatureCodesCCW[] readFeatureCodesCCWs = new ReadFeatureCodesCCW[1];

    public ReadFeatureCodes(int[] options, int deviceType, int logicalSubsystem, int volumeID) throws CommandCreationException {
        super(options, deviceType, logicalSubsystem, new int[] { volumeID });
        readFeatureCodesCCWs[0] = new ReadFeatureCodesCCW(options, deviceType, logicalSubsystem, volumeID);
    }

    @Override
    public CCWReturn buildResultData(int returnCode, byte[] responseData) {
       return readFeatureCodesCCWs[0].buildResultData(returnCode, responseData);
    }

    @Override
    public int getLSSNumber() {
        return readFeatureCodesCCWs[0].getLSSNumber();
    }

    @Override
    public int getCCWBufferActualSize() {
        return readFeatureCodesCCWs[0].getCCWBufferActualSize();
    }

    @Override
    public int getCCWBufferTotalSize() {
        return readFeatureCodesCCWs[0].getCCWBufferTotalSize();
    }

    @Override
    public byte[] getCCWCommandBuffer() {
        // Returns the CCW's own buffer instead of copying it into a new array as the other query
        // wrappers do.
        return readFeatureCodesCCWs[0].getCCWCommandBuffer();
    }

    @Override
    public int getNumberCCWs() {
        return 1;
    }
    
}
