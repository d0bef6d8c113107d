/*
 * Wraps a single diagnostic control CCW built for the given LSS, with the CCA's bytes as the
 * identifier buffer. Result building, LSS number and buffer sizes are all passed through to that
 * inner CCW, so the values given to this object's own super constructor are not what callers get
 * back.
 */
package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.tools.ByteArrayConverter;

public class DiagnosticControl extends CCWBuffer {
	
	private final DiagnosticControlCCW diagControlCCW;
	
	public DiagnosticControl( int lss, int cca ) {
		
		super(1, (byte) 0, new int[]{}, ByteArrayConverter
				.buildByteArrayFromInteger(cca));
		
		diagControlCCW = new DiagnosticControlCCW(lss,ByteArrayConverter
			.buildByteArrayFromInteger(cca));
		
			
	}

	@Override
	public CCWReturn buildResultData(int returnCode, byte[] responseData) {
	
		return diagControlCCW.buildResultData(returnCode, responseData);
	}

	@Override
	public int getLSSNumber() {
		return diagControlCCW.getLSSNumber();
	}
	
	@Override
	public byte[] getCCWCommandBuffer() {
		// The loop runs exactly once and copies the inner CCW's buffer into a new array of its
		// total size, the same layout the multi-CCW wrappers produce for a count of one.
		int ccwTotalSize = diagControlCCW.getCCWBufferTotalSize();

		// create return buffer to store all ccws sequentally
		byte[] ccwBuffer = new byte[ccwTotalSize * 1];

		// copy the data
		for (int i = 0; i < 1; i++) {
			byte[] singleCCWBuffer = diagControlCCW.getCCWCommandBuffer();
			System.arraycopy(singleCCWBuffer, 0, ccwBuffer, i * ccwTotalSize, ccwTotalSize);
		}

		return ccwBuffer;
	}
	
	@Override
	public int getCCWBufferActualSize() {
		return diagControlCCW.getCCWBufferActualSize();
	}

	@Override
	public int getCCWBufferTotalSize() {
		return diagControlCCW.getCCWBufferTotalSize();
	}
}
