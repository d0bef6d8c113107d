package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.query.result.PPRCQueryExtendedResult;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;

/**
 * Defines a specialized query command that returns information about PPRC
 * configurations on the ESS.  See com.ibm.ess.api.query.result.PPRCQueryExtendedResult for details on
 * how to parse the output.
 *
 */
public class PPRCQueryExtendedCCW extends ReadSubSystemDataCCW
{
	private static final byte DSO_SUBORDER_BYTE_6 = 0x50;

	/* Communication constants */
	public static final int PPRC_QUERY_TRIM = 0x18;
	private static final int BYTE_1 = 0x1;
	private static final int BYTE_6 = 0x6;
	private static final int BYTE_7 = 0x7;
	/**
	 * Query format written into byte 7 and handed to the result parser. It must not be null.
	 */
	private final PPRCQueryExtendedOptions scope;

	/**
	 * Extended PPRC query command
	 * 
	 * @param options
	 * @param deviceType
	 * @param logicalSubsystem
	 * @param deviceAddress
	 * @param queryExtendOpt
	 */
	public PPRCQueryExtendedCCW(int[] options, int deviceType, int logicalSubsystem, int deviceAddress, PPRCQueryExtendedOptions queryExtendOpt)
	{
		// Built with PPRC_QUERY_TRIM (0x18 = 24).
		super(PPRC_QUERY_TRIM, options, deviceType, logicalSubsystem, deviceAddress);

		/* Set the scope based on the submitted option*/
		this.scope = queryExtendOpt;
		/* Set dso sub order to 0x50 */
		this.setByteValue(BYTE_6, DSO_SUBORDER_BYTE_6);
		// Must run after the scope is assigned, because setQueryOptions reads it.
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
	 * @param queryExtendOpt
	 * @throws CommandCreationException
	 */
	public PPRCQueryExtendedCCW(int[] options, int deviceType, int logicalSubsystem, int deviceAddress, String targetBoxName, int targetSSID, PPRCQueryExtendedOptions queryExtendOpt) throws CommandCreationException
	{
		super(options, deviceType, logicalSubsystem, deviceAddress);

		/* Set the scope based on the submitted option */
		this.scope = queryExtendOpt;
		/* Set dso sub order to 0x50 */
		this.setByteValue(BYTE_6, DSO_SUBORDER_BYTE_6);
		//set byte 1 bit 1 to 1 to show it's an LS query
		this.setBitValue(BYTE_1, 1, true);

		try
		{
			this.setSSIDBytes(targetSSID, 12);
			// SSID offset 12 and box name arguments 10 and 14 must match the layout read by the
			// peer query.
			this.setBoxNameBytes(targetBoxName, 10, 14);

		}
		catch(UnsupportedEncodingException uee)
		{
			Logger.exception(this, "PPRCQueryExtendedCCW", uee);
			// The encoding failure is logged, then rethrown with its cause, so no half-filled CCW
			// is returned.
			throw new CommandCreationException("UnsupportedEncodingException: " + uee.getMessage(), uee);
		}
		// Runs after bit 1 of byte 1 is set, so option 3 adds bit 2 alongside it.
		this.setQueryOptions(options);
	}

	/* Writes the query scope into byte 7 and flags the subsystem WWNN option in byte 1 */
	private void setQueryOptions(int[] options)
	{
		// The whole scope byte goes into byte 7. FORMAT_DEVICE_INFO_ONLY_WITH_PATHS_MULTI_TARGET
		// writes 0x03.
		this.setByteValue(BYTE_7, this.scope.value);
		// Option 3 sets bit 2 of byte 1.
		if (this.hasOption(3)) this.setBitValue(BYTE_1, 2, true);
	}


	/* (non-Javadoc)
	 * @see com.ibm.ess.api.client.CCWBuffer#buildResultData(int, byte[])
	 */
	public CCWReturn buildResultData(int returnCode, byte[] responseData) 
	{
		return new PPRCQueryExtendedResult(returnCode, responseData, this.scope);
	}
	
}
