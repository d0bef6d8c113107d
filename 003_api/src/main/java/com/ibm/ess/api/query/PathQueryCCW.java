/*
 * Encodes the path-query request into a ReadSubSystemDataCCW buffer. Byte 6 is set to the
 * path-query suborder 0xF, the source LSS is kept for getLSSNumber, and replies are parsed as
 * PathQueryResult.
 */
package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.PathQueryOptions;
import com.ibm.ess.api.query.result.PathQueryResult;

public class PathQueryCCW extends ReadSubSystemDataCCW implements PathQueryOptions
{

    private static final byte DSO_SUBORDER = 0x18;

    private static final int CKD_VS_FB_BYTE_INDEX_1 = 2;
    private static final byte CKD_BYTE = 0x00;
    private static final byte FB_BYTE = 0x01;

    private static final int BYTE_1 = 1;

    private static final byte DSO_SUBORDER_PATH_QUERY = 0xF;

    private static final int PATH_QUERY_TRIM = 0x18;

    private final int lssNumber;

    public PathQueryCCW(int[] options, int deviceType, int sourceLogicalSubsystem, int sourceVolumeID)
    {
        // Delegates with a trim length of 0x18, which is 24 bytes.
        this(PATH_QUERY_TRIM, options, deviceType, sourceLogicalSubsystem, sourceVolumeID);
    }

    /**
     * Wraps a caller-supplied buffer. The superclass writes device type, LSS and volume into bytes
     * 2, 4 and 5, and this constructor writes byte 6. No option bits are set on this path.
     */
    public PathQueryCCW(int [] options, int deviceType, byte[] ccwBuffer, int ccwBufferActualSize, int sourceLogicalSubsystem, int sourceVolumeID)
    {
        super(options, ccwBuffer, ccwBufferActualSize, deviceType, sourceLogicalSubsystem, sourceVolumeID);
        setByteValue(6, DSO_SUBORDER_PATH_QUERY);
        lssNumber = sourceLogicalSubsystem;
    }

    private PathQueryCCW(int trimCCWBuffer, int[] options, int deviceType, int sourceLogicalSubsystem, int sourceVolumeID)
    {
        super(trimCCWBuffer, options, deviceType, sourceLogicalSubsystem, sourceVolumeID);
        setByteValue(6, DSO_SUBORDER_PATH_QUERY);
        lssNumber = sourceLogicalSubsystem;
        setQueryOptions(options);
    }

    private void setQueryOptions(int[] options)
    {
        // Option 3 sets bit index 2 of byte 1.
        if (hasOption(3))
        {
            setBitValue(BYTE_1, CKD_VS_FB_BYTE_INDEX_1, true);
        }
    }

    @Override
    public int getLSSNumber()
    {
        return lssNumber;
    }

    @Override
    public CCWReturn buildResultData(int returnCode, byte[] responseData)
    {
        return new PathQueryResult(returnCode, responseData);
    }

}
