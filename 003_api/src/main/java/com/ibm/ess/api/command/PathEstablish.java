package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.PPRCEstablishOptions;
import com.ibm.ess.api.command.result.PathEstablishResult;
import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * Wraps exactly one PathEstablishCCW and passes size, buffer and LSS queries to it. The base
 * fields here carry suborder 0; the inner CCW carries the real DSO suborder and the payload.
 */
public class PathEstablish extends CCWBuffer implements PPRCEstablishOptions {
	
	private final PathEstablishCCW[] pathEstablishCCWs;
	
	public PathEstablish(int[] options, String sourceBoxName, int sourceLogicalSubsystem,
			int sourceSSID, String targetBoxName, int targetLogicalSubsystem,
			int targetSSID, int[] srcPorts,
			int[] tgtPorts, int deviceAddress) throws CommandCreationException {
		super(1, (byte) 0, options, ByteArrayConverter.buildByteArrayFromInteger(deviceAddress));
		if (sourceBoxName == null) {
			throw new CommandCreationException("SourceBoxName is null.");
		}
		
		if (targetBoxName == null) {
			throw new CommandCreationException("TargetBoxName is null.");
		}
		
		// Ports pair up by index, so source port i and target port i form path i. A length
		// mismatch is rejected before any CCW bytes are written, and a null array throws
		// NullPointerException here.
		if (srcPorts.length != tgtPorts.length) {
			throw new CommandCreationException("Number of source ports must match the number of target ports");
		}
		
		pathEstablishCCWs = new PathEstablishCCW[1];
		pathEstablishCCWs[0] = new PathEstablishCCW(options, sourceBoxName, sourceLogicalSubsystem,
				sourceSSID, targetBoxName, targetLogicalSubsystem, targetSSID, srcPorts,
				tgtPorts, deviceAddress);
	}

	public PathEstablish(int[] options, long sourceWWNN, int sourceLogicalSubsystem,
			int sourceSSID, long targetWWNN, int targetLogicalSubsystem,
			int targetSSID, int[] srcPorts,
			int[] tgtPorts, int deviceAddress) throws CommandCreationException {
		super(1, (byte) 0, options, ByteArrayConverter.buildByteArrayFromInteger(deviceAddress));
		// Negative WWNNs are rejected. Any other long is turned into bytes by ByteArrayConverter,
		// and the inner CCW writes those bytes at its WWNN offsets.
		if (sourceWWNN < 0) {
			throw new CommandCreationException("SourceWWNN is null.");
		}
		
		if (targetWWNN < 0) {
			throw new CommandCreationException("TargetWWNN is null.");
		}
		
		if (srcPorts.length != tgtPorts.length) {
			throw new CommandCreationException("Number of source ports must match the number of target ports");
		}
		
		pathEstablishCCWs = new PathEstablishCCW[1];
		pathEstablishCCWs[0] = new PathEstablishCCW(options, ByteArrayConverter.buildByteArrayFromLong(sourceWWNN), sourceLogicalSubsystem,
				sourceSSID, ByteArrayConverter.buildByteArrayFromLong(targetWWNN), targetLogicalSubsystem, targetSSID, srcPorts,
				tgtPorts, deviceAddress);
	}
	
	@Override
	public int getCCWBufferTotalSize() {
		return pathEstablishCCWs[0].getCCWBufferTotalSize();
	}

	
	/**
	 * The command buffer may either merely be a single CCW buffer or
	 * a collection of CCW commands as a single byte array.
	 * @return A CCW command associated with this CCW Buffer
	 */
	@Override
	public byte[] getCCWCommandBuffer() {
		// One CCW returns the inner buffer directly. Several are packed at i times the first CCW's
		// total size; for example, three 64-byte CCWs give 192 bytes, with the third starting at
		// 128.
		if(pathEstablishCCWs.length==1) {
			return pathEstablishCCWs[0].getCCWCommandBuffer();
		} else {
			int ccwTotalSize = pathEstablishCCWs[0].getCCWBufferTotalSize();
			int numberCCWs = pathEstablishCCWs.length;
			byte[] ccwBuffer = new byte[ccwTotalSize*numberCCWs];
			for (int i=0;i<numberCCWs;i++) {
				byte[] singleCCWBuffer = pathEstablishCCWs[i].getCCWCommandBuffer();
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
		return pathEstablishCCWs.length;
	}
	
	/**
	 * Returns the actual number of bytes that have been written into
	 * the CCW command buffer.
	 * @return The size of the CCW buffer
	 */
	@Override
	public int getCCWBufferActualSize() {
		return pathEstablishCCWs[0].getCCWBufferActualSize();
	}

	/**
	 * @return the lssNumber for this command.
	 */
	@Override
	public int getLSSNumber()  {
		return pathEstablishCCWs[0].getLSSNumber();
	}
	
	/**
	 * Builds the result packet for this command.
	 * 
	 * @param returnCode
	 * @param responseData
	 * @return The CCW Buffers CCWReturn packet
	 */
	@Override
	public CCWReturn buildResultData(int returnCode, byte[] responseData) {
		// Callers of this wrapper get a PathEstablishResult, while the inner CCW on its own builds
		// a FlashCopyResult.
		return new PathEstablishResult(returnCode, responseData);
	} 
	
}
