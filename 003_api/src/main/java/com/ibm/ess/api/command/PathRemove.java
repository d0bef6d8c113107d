package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.PPRCEstablishOptions;
import com.ibm.ess.api.command.result.PathRemoveResult;
import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * 
 * <p> Path Remove Command Buffer </p>
 *
 */
public class PathRemove extends CCWBuffer implements PPRCEstablishOptions {
	
	/**
	 * Always holds a single PathRemoveCCW; every query goes to element 0.
	 */
	private final PathRemoveCCW[] pathRemoveCCWs;
	
	/**
	 * Constructor is intended to be used to remove a path between two arrays.
	 * It requires the WWNN for both the primary and secondary array.
	 * 
	 * @param options the type of paths to remove
	 * @param sourceWWNN the world wide node number of the primary array
	 * @param sourceLogicalSubsystem the logical subsystem on the primary array
	 * @param sourceSSID the storage subsystem on the primary array
	 * @param targetWWNN the world wide node number for the secondary array
	 * @param targetLogicalSubsystem the logical subsystem on the secondary array
	 * @param targetSSID the storage subsystem on the secondary array
	 * @param deviceAddress the device address for a single device
	 * @throws CommandCreationException If a WWNN is negative
	 */
	public PathRemove(int[] options, long sourceWWNN, int sourceLogicalSubsystem,
			int sourceSSID, long targetWWNN, int targetLogicalSubsystem, int targetSSID, 
			int deviceAddress) throws CommandCreationException {
		// Suborder 0 here; PathRemoveCCW sets the DSO suborder in its own buffer.
		super(1, (byte) 0, options, ByteArrayConverter.buildByteArrayFromInteger(deviceAddress));
		// Negative WWNNs are rejected before ByteArrayConverter turns them into bytes.
		if (sourceWWNN < 0) {
			throw new CommandCreationException("SourceWWNN is null.");
		}
		
		if (targetWWNN < 0) {
			throw new CommandCreationException("TargetWWNN is null.");
		}
		
		// A path remove carries no port list, only the WWNN, LSS and SSID of each side.
		pathRemoveCCWs = new PathRemoveCCW[1];
		pathRemoveCCWs[0] = new PathRemoveCCW(options, ByteArrayConverter.buildByteArrayFromLong(sourceWWNN), sourceLogicalSubsystem,
				sourceSSID, ByteArrayConverter.buildByteArrayFromLong(targetWWNN), targetLogicalSubsystem, targetSSID, 
				deviceAddress);
	}

	@Override
	public int getCCWBufferTotalSize() {
		return pathRemoveCCWs[0].getCCWBufferTotalSize();
	}

	
	/**
	 * The command buffer may either merely be a single CCW buffer or
	 * a collection of CCW commands as a single byte array.
	 * @return the Path Remove command buffer
	 */
	@Override
	public byte[] getCCWCommandBuffer() {
		// Several CCWs would be packed at i times the first CCW's total size; for example, two
		// 32-byte CCWs give 64 bytes.
		if(pathRemoveCCWs.length==1) {
			return pathRemoveCCWs[0].getCCWCommandBuffer();
		} else {
			int ccwTotalSize = pathRemoveCCWs[0].getCCWBufferTotalSize();
			int numberCCWs = pathRemoveCCWs.length;
			byte[] ccwBuffer = new byte[ccwTotalSize*numberCCWs];
			for (int i=0;i<numberCCWs;i++) {
				byte[] singleCCWBuffer = pathRemoveCCWs[i].getCCWCommandBuffer();
				System.arraycopy(singleCCWBuffer,0, ccwBuffer, i * ccwTotalSize, ccwTotalSize);
			}
			return ccwBuffer;
		}
	}
	

	/**
	 * 
	 * @return The number of CCW commands listed within this byte array.
	 */
	@Override
	public int getNumberCCWs() {
		return pathRemoveCCWs.length;
	}
	
	/**
	 * Returns the actual number of bytes that have been written into
	 * the CCW command buffer.
	 * @return The size of the CCW buffer
	 */
	@Override
	public int getCCWBufferActualSize() {
		return pathRemoveCCWs[0].getCCWBufferActualSize();
	}

	/**
	 * @return the lssNumber for this command.
	 */
	@Override
	public int getLSSNumber()  {
		return pathRemoveCCWs[0].getLSSNumber();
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
		// Callers of this wrapper get a PathRemoveResult, not the inner FlashCopyResult.
		return new PathRemoveResult(returnCode, responseData);
	} 
	
}
