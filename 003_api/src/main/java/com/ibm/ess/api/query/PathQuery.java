/*
 * Builds a one-CCW path query for a single device. The constructor hands device type 0, the
 * subsystem and the device address to a new PathQueryCCW, and the buffer, size and LSS getters all
 * read from that CCW. The superclass constructor runs first, so the CCW is created only after it
 * returns. Replies are wrapped in a PathQueryResult.
 */
package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.command.options.PathQueryOptions;
import com.ibm.ess.api.query.result.PathQueryResult;

public class PathQuery extends ReadSubSystemData implements PathQueryOptions
{

    private final PathQueryCCW[] pathQueryCCWs = new PathQueryCCW[1];

    public static final int PATH_RESULT_SIZE = 80;

    private static final int BYTE_1 = 1;

    public PathQuery(int[] options, int sourceLogicalSubsystem, int deviceAddress) throws CommandCreationException
    {
        super(options, 0 /*deviceType*/, sourceLogicalSubsystem, new int[] { deviceAddress });
        pathQueryCCWs[0] = new PathQueryCCW(options, 0, sourceLogicalSubsystem, deviceAddress);
        setQueryOptions(options);
    }

    private void setQueryOptions(int[] options)
    {
        // Option 3 sets bit 2 of byte 1 in this object's buffer. The CCW sets the same bit in its
        // own buffer, and that CCW buffer is the one getCCWCommandBuffer returns.
        if (hasOption(3))
        {
            setBitValue(BYTE_1, 2, true);
        }
    }

    @Override
    public int getCCWBufferTotalSize()
    {
        return pathQueryCCWs[0].getCCWBufferTotalSize();
    }

    @Override
    public byte[] getCCWCommandBuffer()
    {
        int ccwTotalSize = pathQueryCCWs[0].getCCWBufferTotalSize();
        int numberCCWs = pathQueryCCWs.length;
        // Slots are sized from the first CCW, so with one CCW of total size T the result is T
        // bytes copied at offset 0.
        byte[] ccwBuffer = new byte[ccwTotalSize * numberCCWs];
        for (int i = 0; i < numberCCWs; i++)
        {
            byte[] singleCCWBuffer = pathQueryCCWs[i].getCCWCommandBuffer();
            System.arraycopy(singleCCWBuffer, 0, ccwBuffer, i * ccwTotalSize, ccwTotalSize);
        }
        return ccwBuffer;
    }

    @Override
    public int getNumberCCWs()
    {
        return pathQueryCCWs.length;
    }

    @Override
    public int getCCWBufferActualSize()
    {
        return pathQueryCCWs[0].getCCWBufferActualSize();
    }

    @Override
    public int getLSSNumber()
    {
        return pathQueryCCWs[0].getLSSNumber();
    }
    
    @Override
    public CCWReturn buildResultData(int returnCode, byte[] responseData)
    {       
        return new PathQueryResult(returnCode, responseData);
    }
    
    public PathQueryCCW[] getPathQueryCCWs()
    {
        return pathQueryCCWs;
    }
}
