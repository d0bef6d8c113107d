package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.PathQueryOptions;
import com.ibm.ess.api.query.result.PathQueryResult;

/**
 * Target Fibre Port Description Query CCW
 */
public class FibrePortQueryCCW extends ReadSubSystemDataCCW implements PathQueryOptions {

	private static final byte DSO_SUBORDER = 0x18;
	private static final byte DSO_SUBORDER_FIBRE_PORT_QUERY = 0x49;
		
	private static final int CKD_VS_FB_BYTE_INDEX_1 = 0x2;
	private static final byte CKD_BYTE = 0x0;
	private static final byte FB_BYTE = 0x1;

	private static final byte TGT_WWNN_LOCATION = 0x8;

	private static final int PORT_QUERY_TRIM = 0x11;
	private final int lssNumber; 

	/**
	 * Constructs a Fibre Port Query CCW with the default trim of PORT_QUERY_TRIM
	 * 
	 * @param options
	 * @param sourceLogicalSubSystem
	 * @param targetWWNN
	 * @param sourceVolumeID
	 */
	public FibrePortQueryCCW(int[] options, int sourceLogicalSubSystem, byte[] targetWWNN,
			int sourceVolumeID) 
	{
		// Delegates with PORT_QUERY_TRIM (0x11 = 17), which the private constructor applies only
		// after all bytes are written.
		this(PORT_QUERY_TRIM, options, sourceLogicalSubSystem, targetWWNN, sourceVolumeID);
	}

	/**
	 * Constructs a Fibre Port Query CCW with the given CCW Buffer
	 * 
	 * @param options
	 * @param sourceLogicalSubSystem
	 * @param ccwBuffer
	 * @param ccwBufferActualSize
	 * @param targetWWNN
	 * @param sourceVolumeID
	 */
	public FibrePortQueryCCW(int[] options, int sourceLogicalSubSystem,
			byte[] ccwBuffer, int ccwBufferActualSize, byte[] targetWWNN,
			int sourceVolumeID) {
		// Uses the caller's buffer and actual size instead of trimming. Device type is 0.
		super(options, ccwBuffer, ccwBufferActualSize,
				0,
				sourceLogicalSubSystem, sourceVolumeID);
		this.setByteValue(0x6, DSO_SUBORDER_FIBRE_PORT_QUERY);
		
		int byteIndex = TGT_WWNN_LOCATION;
		// The array length decides how many bytes are written. An 8-byte WWNN fills bytes 8
		// through 15.
		for(int i = 0; i < targetWWNN.length; i++, byteIndex++)
		{
			this.setByteValue(byteIndex, targetWWNN[i]);
		}
		
		// Stored locally so getLSSNumber returns the source subsystem exactly as passed in.
		this.lssNumber = sourceLogicalSubSystem;
	}
	
	private FibrePortQueryCCW(int trimCCWBuffer, int[] options, int sourceLogicalSubSystem,
			byte[] targetWWNN, int sourceVolumeID) {
		super(trimCCWBuffer, options,
				0, sourceLogicalSubSystem, sourceVolumeID);
		this.setByteValue(0x6, DSO_SUBORDER_FIBRE_PORT_QUERY);
		
		int byteIndex = TGT_WWNN_LOCATION;
		for(int i = 0; i < targetWWNN.length; i++, byteIndex++)
		{
			this.setByteValue(byteIndex, targetWWNN[i]);
		}
		
		this.lssNumber = sourceLogicalSubSystem;
		
		// A trim of 0 leaves the buffer at the size the parent built.
		if (trimCCWBuffer != 0) {
			// Trimming runs last, after byte 6 and the WWNN are in place.
			this.trimCCWBuffer(trimCCWBuffer);
		}
	}	

	/* (non-Javadoc)
	 * @see com.ibm.ess.api.client.CCWBuffer#getLSSNumber()
	 */
	public int getLSSNumber() 
	{
		return this.lssNumber;
	}

	/* (non-Javadoc)
	 * @see com.ibm.ess.api.client.CCWBuffer#buildResultData(int, byte[])
	 */
	public CCWReturn buildResultData(int returnCode, byte[] responseData) 
	{
		return new PathQueryResult(returnCode, responseData);
	}

}
