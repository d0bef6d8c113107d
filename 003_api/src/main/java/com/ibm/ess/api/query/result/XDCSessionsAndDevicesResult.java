package com.ibm.ess.api.query.result;

import com.ibm.ess.api.tools.ByteArrayConverter;

/***************************************************************************
 * This class represents the result of a query for XDC sessions and devices.
 * 
 *
 **************************************************************************/
public class XDCSessionsAndDevicesResult extends ReadSubSystemDataResult
{
    /**
     * Offset of the total buffer size field
     */
    private static final int TOTAL_SIZE_BYTE        = 0;

    /**
     * The total size occupies bytes 0 and 1.
     */
    private static final int TOTAL_SIZE_BYTE_LENGTH = 2;

    /**
     * The session count is the single byte at offset 2.
     */
    private static final int NUM_SESSIONS_BYTE      = 2;

    /**
     * Error byte, 0x80 indicates an error retrieving data
     */
    private static final int ERROR_BYTE             = 3;

    /**
     * Create an instance of a XDCSessionsAndDevicesResult.
     * 
     * @param returnCode
     *            int value representing the CCW return code.
     * @param responseData
     *            byte array containing the response data from the query.
     * 
     **************************************************************************/

    public XDCSessionsAndDevicesResult( int returnCode, byte[] responseData )
    {
        super( returnCode, responseData );
    }

    /**
     * Returns the number of sessions.
     * 
     * @return number of sessions in the response data
     **************************************************************************/
    public int getNumberSessions()
    {
        
        // The Java byte is signed, so counts from 0x80 to 0xFF come back as -128 to -1.
        return getResponseData()[NUM_SESSIONS_BYTE];
    }
    
    /**
     * 
     * @return total size of the response buffer
     */
    public int getTotalSize()
    {
        int size = 0;
        byte[] temp = new byte[2];
        // A response shorter than 2 bytes makes System.arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(getResponseData(), TOTAL_SIZE_BYTE, temp, 0, TOTAL_SIZE_BYTE_LENGTH);
        size = ByteArrayConverter.buildIntFromTwoBytes(temp);
        return size;
    }
    
    /**
     * 
     * @return the entire response buffer as a string
     */
    public String entireBufferToString()
    {
        // Covers the whole response buffer, not just the total size counted in bytes 0 and 1.
        return ByteArrayConverter.buildStringFromArray(getResponseData());
    }
}
