package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.AsyncPPRCStatusOptions;
import com.ibm.ess.api.query.result.AsyncPPRCStatusResult;

/**
 * Read-subsystem-data CCW for the async PPRC status query, built with ASYNC_PPRC_QUERY_TRIM (0x18
 * = 24).
 */
final class AsyncPPRCStatusCCW extends ReadSubSystemDataCCW implements AsyncPPRCStatusOptions
{
	private static final byte DSO_SUBORDER_BYTE_6 = 0x51;
	
	private static final byte GLOBAL_MIRROR_SESSION_TYPE = 0x40;
	
	/* Communication constants */
	public static final int ASYNC_PPRC_QUERY_TRIM = 0x18;
	
	/* BOX_LEVEL flag is Byte 1, bit 4 */
	private static final int BOX_LEVEL_BYTE = 0x1;
	private static final int BOX_LEVEL_BIT = 0x4;
	
	/* XDC QUERY: Byte 8 = 0x40 */
	private static final byte XDC_QUERY_VAL = 0x40;
	private static final int XDC_QUERY_BYTE = 0x8;

	/* SESSION ID goes in byte 9 */
	private static final int SESSIONID_BYTE = 0x9;

	/* RETURN OOS bit is byte 10, bit 1 */
	private static final int RETURN_OOS_BYTE = 0xa;
	private static final int RETURN_OOS_BIT = 0x1;
	
	/* RETURN CG FLAG bit is byte 10, bit 2 */
	private static final int RETURN_CG_FLAGS_BYTE = 0xa;
	private static final int RETURN_CG_FLAGS_BIT = 0x2;
	
	/* RETURN FC SEQUENCE NUM bit is byte 10, bit 3 */
	private static final int RETURN_FC_SEQNUM_BYTE = 0xa;
	private static final int RETURN_FC_SEQNUM_BIT = 0x3;
    /**
     * Standard PPRC status command
     * 
     * @param options
     * @param cutType
     * @param logicalSubsystem
     * @param deviceAddress
     */
    public AsyncPPRCStatusCCW(int[] options, int cutType, int logicalSubsystem, int deviceAddress)
    {
       super(ASYNC_PPRC_QUERY_TRIM, options, cutType, logicalSubsystem, deviceAddress);
       // Byte 6 holds the DSO suborder. It is written after super in both constructors.
       this.setByteValue(0x6, DSO_SUBORDER_BYTE_6);
    }
    
    /**
	 * Global mirror PPRC status command 
	 * 
	 * @param options
	 * @param cutType
	 * @param logicalSubsystem
	 * @param deviceAddress
	 * @param sessionID
	 */
	public AsyncPPRCStatusCCW(int[] options, int cutType, int logicalSubsystem, int deviceAddress,
			int sessionID) 
	{
		super(ASYNC_PPRC_QUERY_TRIM, options, cutType, logicalSubsystem, deviceAddress);
		 this.setByteValue(0x6, DSO_SUBORDER_BYTE_6);
		// A session ID of 0 leaves byte 8 alone, which the facade documents as querying all
		// sessions. Any other ID marks byte 8 with the global mirror session type.
		if (sessionID != 0) {
			this.setByteValue(XDC_QUERY_BYTE, GLOBAL_MIRROR_SESSION_TYPE);
		}
		// The cast keeps only the low 8 bits, so 0x1FF is written as 0xFF. Byte 9 is written even
		// for ID 0.
		this.setByteValue(SESSIONID_BYTE, (byte) sessionID);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.ess.api.client.CCWBuffer#buildResultData(int, byte[])
	 */
	public CCWReturn buildResultData(int returnCode, byte[] responseData) 
	{
		return new AsyncPPRCStatusResult(returnCode, responseData);
	}
}
