package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.PauseTerminateAXDCOptions;
import com.ibm.ess.api.command.result.PPRCResult;
import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * <p> Pause or Terminate AXDC Command Buffer </p>
 *
 */
public class PauseTerminateAXDC extends CCWBuffer implements PauseTerminateAXDCOptions {
	
	
	/**
	 * Always holds exactly one CCW, built after every input check has passed.
	 */
	private final PauseTerminateAXDCCCW[] pauseTerminateAXDCCCWs;
	
	/**
	 * Builds a command that either pauses or terminates the pairs of a session.
	 *
	 * @param options the command options
	 * @param masterBoxName the master box name
	 * @param masterLSS the master LSS
	 * @param masterSSID the master SSIDs
	 * @param slaveBoxNames the slave box names
	 * @param slaveLSSs the slave LSS IDs
	 * @param slaveSSIDs the slave SSIDs
	 * @param sessionID the session identifier
	 * @param deviceAddress the device address
	 * @throws CommandCreationException If the size of the slave arrays, LSSs, and SSIDs do not match,
	 *                                  an input is null, or both pause and terminate are requested
	 */
	public PauseTerminateAXDC(int[] options, String masterBoxName, int masterLSS, int[] masterSSID, 
			String[] slaveBoxNames, int[] slaveLSSs, int[] slaveSSIDs, int sessionID,  
			int deviceAddress) throws CommandCreationException {
		// The device address goes through buildByteArrayFromIntArray as a one-element array,
		// unlike the other commands.
		super(1, (byte) 0, 
				options, ByteArrayConverter.buildByteArrayFromIntArray(new int[] {deviceAddress}));
		
		// make sure that the inputs are present and the lengths of the arrays match up.
		if (slaveBoxNames == null) { 
			throw new CommandCreationException("Slave box names input is null");
		}
		
		// All null checks run before any length is read, so a null array ends in
		// CommandCreationException rather than NullPointerException.
		if (masterSSID == null) {
			throw new CommandCreationException("Master SSIDs must be input");
		}
		
		if (slaveSSIDs == null) {
			throw new CommandCreationException("Slave SSIDs input is null");
		}
		
		if (slaveLSSs == null) {
			throw new CommandCreationException("Slave LSSs input is null");
		}
		
		// slaveBoxNames, slaveSSIDs, slaveLSSs and masterSSID need one entry per slave; for
		// example, two slaves need two of each. Empty arrays pass every length check.
		if (slaveBoxNames.length != slaveSSIDs.length) {
			throw new CommandCreationException("slaveBoxNames length (" + slaveBoxNames.length + 
					") is not equal to slaveSSIDs length (" + slaveSSIDs.length + ")");
		}
		
		if (slaveBoxNames.length != masterSSID.length) {
			throw new CommandCreationException("slaveBoxNames length (" + slaveBoxNames.length + 
					") is not equal to masterSSID length (" + masterSSID.length + ")");
		}
		
		if (slaveLSSs.length != slaveSSIDs.length) {
			throw new CommandCreationException("slaveLSSs length (" + slaveLSSs.length + 
					") is not equal to slaveSSIDs length (" + slaveSSIDs.length + ")");
		}
		
		if (masterBoxName == null) {
			throw new CommandCreationException("masterBoxName is null.");
		}
		
		// hasOption reads the options stored by the base constructor, so this check only works
		// after super, and its argument is not read.
		checkOptions(options);
				
		//set up the first CCW
		pauseTerminateAXDCCCWs = new PauseTerminateAXDCCCW[1];
		pauseTerminateAXDCCCWs[0] = new PauseTerminateAXDCCCW(options, masterBoxName, masterLSS,
				masterSSID, slaveBoxNames, slaveLSSs, slaveSSIDs, sessionID, deviceAddress);
	}

	@Override
	public int getCCWBufferTotalSize() {
		return pauseTerminateAXDCCCWs[0].getCCWBufferTotalSize();
	}

	
	/**
	 * The command buffer may either merely be a single CCW buffer or
	 * a collection of CCW commands as a single byte array.
	 * @return A CCW command associated with this CCW Buffer
	 */
	@Override
	public byte[] getCCWCommandBuffer() {
		// Always packs, even for a single CCW. The length is the first CCW's total size times the
		// count.
		int ccwTotalSize = pauseTerminateAXDCCCWs[0].getCCWBufferTotalSize();
		int numberCCWs = pauseTerminateAXDCCCWs.length;
		byte[] ccwBuffer = new byte[ccwTotalSize*numberCCWs];
		for (int i=0;i<numberCCWs;i++) {
			byte[] singleCCWBuffer = pauseTerminateAXDCCCWs[i].getCCWCommandBuffer();
			System.arraycopy(singleCCWBuffer,0, ccwBuffer, i * ccwTotalSize, ccwTotalSize);
		}
		return ccwBuffer;

	}
	

	/**
	 * 
	 * @return The number of CCW commands listed within this byte array.
	 */
	@Override
	public int getNumberCCWs() {
		return pauseTerminateAXDCCCWs.length;
	}
	
	/**
	 * Returns the actual number of bytes that have been written into
	 * the CCW command buffer.
	 * @return The size of the CCW buffer
	 */
	@Override
	public int getCCWBufferActualSize() {
		return pauseTerminateAXDCCCWs[0].getCCWBufferActualSize();
	}

	/**
	 * @return the lssNumber for this command.
	 */
	@Override
	public int getLSSNumber()  {
		return pauseTerminateAXDCCCWs[0].getLSSNumber();
	}
	
	/**
	 * Builds the result packet for this command.
	 * 
	 * @param returnCode the response code
	 * @param responseData the returned data
	 * @return The CCW Buffers CCWReturn packet
	 */
	@Override
	public CCWReturn buildResultData(int returnCode, byte[] responseData) {
		// Results are parsed as PPRCResult.
		return new PPRCResult(returnCode, responseData);
	}
	
	// pause and terminate may not be requested together
	private void checkOptions(int[] options) throws CommandCreationException {
		// Options 22 and 23 exclude each other; either one alone, or neither, passes.
		if (hasOption(22) && hasOption(23)) {
			throw new CommandCreationException("Cannot issue a pause and terminate to the session");
		}
	}
}
