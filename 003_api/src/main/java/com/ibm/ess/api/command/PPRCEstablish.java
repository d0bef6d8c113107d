package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.command.options.PPRCEstablishOptions;

/***
 * <P>
 * <FONT SIZE="-1"><I><PRE>
 * 
 * This file contains a class implementation for PPRCEstablish.
 * 
 * </PRE></I></FONT>
 * </P>
 */
public class PPRCEstablish extends PPRCBufferForVolumes implements
		PPRCEstablishOptions {

	/**
	 * The volume arrays and throttle flag go unchanged to PPRCBufferForVolumes. This class adds
	 * only the establish-specific CCW, through the two createCCW overloads below.
	 */
	public PPRCEstablish(int[] options, String sourceBoxName,
			int sourceLogicalSubsystem, int[] sourceVolumeID, int sourceSSID,
			String targetBoxName, int targetLogicalSubsystem,
			int[] targetVolumeID, int targetSSID, int sourceLssDeviceType,
			boolean throttle) throws CommandCreationException {
		super(options, sourceBoxName, sourceLogicalSubsystem, sourceVolumeID,
				sourceSSID, targetBoxName, targetLogicalSubsystem,
				targetVolumeID, targetSSID, sourceLssDeviceType, throttle);

	}

	/***
	 * Method createCCW
	 * 
	 * <P>
	 * This implementation of method createCCW will create a PPRCEstablishCCW.
	 * 
	 * @param options
	 * @param sourceBoxName
	 * @param sourceLogicalSubsystem
	 * @param sourceVolumeID
	 * @param sourceSSID
	 * @param targetBoxName
	 * @param targetLogicalSubsystem
	 * @param targetVolumeID
	 * @param targetSSID
	 * @param sourceLssDeviceType
	 * @return the created CCW
	 * 
	 * @throws CommandCreationException
	 */
	protected CCWBuffer createCCW(int[] options, String sourceBoxName,
			int sourceLogicalSubsystem, int sourceVolumeID, int sourceSSID,
			String targetBoxName, int targetLogicalSubsystem,
			int targetVolumeID, int targetSSID, int sourceLssDeviceType)
			throws CommandCreationException {
		// This is the only path that passes sourceLssDeviceType to PPRCEstablishCCW, so option
		// bits and trimming are applied only to buffers built here.
		return new PPRCEstablishCCW(options, sourceBoxName,
				sourceLogicalSubsystem, sourceVolumeID, sourceSSID,
				targetBoxName, targetLogicalSubsystem, targetVolumeID,
				targetSSID, sourceLssDeviceType);
	}

	/***
	 * Method createCCW
	 * 
	 * <P>
	 * This implementation of method createCCW will create a PPRCEstablishCCW.
	 * 
	 * @param options
	 * @param ccwBuffer
	 * @param ccwBufferActualSize
	 * @param sourceBoxName
	 * @param sourceLogicalSubsystem
	 * @param sourceVolumeID
	 * @param sourceSSID
	 * @param targetBoxName
	 * @param targetLogicalSubsystem
	 * @param targetVolumeID
	 * @param targetSSID
	 * @param sourceLssDeviceType
	 * @return the created CCW
	 * 
	 */
	protected CCWBuffer createCCW(int[] options, byte[] ccwBuffer,
			int ccwBufferActualSize, String sourceBoxName,
			int sourceLogicalSubsystem, int sourceVolumeID, int sourceSSID,
			String targetBoxName, int targetLogicalSubsystem,
			int targetVolumeID, int targetSSID, int sourceLssDeviceType) {

		// No device type is passed here. PPRCEstablishCCW then keeps the flag bytes and size
		// already in ccwBuffer and rewrites only the volume bytes.
		return new PPRCEstablishCCW(options, ccwBuffer, ccwBufferActualSize,
				sourceBoxName, sourceLogicalSubsystem, sourceVolumeID,
				sourceSSID, targetBoxName, targetLogicalSubsystem,
				targetVolumeID, targetSSID);
	}
}
