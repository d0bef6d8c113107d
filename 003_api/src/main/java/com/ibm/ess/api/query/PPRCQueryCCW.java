package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.query.result.PPRCQueryResult;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;

/**
 * Defines a specialized query command that returns information about PPRC
 * configurations on the ESS.  See com.ibm.ess.api.query.result.PPRCQueryResult for details on
 * how to parse the output.
 *
 */
final class PPRCQueryCCW extends ReadSubSystemDataCCW
{
	private static final byte DSO_SUBORDER_BYTE_6 = 0xf;

	/* Communication constants */
	public static final int PPRC_QUERY_TRIM = 0x18;

    public PPRCQueryCCW(int[] options, int deviceType, int logicalSubsystem, int deviceAddress)
    {		
        // Built with PPRC_QUERY_TRIM (0x18 = 24).
        super(PPRC_QUERY_TRIM, options, deviceType, logicalSubsystem, deviceAddress);
        
        /* Set dso sub order byte 0x06 to 0xf */
        this.setByteValue(0x6, DSO_SUBORDER_BYTE_6);
        // Options are applied after byte 6 is set. Option 7 and option 3 touch bytes 7 and 1, not
        // byte 6.
        this.setQueryOptions(options);
    }
    
    /**
     * Query a PPRC Link to its peer
     * 
     * @param options
     * @param deviceType
     * @param logicalSubsystem
     * @param deviceAddress
     * @param targetBoxName
     * @param targetSSID
     * @throws CommandCreationException 
     */
    public PPRCQueryCCW(int[] options, int deviceType, int logicalSubsystem, int deviceAddress, String targetBoxName, int targetSSID) throws CommandCreationException
    {
        // The link-to-peer form uses the untrimmed parent constructor, keeping room for the SSID
        // and box name bytes.
        super(options, deviceType, logicalSubsystem, deviceAddress);
        
        /* Set dso sub order byte 0x06 to 0xf */
        this.setByteValue(0x6, DSO_SUBORDER_BYTE_6);
		
		//set byte 1 bit 1 to 1 to show it's an LS query
		this.setBitValue(0x1, 1, true);
		
		try
		{
			// SSID offset 12 and box name arguments 10 and 14 must stay consistent if either
			// layout changes.
			this.setSSIDBytes(targetSSID, 12);
			this.setBoxNameBytes(targetBoxName, 10, 14);
		}
		catch(UnsupportedEncodingException uee)
		{
			Logger.exception(this, "setBytes", uee);
			// The encoding failure is logged, then rethrown with its cause, so no half-filled CCW
			// is returned.
			throw new CommandCreationException("UnsupportedEncodingException: " + uee.getMessage(), uee);
		}
		// Runs after bit 1 of byte 1 is set, so option 3 adds bit 2 alongside it.
		this.setQueryOptions(options);
    }
    
    private void setQueryOptions(int[] options)
    {
    	// Option 7 sets byte 7 to 0x01, and option 3 sets bit 2 of byte 1. hasOption reads the
    	// options held by the parent.
    	if(this.hasOption(7)) this.setByteValue(0x7, (byte) 0x01);
    	if(this.hasOption(3)) this.setBitValue(0x1, 2, true);
    }

	/* (non-Javadoc)
	 * @see com.ibm.ess.api.client.CCWBuffer#buildResultData(int, byte[])
	 */
	public CCWReturn buildResultData(int returnCode, byte[] responseData) 
	{
		return new PPRCQueryResult(returnCode, responseData);
	}
}
