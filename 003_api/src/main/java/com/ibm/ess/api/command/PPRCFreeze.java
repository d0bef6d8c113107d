package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;

/***
 * <P>
 * <FONT SIZE="-1"><I><PRE>
 * 
 * This file contains a class implementation for PPRCFreeze.
 * 
 * </PRE></I></FONT>
 * </P>
 */
public class PPRCFreeze extends PPRCBufferForLSS {
	/**
	 * deviceAddress replaces the volume arrays used by the other PPRC commands. All arguments pass
	 * straight to PPRCBufferForLSS.
	 */
	public PPRCFreeze(int[] options, String sourceBoxName,
			int sourceLogicalSubsystem, int sourceSSID, String targetBoxName,
			int targetLogicalSubsystem, int targetSSID, int deviceAddress,
			boolean throttle) throws CommandCreationException {
		super(options, sourceBoxName, sourceLogicalSubsystem, sourceSSID,
				targetBoxName, targetLogicalSubsystem, targetSSID,
				deviceAddress, throttle);

	}

	/***
	 * Method createCCW
	 * 
	 * <P>
	 * This implementation of method createCCW will create a PPRCFreezeCCW.
	 * 
	 * @param options
	 * @param sourceBoxName
	 * @param sourceLogicalSubsystem
	 * @param sourceSSID
	 * @param targetBoxName
	 * @param targetLogicalSubsystem
	 * @param targetSSID
	 * @param deviceAddress
	 * @return the created CCW
	 * 
	 * @throws CommandCreationException
	 */
	protected CCWBuffer createCCW(int[] options, String sourceBoxName,
			int sourceLogicalSubsystem, int sourceSSID, String targetBoxName,
			int targetLogicalSubsystem, int targetSSID, int deviceAddress)
			throws CommandCreationException {

		// This builds a fresh buffer with the addressing bytes filled in, trimmed to 32 bytes.
		return new PPRCFreezeCCW(options, sourceBoxName,
				sourceLogicalSubsystem, sourceSSID, targetBoxName,
				targetLogicalSubsystem, targetSSID, deviceAddress);

	}

	/***
	 * Creates a PPRCFreezeCCW from an existing ccw buffer.
	 * 
	 * @return the created CCW
	 * 
	 */
	protected CCWBuffer createCCW(int[] options, byte[] ccwBuffer,
			int ccwBufferActualSize, String sourceBoxName,
			int sourceLogicalSubsystem, int sourceSSID, String targetBoxName,
			int targetLogicalSubsystem, int targetSSID, int deviceAddress) {
		// The existing ccwBuffer is used as given. The box names, SSIDs and target LSS passed here
		// are not written into it.
		return new PPRCFreezeCCW(options, ccwBuffer, ccwBufferActualSize,
				sourceBoxName, sourceLogicalSubsystem, sourceSSID,
				targetBoxName, targetLogicalSubsystem, targetSSID, deviceAddress);
	}
}
