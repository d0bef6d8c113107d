package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.result.DiagnosticControlCCWResult;

public class DiagnosticControlCCW extends CCWBuffer {
	/** The byte-wide index which specifies which suboperation to execute */
	private static final byte DSO_SUBORDER = (byte) 0x14;

	/** The index in the ccw command buffer in which to put the extra bytes length */
	private static final int PARAMETER_BYTES_INDEX = 3;

	private static final byte EXTRA_BYTES_LENGTH = 16;
	
	private static final int TRIM_SIZE = 20;
	
	final int lss;
	
	/**
	 * Constructor. Builds the diagnostic control dso command for the given lss.
	 * 
	 */
	public DiagnosticControlCCW( int lss, byte[] ccwIdentifierBuffer ) {
		// Builds a single diagnostic control ccw; byte 3 gets the parameter length 16, and the
		// buffer is then trimmed to 20 bytes.
		super(1, DSO_SUBORDER, new int[] {}, ccwIdentifierBuffer);
		setByteValue(PARAMETER_BYTES_INDEX, EXTRA_BYTES_LENGTH);
		trimCCWBuffer(TRIM_SIZE);
		// The lss is kept only for getLSSNumber; nothing shown writes it into the buffer.
		this.lss = lss;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ess.api.client.CCWBuffer#buildResultData(int, byte[])
	 */
	@Override
	public CCWReturn buildResultData(int returnCode, byte[] responseData) {
		return new DiagnosticControlCCWResult( returnCode, responseData );
	}

	@Override
	public int getLSSNumber() {
		return lss;
	}
	
}
