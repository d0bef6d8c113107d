/*
 * Validates the inputs for starting or resuming an AXDC session and wraps them in a single
 * StartResumeAXDCCCW. Every buffer query is handed to that wrapped command: the size, the buffer
 * bytes, the count and the LSS all come from it. The inherited buffer built with suborder zero is
 * not used for the command bytes. All inputs are checked before the command is built, so a bad
 * call fails with a CommandCreationException rather than yielding a command.
 */
package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.StartResumeAXDCOptions;
import com.ibm.ess.api.command.result.PPRCResult;
import com.ibm.ess.api.tools.ByteArrayConverter;

public class StartResumeAXDC extends CCWBuffer implements StartResumeAXDCOptions {

	private final StartResumeAXDCCCW[] startResumeAXDCCCWs;
	
	public StartResumeAXDC(int[] options, String masterBoxName, int masterLSS, int[] masterSSID, String[] slaveBoxNames,
			int[] slaveLSSs, int[] slaveSSIDs, int sessionID, int cgIntervalTime, int xdcMaxCoordTime, int maxCGDrainTime,
			int deviceAddress) throws CommandCreationException {
		super(1, (byte) 0x00, options, ByteArrayConverter.buildByteArrayFromIntArray(new int[]{deviceAddress}));
		
		// The null checks come first, so the length comparisons below never dereference a null
		// array.
		if (slaveBoxNames == null) {
			throw new CommandCreationException("Slave box names input is null");
		}
		if (masterSSID == null) {
			throw new CommandCreationException("Master SSIDs must be input");
		}
		if (slaveSSIDs == null) {
			throw new CommandCreationException("Slave SSIDs input is null");
		}
		if (slaveLSSs == null) {
			throw new CommandCreationException("Slave LSSs input is null");
		}
		// The slave arrays and masterSSID must all have the same length, one entry per slave.
		if (slaveBoxNames.length != slaveSSIDs.length) {
			throw new CommandCreationException("slaveBoxNames length ("+ slaveBoxNames.length +") is not equal to slaveSSIDs length ("+slaveSSIDs.length+")");
		}
		if (slaveBoxNames.length != masterSSID.length) {
			throw new CommandCreationException("slaveBoxNames length ("+ slaveBoxNames.length +") is not equal to masterSSID length ("+masterSSID.length+")");
		}
		if (slaveLSSs.length != slaveSSIDs.length) {
			throw new CommandCreationException("slaveLSSs length ("+slaveLSSs.length+") is not equal to slaveSSIDs length ("+ slaveSSIDs.length+")");
		}
		if (masterBoxName == null) {
			throw new CommandCreationException("masterBoxName is null.");
		}
		
		// Each timer must fit in two unsigned bytes (at most 65535), and the session ID is capped
		// at 256.
		if (sessionID > 256 || cgIntervalTime > 65535 || xdcMaxCoordTime > 65535 || maxCGDrainTime > 65535) {
			throw new CommandCreationException("int values passed in must fit in 2 bytes");
		}
		
		// hasOption reads the options given to super, not this parameter, so the check depends on
		// the super call having already run.
		checkOptions(options);
		startResumeAXDCCCWs = new StartResumeAXDCCCW[1];
		startResumeAXDCCCWs[0] = new StartResumeAXDCCCW(options, masterBoxName, masterLSS, masterSSID,
				slaveBoxNames, slaveLSSs, slaveSSIDs, sessionID, cgIntervalTime, xdcMaxCoordTime, maxCGDrainTime,
				deviceAddress);
		
	}

	@Override
	public int getCCWBufferTotalSize() {
		return startResumeAXDCCCWs[0].getCCWBufferTotalSize();
	}

	@Override
	public byte[] getCCWCommandBuffer() {
		// Every slot uses the first command's size; with one 48-byte command, the result is a
		// 48-byte copy of it.
		int ccwTotalSize = startResumeAXDCCCWs[0].getCCWBufferTotalSize();
		int numberCCWs = startResumeAXDCCCWs.length;
		byte[] ccwBuffer = new byte[ccwTotalSize*numberCCWs];
		for (int i=0;i<numberCCWs;i++) {
			byte[] singleCCWBuffer = startResumeAXDCCCWs[i].getCCWCommandBuffer();
			System.arraycopy(singleCCWBuffer, 0, ccwBuffer, i*ccwTotalSize, ccwTotalSize);
		}
		return ccwBuffer;
	}

	@Override
	public int getNumberCCWs() {
		return startResumeAXDCCCWs.length;
	}

	@Override
	public int getCCWBufferActualSize() {
		return startResumeAXDCCCWs[0].getCCWBufferActualSize(); 
	}

	@Override
	public int getLSSNumber() {
		return startResumeAXDCCCWs[0].getLSSNumber();
	}

	@Override
	public CCWReturn buildResultData(int returnCode, byte[] responseData) {
		return new PPRCResult(returnCode, responseData);
	}
	
	private void checkOptions(int[] options) throws CommandCreationException {
		if (hasOption(5) && hasOption(6)) {
			throw new CommandCreationException("Cannot issue a modify config to a slave session.");
		}
	}

}
