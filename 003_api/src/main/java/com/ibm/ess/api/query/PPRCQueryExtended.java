/*
 * Builds an extended PPRC query for one device from a single PPRCQueryExtendedCCW and keeps the
 * chosen report format so the reply can be parsed to match. The CCW writes the format value into
 * byte 7, and the same option is handed to PPRCQueryExtendedResult in buildResultData. Size, LSS
 * and buffer calls delegate to the one CCW, as in the other query facades.
 */
package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.query.result.PPRCQueryExtendedResult;

/**
 * A class that represents an extended PPRC query to the ESS.
 * 
 */
public class PPRCQueryExtended extends ReadSubSystemData
{
    private final PPRCQueryExtendedCCW[] pprcQueryCCWs = new PPRCQueryExtendedCCW[1];
    /**
     * The same option object the CCW holds, kept here so results can be built without reaching
     * into the CCW.
     */
    private final PPRCQueryExtendedOptions scope;
    
    /**
     * 
     * Standard PPRC query command
     * 
     * @param options
     * @param deviceType
     * @param logicalSubsystem
     * @param unitAddress
     * @param queryExtOpt
     * @throws CommandCreationException
     */
    public PPRCQueryExtended(int[] options, int deviceType, int logicalSubsystem, int unitAddress, PPRCQueryExtendedOptions queryExtOpt) throws CommandCreationException
    {
    	super(options, deviceType, logicalSubsystem, new int[]{unitAddress});
        
    	this.scope = queryExtOpt;
    	// queryExtOpt must not be null: the CCW reads its value while setting byte 7 in its
    	// constructor, so a null fails there with a NullPointerException.
    	this.pprcQueryCCWs[0] = new PPRCQueryExtendedCCW(options, deviceType, logicalSubsystem, unitAddress, queryExtOpt);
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
     * @param queryExtOpt
     * @throws CommandCreationException 
     */
    public PPRCQueryExtended(int[] options, int deviceType, int logicalSubsystem, int volumeID, String targetBoxName, int targetSSID,  PPRCQueryExtendedOptions queryExtOpt) throws CommandCreationException
    {
        super(options, deviceType, logicalSubsystem, new int[]{volumeID});
        
        this.scope = queryExtOpt;
        // Peer form: the buffer is untrimmed, the link-query bit is set in byte 1, and the CCW
        // writes the target name and SSID, raising encoding failures as CommandCreationException.
        this.pprcQueryCCWs[0] = new PPRCQueryExtendedCCW(options, deviceType, logicalSubsystem, volumeID, targetBoxName, targetSSID, queryExtOpt);
    }
    
	public int getNumberCCWs() 
	{
		return 1;
	}
    
    public byte[] getCCWCommandBuffer()
    {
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
	
	public PPRCQueryExtendedOptions getScope()
	{
		return scope;
	}

	public CCWReturn buildResultData(int returnCode, byte[] responseData) 
	{		
		// Passing scope lets the result choose the layout that matches the format requested in
		// byte 7.
		return new PPRCQueryExtendedResult(returnCode, responseData, scope);
	}
}
