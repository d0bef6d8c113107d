/*
 * Builds a one-CCW increment-status query for a session on one device. The superclass constructor
 * runs first, then the session ID is checked, and only after that is the XDCIncrementStatusCCW
 * created. The buffer, size and LSS getters all read from that CCW, and responses are parsed as
 * XDCIncrementStatusResult.
 */
package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.command.options.XDCIncrementStatusOptions;
import com.ibm.ess.api.query.result.XDCIncrementStatusResult;

public class XDCIncrementStatus extends ReadSubSystemData implements XDCIncrementStatusOptions
{

    private final XDCIncrementStatusCCW[] xdcIncrementStatusCCWs = new XDCIncrementStatusCCW[1];

    public XDCIncrementStatus(int[] options, int deviceType, int sessionID, int logicalSubsystem, int deviceAddress) throws CommandCreationException
    {
        super(options, deviceType, logicalSubsystem, new int[] { deviceAddress });

        // Session IDs must fit in one byte: 0 and 255 pass, while -1 or 256 throw before any CCW
        // exists.
        if ((sessionID > 0xFF) || (sessionID < 0))
        {
            throw new CommandCreationException("sessionID must be in the range of 0-255");
        }

        xdcIncrementStatusCCWs[0] = new XDCIncrementStatusCCW(options, deviceType, sessionID, logicalSubsystem, deviceAddress);
    }

    @Override
    public byte[] getCCWCommandBuffer()
    {
        int ccwTotalSize = xdcIncrementStatusCCWs[0].getCCWBufferTotalSize();
        int numberCCWs = xdcIncrementStatusCCWs.length;
        // Each CCW is copied into a slot sized by the first CCW, so with the one CCW here the
        // result is a single copy at offset 0.
        byte[] ccwBuffer = new byte[ccwTotalSize * numberCCWs];
        for (int i = 0; i < numberCCWs; i++)
        {
            byte[] singleCCWBuffer = xdcIncrementStatusCCWs[i].getCCWCommandBuffer();
            System.arraycopy(singleCCWBuffer, 0, ccwBuffer, i * ccwTotalSize, ccwTotalSize);
        }
        return ccwBuffer;
    }

    @Override
    public int getCCWBufferActualSize()
    {
        return xdcIncrementStatusCCWs[0].getCCWBufferActualSize();
    }

    @Override
    public int getCCWBufferTotalSize()
    {
        return xdcIncrementStatusCCWs[0].getCCWBufferTotalSize();
    }

    @Override
    public int getLSSNumber()
    {
        return xdcIncrementStatusCCWs[0].getLSSNumber();
    }

    @Override
    public CCWReturn buildResultData(int returnCode, byte[] responseData)
    {
        return new XDCIncrementStatusResult(returnCode, responseData);
    }
}
