/*
 * Shared base for PPRC commands that act on one source and target volume pair. The field-based
 * constructor lets the superclass start a buffer for the given suborder, passing the source volume
 * as a one-element array, and then writes the addressing bytes. The trimming variant does the same
 * and then cuts the buffer to the caller's size. The buffer-based constructor starts from an
 * existing buffer, as PPRCEstablishCCW does in its copy case, and rewrites only the two volume
 * bytes.
 */
package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.result.PPRCResult;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;

/***
 * <P>
 * <FONT SIZE="-1"><I><PRE>
 * 
 * This file contains the common ccw setup for PPRC commands on a volume pair.
 * 
 * </PRE></I></FONT>
 * </P>
 */
/*package local*/abstract class PPRCPairCommandCCW extends CCWBuffer {

	public PPRCPairCommandCCW(int[] options, byte DSO_SUBORDER,
			String sourceBoxName, int sourceLogicalSubsystem, int sourceVolumeID, int sourceSSID, String targetBoxName,
			int targetLogicalSubsystem,  int targetVolumeID, int targetSSID)
			throws CommandCreationException {
		// The source volume goes to the superclass as a one-element int array, not as a single
		// integer as the freeze command passes its device address.
		super(1, DSO_SUBORDER, options, ByteArrayConverter.buildByteArrayFromIntArray(new int[]{sourceVolumeID}));

		
		setBytes(sourceBoxName, sourceLogicalSubsystem, sourceVolumeID, sourceSSID, targetBoxName, targetLogicalSubsystem,  targetVolumeID, targetSSID);
		
	}

	public PPRCPairCommandCCW(int[] options, int trimValue, byte DSO_SUBORDER,
			String sourceBoxName, int sourceLogicalSubsystem, int sourceVolumeID, int sourceSSID, String targetBoxName,
			int targetLogicalSubsystem, int targetVolumeID, int targetSSID)
			throws CommandCreationException {
		this(options, DSO_SUBORDER, sourceBoxName, sourceLogicalSubsystem, sourceVolumeID, sourceSSID, targetBoxName, targetLogicalSubsystem,  targetVolumeID, targetSSID);
		// The trim is applied only after the delegated constructor has written every addressing
		// byte.
		trimCCWBuffer(trimValue);
	}

	public PPRCPairCommandCCW(int[] options, byte[] ccwBuffer,
			int ccwBufferActualSize, String sourceBoxName,
			int sourceLogicalSubsystem, int sourceVolumeID, int sourceSSID, String targetBoxName,
			int targetLogicalSubsystem, int targetVolumeID, int targetSSID) {
			
		super(1,
				ccwBuffer, ccwBufferActualSize, options, ByteArrayConverter
						.buildByteArrayFromIntArray(new int[] { sourceVolumeID }));
		
		// Only bytes 2 and 3 change here. Box names, LSS numbers, SSIDs and option flags keep
		// whatever the given buffer already holds, so a copy of a fully built pair buffer can be
		// retargeted to another volume pair.
		setVolumeBytes(sourceVolumeID,
				targetVolumeID);
	}

	public CCWReturn buildResultData(int returnCode, byte[] responseData) {
		return new PPRCResult(returnCode, responseData);
	}
	
	private void setBytes(String sourceBoxName,
			int sourceLogicalSubsystem, int sourceVolumeID, int sourceSSID,  String targetBoxName,
			int targetLogicalSubsystem,  int targetVolumeID, int targetSSID)  throws CommandCreationException {
		// The debug messages record this layout: volumes at 2 and 3, source LSS at 4, source box
		// at 6-15, source SSID at 16-17, target LSS at 18, target box at 20-29 and target SSID at
		// 30-31. Byte 32 onward stays free for flags such as those PPRCEstablishCCW sets.
		setVolumeBytes(sourceVolumeID, targetVolumeID );
				
		setByteValue(4, (byte) sourceLogicalSubsystem);
		Logger.debug(this, "setBytes", "Byte 4 of ccw( source lss) has been set to "+sourceLogicalSubsystem);
		setByteValue(18, (byte) targetLogicalSubsystem);
		Logger.debug(this, "setBytes", "Byte 18 of ccw( target lss) has been set to "+targetLogicalSubsystem);

		try {
			setBoxNameBytes(sourceBoxName, 10, 6);
			Logger.debug(this, "setBytes", "Byte 6-15 of ccw( source box) has been set to "+sourceBoxName);
			setSSIDBytes(sourceSSID, 16);
			Logger.debug(this, "setBytes", "Byte 16-17 of ccw( source ssid) has been set to "+sourceSSID);
			setBoxNameBytes(targetBoxName, 10, 20);
			Logger.debug(this, "setBytes", "Byte 20-29 of ccw( target box ) has been set to "+targetBoxName);
			setSSIDBytes(targetSSID, 30);
			Logger.debug(this, "setBytes", "Byte 30-31 of ccw( target ssid) has been set to "+targetSSID);

		
		} catch (UnsupportedEncodingException uee) {

			Logger.exception(this, "setBytes", uee);
			throw new CommandCreationException("UnsupportedEncodingException: "
					+ uee.getMessage(), uee);
		}

	}
	
	
	private void setVolumeBytes(int sourceVolumeID,
			int targetVolumeID) {

		// The cast keeps only the low eight bits, so volume 0x1FF is written as 0xFF.
		setByteValue(2, (byte) sourceVolumeID);
		Logger.debug(this, "setVolumeBytes", "Byte 2 of ccw( source volumeID) has been set to "+sourceVolumeID);

		setByteValue(3, (byte) targetVolumeID);

		Logger.debug(this, "setVolumeBytes", "Byte 3 of ccw( target volumeid) has been set to "+targetVolumeID);

	}

}
