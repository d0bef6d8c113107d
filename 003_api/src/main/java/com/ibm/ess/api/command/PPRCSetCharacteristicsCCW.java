/*
 * Builds the command buffer for a PPRC set-characteristics order. The base buffer is created with
 * sub-order 107 and the source volume ID as bytes. Flag bits, an optional RPFC byte, the LSS and
 * volume numbers and both box names are then written at fixed offsets, and the buffer is trimmed
 * to 40 bytes. A second constructor wraps an existing buffer and rewrites only the LSS and volume
 * bytes. getLSSNumber reports the source LSS, and buildResultData wraps the reply in a PPRCResult.
 */
package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.PPRCSetCharacteristicsOptions;
import com.ibm.ess.api.command.result.PPRCResult;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;

final public class PPRCSetCharacteristicsCCW extends CCWBuffer implements PPRCSetCharacteristicsOptions {

	public static final byte DSO_SUBORDER = 107;
	/**
	 * These are the values written into byte 2: 2 when option 11 is given and 1 when option 10 is
	 * given. The two options cannot be combined.
	 */
	private static final byte PPRC_SET_CHAR_RESET_RPFC_BYTE = 2;
	private static final byte PPRC_SET_CHAR_USE_RPFC_BYTE = 1;
	private static final int PPRC_FLAGS_BYTE_1 = 1;
	private static final int PPRC_SUB_ORDER_BYTE_2 = 2;
	/**
	 * Each constructor sets this to the source LSS, so -1 is seen only before construction
	 * finishes.
	 */
	private int lssNumber = -1;
	/**
	 * This is the length the new buffer is cut to. The last field written, the target box name at
	 * bytes 26-35, still ends inside 40 bytes.
	 */
	private static final int TRIM_VALUE_REGULAR = 40;

	public PPRCSetCharacteristicsCCW(int [] options,String sourceBoxName,
			int sourceLogicalSubsystem, int sourceVolumeID,	String targetBoxName,
			int targetLogicalSubsystem, int targetVolumeID,int sourceLssDeviceType)
	throws CommandCreationException {

		// The base buffer must exist first because every later setter writes into it. The source
		// volume ID is converted to a byte array for the base class.
		super(1,PPRCSetCharacteristicsCCW.DSO_SUBORDER,options,
				ByteArrayConverter.buildByteArrayFromIntArray(new int[]{sourceVolumeID}));
		
		this.lssNumber = sourceLogicalSubsystem;
		
		// Fills every field and returns the length to keep. It throws CommandCreationException on
		// conflicting RPFC options or an encoding failure, and then no object is produced.
		int TRIM_VALUE = setOptions(sourceLssDeviceType,sourceBoxName,sourceLogicalSubsystem,sourceVolumeID,
				targetBoxName,targetLogicalSubsystem,targetVolumeID);
		
		// Trimming runs after all writes so that none of them lands past the cut.
		trimCCWBuffer(TRIM_VALUE);
		
	}

	/**
	 * Wraps ccwBuffer, whose first ccwBufferActualSize bytes already hold a command. Only bytes 8,
	 * 9, 24 and 25 are rewritten, so flag bits, byte 2 and the box names stay as they were, and
	 * nothing is trimmed.
	 */
	public PPRCSetCharacteristicsCCW(int [] options,byte [] ccwBuffer, int ccwBufferActualSize,
			String sourceBoxName, int sourceLogicalSubsystem, int sourceVolumeID,
			String targetBoxName,int targetLogicalSubsystem, int targetVolumeID) {


		super(1, ccwBuffer, ccwBufferActualSize,options, 
				                        ByteArrayConverter.buildByteArrayFromIntArray(new int[]{sourceVolumeID}));
		
		this.setLSSVolumeBytes(sourceLogicalSubsystem, sourceVolumeID, 
				                                   targetLogicalSubsystem, targetVolumeID);
		this.lssNumber = sourceLogicalSubsystem;

	}


	private int setOptions(int sourceLssDeviceType,String sourceBoxName,
			int sourceLogicalSubsystem, int sourceVolumeID,String targetBoxName,
			int targetLogicalSubsystem, int targetVolumeID) throws CommandCreationException {

		int TRIM_VALUE = TRIM_VALUE_REGULAR;

		// For this order, bit 1 of byte 1 is cleared, not set.
		this.setBitValue(PPRC_FLAGS_BYTE_1, 1, false);

		// Only a device type of 2 sets bit 5 of byte 1. Any other value leaves that bit as the
		// base buffer had it.
		if(sourceLssDeviceType == 2)
			this.setBitValue(PPRC_FLAGS_BYTE_1, 5, true);

		// This check runs before either value is written, so a conflicting request fails
		// construction with byte 2 untouched.
		if(this.hasOption(10) && this.hasOption(11))
			throw new CommandCreationException("Conflicting options, both set and reset RPFC used");

		if(this.hasOption(10))
			this.setByteValue(PPRC_SUB_ORDER_BYTE_2,PPRCSetCharacteristicsCCW.PPRC_SET_CHAR_USE_RPFC_BYTE);

		if(this.hasOption(11))
			this.setByteValue(PPRC_SUB_ORDER_BYTE_2,PPRCSetCharacteristicsCCW.PPRC_SET_CHAR_RESET_RPFC_BYTE);

		try
		{
			// Bytes 8-9 and 24-25 do not overlap the box-name fields at 10-19 and 26-35, so the
			// order of these writes does not matter.
			this.setLSSVolumeBytes(sourceLogicalSubsystem, sourceVolumeID, targetLogicalSubsystem, targetVolumeID);

			// set source box name 
			this.setBoxNameBytes( sourceBoxName, 10, 10 );
			Logger.debug(this, "setBytes", "Byte 10-19 of ccw( source box) has been set to "+sourceBoxName);

			// set target box name 
			this.setBoxNameBytes( targetBoxName, 10, 26 );
			Logger.debug(this, "setBytes", "Byte 26-35 of ccw( target box ) has been set to "+targetBoxName);
		}
		catch(UnsupportedEncodingException uee)
		{
			Logger.exception(this, "setBytes", uee);
			// The encoding failure is logged, then rethrown as the checked exception the
			// constructor declares, with the original as its cause.
			throw new CommandCreationException("UnsupportedEncodingException: " + uee.getMessage(),uee);
		}
		
		return TRIM_VALUE;
	}

	/**
	 * Each int is cast to byte, which keeps only its low 8 bits. For example, an LSS of 0x1A3 is
	 * stored as 0xA3.
	 */
	private void setLSSVolumeBytes(int sourceLogicalSubsystem, int sourceVolumeID, 
			int targetLogicalSubsystem, int targetVolumeID)
	{
		this.setByteValue( 8, (byte)sourceLogicalSubsystem );
		this.setByteValue( 9, (byte)sourceVolumeID );
		this.setByteValue( 24, (byte)targetLogicalSubsystem );
		this.setByteValue( 25, (byte)targetVolumeID );
	}

	
	@Override
	public int getLSSNumber(){
		return lssNumber;
	}
	
	@Override
	public CCWReturn buildResultData(int translatedRC, byte [] returnedBufferData)
	{
		return new PPRCResult(translatedRC, returnedBufferData);
	}
	
}
