package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.query.result.FlashCopyQueryResult;

/**
 * Defines a specialized query command that returns information about flashcopy
 * configurations on the ESS.  See com.ibm.ess.api.query.result.FlashCopyQueryResult for details on
 * how to parse the output.
 *
 */
final class FlashCopyQueryCCW extends ReadSubSystemDataCCW
{	
	/**
	 * Suborder written into byte 6 to select the flash copy query.
	 */
	private static final byte DSO_SUBORDER_FC = 0x46;

	/* Communication constants */
	public static final int FC_QUERY_TRIM_LENGTH = 0x20;

    /**
     * Standard flash copy query
     * 
     * @param options
     * @param deviceType
     * @param logicalSubsystem
     * @param deviceAddress
     */
    public FlashCopyQueryCCW(int[] options, int deviceType, int logicalSubsystem, int deviceAddress)
    {
        // Built with FC_QUERY_TRIM_LENGTH (0x20 = 32).
        super(FC_QUERY_TRIM_LENGTH, options, deviceType, logicalSubsystem, deviceAddress);
        /* Set the suborder for FlashCopy */
        this.setByteValue(0x6, DSO_SUBORDER_FC);        
    }

	/**
	 * Flash copy query without trimming the CCW buffer
	 * 
	 * @param options
	 * @param deviceType
	 * @param logicalSubsystem
	 * @param deviceAddress
	 * @param sslun
	 * @param dslun
	 */
	public FlashCopyQueryCCW(int[] options, int deviceType, int logicalSubsystem, int deviceAddress,
			int sslun, int dslun) 
	{
		// No trim length is passed here, unlike the other constructor, so the parent's untrimmed
		// size is kept.
		super(options, deviceType, logicalSubsystem, deviceAddress);
		/* Set the suborder for FlashCopy */
        this.setByteValue(0x6, DSO_SUBORDER_FC);        
	}	
    
	/* (non-Javadoc)
	 * @see com.ibm.ess.api.client.CCWBuffer#buildResultData(int, byte[])
	 */
	public CCWReturn buildResultData(int returnCode, byte[] responseData) 
	{
		return new FlashCopyQueryResult(returnCode, responseData);
	}
}
