/*
 * Builds a PPRC query for one volume from a single PPRCQueryCCW and exposes it through
 * ReadSubSystemData, with every size, LSS and buffer call delegated to that CCW. One constructor
 * queries the volume with a trimmed buffer. The other targets a peer box by name and SSID, which
 * the CCW writes into its buffer and flags as a link query in byte 1, bit 1. Replies are parsed
 * into PPRCQueryResult.
 */
package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.query.result.PPRCQueryResult;

/**
 * A class that represents a PPRC query to the ESS.
 * 
 */
public class PPRCQuery extends ReadSubSystemData
{
    private final PPRCQueryCCW[] pprcQueryCCWs = new PPRCQueryCCW[1];
    
    /**
     * Standard PPRC query command
     * 
     * @param options
     * @param deviceType
     * @param logicalSubsystem
     * @param volumeID
     * @throws CommandCreationException 
     */
    public PPRCQuery(int[] options, int deviceType, int logicalSubsystem, int volumeID) throws CommandCreationException
    {
        super(options, deviceType, logicalSubsystem, new int[]{volumeID});
        
        // The four-argument CCW constructor trims the buffer to PPRC_QUERY_TRIM and applies option
        // 7 to byte 7 and option 3 to byte 1, bit 2.
        this.pprcQueryCCWs[0] = new PPRCQueryCCW(options, deviceType, logicalSubsystem, volumeID);
        this.pprcQueryCCWs[0].getCCWCommandBuffer();
        this.pprcQueryCCWs[0].getCCWBufferActualSize();
        this.pprcQueryCCWs[0].getCCWBufferTotalSize();
    }
    
    /**
     * Standard PPRC query command
     * 
     * @param options
     * @param deviceType
     * @param logicalSubsystem
     * @param volumeID
     * @param targetBoxName
     * @param targetSSID
     * @throws CommandCreationException 
     */
    public PPRCQuery(int[] options, int deviceType, int logicalSubsystem, int volumeID, String targetBoxName, int targetSSID) throws CommandCreationException
    {
        super(options, deviceType, logicalSubsystem, new int[]{volumeID});
        
        // The CCW is built without a trim and turns an UnsupportedEncodingException from writing
        // the box name or SSID into the CommandCreationException this constructor declares.
        this.pprcQueryCCWs[0] = new PPRCQueryCCW(options, deviceType, logicalSubsystem, volumeID, targetBoxName, targetSSID);
    }
    
	public int getNumberCCWs() 
	{
		// Fixed at 1, matching the single-element array.
		return 1;
	}
    
    public byte[] getCCWCommandBuffer()
    {
        // Example: with one CCW whose total size is T, the returned array is T bytes copied from
        // offset 0 of that CCW's buffer.
        final int ccwTotalSize = this.pprcQueryCCWs[0].getCCWBufferTotalSize();
        final int numberCCWs = this.pprcQueryCCWs.length;
        
        byte[] ccwBuffer = new byte[ccwTotalSize*numberCCWs];
        for(int i = 0; i < numberCCWs; i++)
        {
            byte[] singleCCWBuffer = this.pprcQueryCCWs[i].getCCWCommandBuffer();
            System.arraycopy(singleCCWBuffer, 0, ccwBuffer, i*ccwTotalSize, ccwTotalSize);
        }
        
        return ccwBuffer;
    }
    
    public int getCCWBufferActualSize()
    {
    	return this.pprcQueryCCWs[0].getCCWBufferActualSize();
    }
    
    public int getCCWBufferTotalSize()
    {
    	return this.pprcQueryCCWs[0].getCCWBufferTotalSize();
    }
	
	public int getLSSNumber() 
	{
		return this.pprcQueryCCWs[0].getLSSNumber();
	}

	public CCWReturn buildResultData(int returnCode, byte[] responseData) 
	{		
		return new PPRCQueryResult(returnCode, responseData);
	}
}
