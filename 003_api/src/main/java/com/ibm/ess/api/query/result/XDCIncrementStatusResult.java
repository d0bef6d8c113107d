package com.ibm.ess.api.query.result;

import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ByteFunctions;

/***************************************************************************
 * This class represents the result of a query for XDC increment status.
 * 
 *
 **************************************************************************/
public class XDCIncrementStatusResult extends ReadSubSystemDataResult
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
     * Create an instance of a XDCIncrementStatusResult.
     * 
     * @param returnCode
     *            int value representing the CCW return code.
     * @param responseData
     *            byte array containing the response data from the query.
     * 
     **************************************************************************/

    public XDCIncrementStatusResult( int returnCode, byte[] responseData )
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
        
        // The Java byte is signed, so it is converted to unsigned to keep counts from 0x80 to 0xFF.
        return ByteFunctions.convertUnsignedByteToInt( getResponseData()[NUM_SESSIONS_BYTE] );
    }
    /**
     * 
     * @return boolean true if error retrieving data
     */
    public boolean errorRetrievingData()
    {
        // Converted to unsigned first, because a signed 0x80 byte is -128 and would never equal
        // 0x80.
        int errorByte = ByteFunctions.convertUnsignedByteToInt( getResponseData()[ERROR_BYTE]);
        // Only exactly 0x80 means an error. Any other value, including 0x81, reports no error.
        if(errorByte == 0x80) return true;
        else return false;
        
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
        return ByteArrayConverter.buildStringFromArray(getResponseData());
    }
}
