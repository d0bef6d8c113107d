/*
 * Builds the command buffer for a PPRC freeze with suborder 0x66, which is addressed by an LSS
 * pair rather than by volumes. The field-based public constructor goes through the private one.
 * That constructor lets the superclass lay out the buffer, writes the source and target LSS, box
 * names and SSIDs, then trims the buffer to 32 bytes. The buffer-based constructor takes prepared
 * bytes as they are and only records the LSS.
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
 * This file contains the constructors and a private method setBytes for
 * class PPRCFreezeCCW.
 * 
 * </PRE></I></FONT>
 * </P>
 */
public final class PPRCFreezeCCW extends CCWBuffer {

	/***
	 * This is the suborder code for a PPRC Freeze.
	 * 
	 */

	public static final byte DSO_SUBORDER = (byte) 0x66;

	/**
	 * The source LSS is kept here as the full int, not the single byte written into the buffer,
	 * and every constructor sets it.
	 */
	private final int lssNumber;

	// default size the ccw buffer is trimmed to.
	private static final int DEFAULT_TRIM_VALUE = 32;

	public PPRCFreezeCCW(int[] options, String sourceBoxName,
			int sourceLogicalSubsystem, int sourceSSID, String targetBoxName,
			int targetLogicalSubsystem, int targetSSID, int deviceAddress)
			throws CommandCreationException {
		// This always asks for trimming, so a freeze built from fields ends up trimmed to the
		// default size of 32.
		this(true, options, sourceBoxName, sourceLogicalSubsystem, sourceSSID,
				targetBoxName, targetLogicalSubsystem, targetSSID, deviceAddress);
	}

	/***
	 * Constructor ...
	 * 
	 * 
	 * 
	 * @param options
	 * 
	 * @param ccwBuffer
	 * 
	 * @param ccwBufferActualSize
	 * 
	 * @param sourceBoxName
	 * 
	 * @param sourceLogicalSubsystem
	 * 
	 * @param sourceSSID
	 * 
	 * @param targetBoxName
	 * 
	 * @param targetLogicalSubsystem
	 * 
	 * @param targetSSID
	 * 
	 * @param deviceAddress
	 * 
	 */
	public PPRCFreezeCCW(int[] options, byte[] ccwBuffer,
			int ccwBufferActualSize, String sourceBoxName,
			int sourceLogicalSubsystem, int sourceSSID, String targetBoxName,
			int targetLogicalSubsystem, int targetSSID, int deviceAddress) {
		// No setBytes call is made here, so the box names, LSS and SSID bytes must already be in
		// the given buffer; only the options and the device address go to the superclass.
		super(1, ccwBuffer, ccwBufferActualSize,
				options, ByteArrayConverter
						.buildByteArrayFromInteger(deviceAddress));

		this.lssNumber = sourceLogicalSubsystem;
	}

	private PPRCFreezeCCW(boolean trimCCWBuffer, int[] options,
			String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID,
			String targetBoxName, int targetLogicalSubsystem, int targetSSID,
			int deviceAddress) throws CommandCreationException {
		super(1, DSO_SUBORDER, options,
				ByteArrayConverter.buildByteArrayFromInteger(deviceAddress));

		// This runs before the trim, so the addressing fields are in place when the buffer is cut
		// to its final size.
		setBytes(sourceBoxName, sourceLogicalSubsystem, sourceSSID,
				targetBoxName, targetLogicalSubsystem, targetSSID);

		if (trimCCWBuffer) {
			trimCCWBuffer(DEFAULT_TRIM_VALUE);
		}
		this.lssNumber = sourceLogicalSubsystem;
	}

	private void setBytes(String sourceBoxName, int sourceLogicalSubsystem,
			int sourceSSID, String targetBoxName, int targetLogicalSubsystem,
			int targetSSID) throws CommandCreationException {
		// Only the low eight bits of each LSS survive the cast, so an LSS of 300 would be written
		// as 44.
		setByteValue(2, (byte) sourceLogicalSubsystem);
		setByteValue(16, (byte) targetLogicalSubsystem);

		try {
			setBoxNameBytes(sourceBoxName, 10, 4);
			setSSIDBytes(sourceSSID, 14);

			setBoxNameBytes(targetBoxName, 10, 18);
			setSSIDBytes(targetSSID, 28);
		} catch (UnsupportedEncodingException uee) {

			// The encoding failure is logged, then rethrown as a creation error that keeps it as
			// the cause.
			Logger.exception(this, "setBytes", uee);
			throw new CommandCreationException("UnsupportedEncodingException: "
					+ uee.getMessage(), uee);
		}

	}

	public int getLSSNumber() {
		return lssNumber;
	}

	public CCWReturn buildResultData(int returnCode, byte[] responseData) {
		return new PPRCResult(returnCode, responseData);
	}

}
