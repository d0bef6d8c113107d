/*
 * Builds a fibre port query for one source device and one target node WWNN by wrapping a single
 * FibrePortQueryCCW behind the ReadSubSystemData interface. The constructor converts the WWNN to
 * bytes and passes them to the CCW, which writes them into its buffer starting at byte 8. Size,
 * LSS and command-buffer calls all delegate to that one CCW. Replies are parsed as
 * FibrePortQueryResult.
 */
package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.command.options.PathQueryOptions;
import com.ibm.ess.api.query.result.FibrePortQueryResult;
import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * Fibre Port Query Facade Class
 */
public class FibrePortQuery extends ReadSubSystemData implements PathQueryOptions
{
	public static final int PORTS_RESULT_SIZE = 80;
	private final FibrePortQueryCCW[] portQueryCCWs = new FibrePortQueryCCW[1];		//only 1 CCW for PathQuery
    /**
     * Constructs a FibrePortQuery
     * 
     * @param options
     * @param sourceLogicalSubSystem
     * @param targetWWNN Target's node WWNN
     * @param deviceAddress The source device address
     * @throws CommandCreationException 
     */
    public FibrePortQuery(int[] options, int sourceLogicalSubSystem, long targetWWNN, int deviceAddress) throws CommandCreationException
    {
        // Device type is passed as 0, matching the 0 that the CCW passes to its own superclass.
        super(options, 0, sourceLogicalSubSystem, new int[] {deviceAddress});
        
        // The CCW copies the WWNN bytes one per buffer byte, in the order the converter produces
        // them, starting at offset 8.
        this.portQueryCCWs[0] = new FibrePortQueryCCW(options, sourceLogicalSubSystem, ByteArrayConverter.buildByteArrayFromLong(targetWWNN), deviceAddress);
   }
	
	/**
	 * @see com.ibm.ess.api.client.CCWBuffer#getCCWBufferTotalSize()
	 */
	public int getCCWBufferTotalSize()
	{
		return this.portQueryCCWs[0].getCCWBufferTotalSize();
	}
    
    public byte[] getCCWCommandBuffer()
    {
        // Each CCW is placed at offset i times the first CCW's total size. With the one element
        // here, the result is totalSize bytes and holds only that CCW's buffer.
        final int ccwTotalSize = this.portQueryCCWs[0].getCCWBufferTotalSize();
        final int numberCCWs = this.portQueryCCWs.length;
        
        byte[] ccwBuffer = new byte[ccwTotalSize*numberCCWs];
        for(int i = 0; i < numberCCWs; i++)
        {
            byte[] singleCCWBuffer = this.portQueryCCWs[i].getCCWCommandBuffer();
            System.arraycopy(singleCCWBuffer, 0, ccwBuffer, i*ccwTotalSize, ccwTotalSize);
        }
        
        return ccwBuffer;
    }
    
	/**
	 * @see com.ibm.ess.api.query.ReadSubSystemData#getNumberCCWs()
	 */
	public int getNumberCCWs() 
	{
		return this.portQueryCCWs.length;
	}
    
    /**
     * @see com.ibm.ess.api.client.CCWBuffer#getCCWBufferActualSize()
     */
    public int getCCWBufferActualSize()
    {
    	return this.portQueryCCWs[0].getCCWBufferActualSize();
    }

	/* (non-Javadoc)
	 * @see com.ibm.ess.api.client.CCWBuffer#getLSSNumber()
	 */
	public int getLSSNumber() 
	{
		return this.portQueryCCWs[0].getLSSNumber();
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ess.api.client.CCWBuffer#buildResultData(int, byte[])
	 */
	public CCWReturn buildResultData(int returnCode, byte[] responseData) 
	{		
		return new FibrePortQueryResult(returnCode, responseData);
	}

	/**
	 * Returns the field's array itself, so a caller that replaces element 0 changes what this
	 * query sends and reports.
	 */
	public FibrePortQueryCCW[] getPathQueryCCWs() {
		return portQueryCCWs;
	}
}
