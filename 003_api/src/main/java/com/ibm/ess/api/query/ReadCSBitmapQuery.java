/*
 * Wraps one ReadCSBitmapQueryCCW that asks the subsystem for a copy-services bitmap of one volume
 * and cylinder group. The four constructors differ only in which extra fields they pass on: a
 * companion volume, LSS and box name for a multi-target request, a target box name and SSID, or
 * both. Each constructor runs the ReadSubSystemData constructor before building the CCW. The
 * requested bitmap type is also kept here, so buildResultData can hand it to
 * ReadCSBitmapQueryResult together with the response.
 */
package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.query.result.ReadCSBitmapQueryResult;

public class ReadCSBitmapQuery extends ReadSubSystemData
{
    /**
     * Holds one CCW only. The size and LSS getters read element 0, and getCCWCommandBuffer
     * concatenates by this array's length.
     */
    private ReadCSBitmapQueryCCW[] readCSBitmapCCWs = new ReadCSBitmapQueryCCW[1];

    /**
     * Kept exactly as the caller passed it. With companion arguments the CCW writes the
     * multi-target type 8 into byte 8 instead, but results are still built with this value.
     */
    private final ReadCSBitmapQueryOptions bitmapType;

    public ReadCSBitmapQuery(int[] options, int deviceType, int logicalSubsystem, int volumeID, int cylGrp, ReadCSBitmapQueryOptions bitmapQueryOptions) throws CommandCreationException
    {
        super(options, deviceType, logicalSubsystem, new int[] { volumeID });
        this.bitmapType = bitmapQueryOptions;

        readCSBitmapCCWs[0] = new ReadCSBitmapQueryCCW(options, deviceType, logicalSubsystem, volumeID, cylGrp, bitmapQueryOptions);
    }

    public ReadCSBitmapQuery(int[] options, int deviceType, int logicalSubsystem, int volumeID, int cylGrp,
            ReadCSBitmapQueryOptions bitmapQueryOptions, int companionVolID, int companionLSS, String companionBoxName) throws CommandCreationException
    {
        super(options, deviceType, logicalSubsystem, new int[] { volumeID });
        this.bitmapType = bitmapQueryOptions;

        readCSBitmapCCWs[0] = new ReadCSBitmapQueryCCW(options, deviceType, logicalSubsystem, volumeID, cylGrp, bitmapQueryOptions, 
                companionVolID, companionLSS, companionBoxName);
    }

    /**
     * Target-box variant. The CCW sets the target SSID and box name.
     */
    public ReadCSBitmapQuery(int[] options, int deviceType, int logicalSubsystem, int volumeID, int cylGrp,
                    String targetBoxName, int targetSSID, ReadCSBitmapQueryOptions bitmapQueryOptions)
            throws CommandCreationException
    {
        super(options, deviceType, logicalSubsystem, new int[] { volumeID });
        this.bitmapType = bitmapQueryOptions;

        readCSBitmapCCWs[0] = new ReadCSBitmapQueryCCW(options, deviceType, logicalSubsystem, volumeID, cylGrp, targetBoxName, targetSSID, bitmapQueryOptions);
    }

    public ReadCSBitmapQuery(int[] options, int deviceType, int logicalSubsystem, int volumeID, int cylGrp,
            String targetBoxName, int targetSSID, ReadCSBitmapQueryOptions bitmapQueryOptions, 
            int companionVolID, int companionLSS, String companionBoxName) throws CommandCreationException
    {
        super(options, deviceType, logicalSubsystem, new int[] { volumeID });
        this.bitmapType = bitmapQueryOptions;

        readCSBitmapCCWs[0] = new ReadCSBitmapQueryCCW(options, deviceType, logicalSubsystem, volumeID, cylGrp, targetBoxName, targetSSID, bitmapQueryOptions,
                companionVolID, companionLSS, companionBoxName);
    }

    @Override
    public int getNumberCCWs()
    {
        return readCSBitmapCCWs.length;
    }

    @Override
    public byte[] getCCWCommandBuffer()
    {
        int ccwTotalSize = readCSBitmapCCWs[0].getCCWBufferTotalSize();
        int numberCCWs = readCSBitmapCCWs.length;
        // Slot size comes from the first CCW, so with one CCW of total size T this is a single
        // T-byte copy at offset 0.
        byte[] ccwBuffer = new byte[ccwTotalSize * numberCCWs];
        for (int i = 0; i < numberCCWs; i++)
        {
            byte[] singleCCWBuffer = readCSBitmapCCWs[i].getCCWCommandBuffer();
            System.arraycopy(singleCCWBuffer, 0, ccwBuffer, i * ccwTotalSize, ccwTotalSize);
        }
        return ccwBuffer;
    }

    @Override
    public int getCCWBufferActualSize()
    {
        return readCSBitmapCCWs[0].getCCWBufferActualSize();
    }

    @Override
    public int getCCWBufferTotalSize()
    {
        return readCSBitmapCCWs[0].getCCWBufferTotalSize();
    }

    @Override
    public int getLSSNumber()
    {
        return readCSBitmapCCWs[0].getLSSNumber();
    }

    public ReadCSBitmapQueryOptions getBitmapType()
    {
        return bitmapType;
    }

    @Override
    public CCWReturn buildResultData(int returnCode, byte[] responseData)
    {
        return new ReadCSBitmapQueryResult(returnCode, responseData, bitmapType);
    }
}
