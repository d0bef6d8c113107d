/*
 * Groups a list of per-volume CCWs into one command. Count, sizes and LSS number are read from the
 * list, and the command buffer is their concatenation. Subclasses using the options/volume
 * constructors must call setCCWBuffers before any getter, or the getters hit a null list.
 */
package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.tools.ByteArrayConverter;

public abstract class LSSCCWBuffer extends CCWBuffer {
	
	/**
	 * The list of ccws.
	 */
	private CCWBuffer[] myCCWS;

	public LSSCCWBuffer(int[] options, int[] sourceVolumeID, boolean throttle) throws CommandCreationException {
		super(1, (byte) 0, options, 
				ByteArrayConverter.buildByteArrayFromIntArray(sourceVolumeID));
		
		if(sourceVolumeID == null){
			throw new CommandCreationException("SourceVolumeID input is null");
		}
		
		// The throttle flag is passed straight to the base class; the two-argument constructor
		// uses false.
		super.setShouldThrottle(throttle);
	}
	
	public LSSCCWBuffer(int[] options, int[] sourceVolumeID) throws CommandCreationException {
		this(options, sourceVolumeID, false);
	}
	
	
	/**
	 * Builds the buffer from already created ccws.
	 * @param ccws
	 * @param options
	 * @param identifierBuffer
	 */
	public LSSCCWBuffer(CCWBuffer[] ccws, int[] options,
			byte[] identifierBuffer) {
		super(1, (byte) 0, options, identifierBuffer);
		setCCWBuffers(ccws);
	}


	@Override
	public int getCCWBufferTotalSize() {
		// Every CCW is taken to share element 0's total size, and an empty list throws
		// ArrayIndexOutOfBoundsException.
		return myCCWS[0].getCCWBufferTotalSize();
	}

	@Override
	public byte[] getCCWCommandBuffer() {
		int ccwTotalSize = myCCWS[0].getCCWBufferTotalSize();
		int numberCCWs = myCCWS.length;

		// create return buffer to store all ccws sequentally
		byte[] ccwBuffer = new byte[ccwTotalSize * numberCCWs];

		// copy the data
		for (int i = 0; i < numberCCWs; i++) {
			byte[] singleCCWBuffer = myCCWS[i].getCCWCommandBuffer();
			// CCW i goes at offset i * total size. For example, three CCWs of 52 bytes give a
			// 156-byte buffer with the third at offset 104.
			System.arraycopy(singleCCWBuffer, 0, ccwBuffer, i * ccwTotalSize, ccwTotalSize);
		}

		return ccwBuffer;
	}

	@Override
	public int getNumberCCWs() {
		return myCCWS.length;
	}

	@Override
	public int getCCWBufferActualSize() {
		return myCCWS[0].getCCWBufferActualSize();
	}

	@Override
	public int getLSSNumber() {
		return myCCWS[0].getLSSNumber();
	}
	
	protected void setCCWBuffers(CCWBuffer[] ccws) {
		this.myCCWS = ccws;
	}
	
	/**
	 * Gets the ccw buffers.
	 *
	 * @return the ccw buffers
	 */
	public CCWBuffer[] getCCWBuffers() {
		// The internal array itself is returned, so changes to it change this command.
		return myCCWS;
	}

}
