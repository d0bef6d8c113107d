/*
 * Wraps one trimmed FlashCopyQueryCCW, built from the options, device type, LSS and volume, and
 * forwards buffer, size and LSS requests to it. The command buffer is that CCW's bytes copied into
 * an array sized by its total size, and replies are parsed into FlashCopyQueryResult.
 */
package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.query.result.FlashCopyQueryResult;

/**
 * A class that represents a flash copy query to the ESS.
 * 
 */
public class FlashCopyQuery extends ReadSubSystemData
{
	private final FlashCopyQueryCCW[] flashCopyCCWs = new FlashCopyQueryCCW[1];
	
    /**
     * Standard flash copy query
     * 
     * @param options
     * @param deviceType
     * @param logicalSubsystem
     * @param volumeID
     * @throws CommandCreationException 
     */
    public FlashCopyQuery(int[] options, int deviceType, int logicalSubsystem, int volumeID) throws CommandCreationException
    {
        super(options, deviceType, logicalSubsystem, new int[]{volumeID});
        // The four-argument CCW constructor trims the buffer with FC_QUERY_TRIM_LENGTH and sets
        // suborder byte 6 to the FlashCopy value.
        this.flashCopyCCWs[0] = new FlashCopyQueryCCW(options, deviceType, logicalSubsystem, volumeID);
        this.flashCopyCCWs[0].getCCWCommandBuffer();
        this.flashCopyCCWs[0].getCCWBufferActualSize();
        this.flashCopyCCWs[0].getCCWBufferTotalSize();
    }
    
	public int getNumberCCWs() 
	{
		return this.flashCopyCCWs.length;
	}
    
    public byte[] getCCWCommandBuffer()
    {
    	// Size is taken from element 0, so every CCW in the array must share one total size. With
    	// one element, the buffer is exactly totalSize bytes.
    	final int ccwTotalSize = this.flashCopyCCWs[0].getCCWBufferTotalSize();
    	final int numberCCWs = this.flashCopyCCWs.length;
    	
        byte[] ccwBuffer = new byte[ccwTotalSize*numberCCWs];
        for(int i = 0; i < numberCCWs; i++)
        {
            byte[] singleCCWBuffer = this.flashCopyCCWs[i].getCCWCommandBuffer();
            System.arraycopy(singleCCWBuffer, 0, ccwBuffer, i*ccwTotalSize, ccwTotalSize);
        }
        
        return ccwBuffer;
    }
    
    public int getCCWBufferActualSize()
    {
    	return this.flashCopyCCWs[0].getCCWBufferActualSize();
    }
    
    public int getCCWBufferTotalSize()
    {
    	return this.flashCopyCCWs[0].getCCWBufferTotalSize();
    }
	
	public int getLSSNumber() 
	{
		return this.flashCopyCCWs[0].getLSSNumber();
	}

	public CCWReturn buildResultData(int returnCode, byte[] responseData) 
	{		
		return new FlashCopyQueryResult(returnCode, responseData);
	}
}
