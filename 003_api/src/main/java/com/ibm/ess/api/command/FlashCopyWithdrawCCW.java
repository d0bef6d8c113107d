package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.FlashCopyWithdrawOptions;
import com.ibm.ess.api.command.result.FlashCopyResult;
import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * One flash copy withdraw ccw for a single source/target pair.
 */
final class FlashCopyWithdrawCCW extends CCWBuffer implements FlashCopyWithdrawOptions {

	private static final byte DSO_SUBORDER = (byte) 0x49;

	private static final int FC_FLAGS_BYTE_INDEX_0 = 1;
    private static final int FC_FLAGS_BYTE_INDEX_1 = 2;
    private static final int FC_FLAGS_BYTE_INDEX_2 = 3;
    private static final int FC_FLAGS_EXTENDED_BYTE_INDEX_1 = 24;

    private static final int TRIM_NORMAL = 0x1a;
    private static final int TRIM_EXTENDED = 0x34;
	
	private final int lssNumber;

	/**
	 * Constructor that builds a fully instantiated and trimmed ccw.
	 * 
	 * @param options
	 * @param sourceLogicalSubsystem
	 * @param sourceVolumeID
	 * @param targetLogicalSubsystem
	 * @param targetVolumeID
	 * @param sourceLssDeviceType
	 */
	public FlashCopyWithdrawCCW(int[] options, int sourceLogicalSubsystem, int sourceVolumeID,
			int targetLogicalSubsystem, int targetVolumeID, int sourceLssDeviceType) {
		this(true, options, sourceLogicalSubsystem, sourceVolumeID,
				targetLogicalSubsystem, targetVolumeID, sourceLssDeviceType);
	}
	
	/**
	 * Constructor. Builds the flash copy withdraw ccw from an already
	 * prepared ccw buffer and sets the volume bytes.
	 * 
	 * @param options
	 * @param ccwBuffer
	 * @param ccwBufferActualSize
	 * @param sourceLogicalSubsystem
	 * @param sourceVolumeID
	 * @param targetLogicalSubsystem
	 * @param targetVolumeID
	 */
	public FlashCopyWithdrawCCW(int[] options, byte[] ccwBuffer, int ccwBufferActualSize,
			int sourceLogicalSubsystem, int sourceVolumeID, 
			int targetLogicalSubsystem, int targetVolumeID) {

		// use the supers ccw buffer trimming methods to create a correctly formatted buffer 
		super(1, ccwBuffer, ccwBufferActualSize, options, 
				ByteArrayConverter.buildByteArrayFromIntArray(new int[]{sourceVolumeID}));
		
		// Flags come from the template buffer; only bytes 4 to 7 are set per pair.
		setByteValue(4, (byte) sourceLogicalSubsystem);
		setByteValue(5, (byte) sourceVolumeID);
		setByteValue(6, (byte) targetLogicalSubsystem);
		setByteValue(7, (byte) targetVolumeID);
		
		this.lssNumber = sourceLogicalSubsystem;
	}
	
	private FlashCopyWithdrawCCW(
			boolean doTrim, int[] options, int sourceLogicalSubsystem,
			int sourceVolumeID, int targetLogicalSubsystem, int targetVolumeID,
			int sourceLssDeviceType) {
		
		super(1, DSO_SUBORDER, options, 
				ByteArrayConverter.buildByteArrayFromIntArray(new int[]{sourceVolumeID}));
		// Only options 26 and 27 switch to the 52-byte size; otherwise the buffer is trimmed to 26
		// bytes.
		int TRIM_BUFFER = TRIM_NORMAL;
		
		//--- bits that are always set -----
		setBitValue( FC_FLAGS_EXTENDED_BYTE_INDEX_1, 5, true );
		// These three bits are set for every withdraw, whatever the options.
		setBitValue( FC_FLAGS_BYTE_INDEX_0, 2, true );
		setBitValue( FC_FLAGS_BYTE_INDEX_2, 3, true );
		//-----------------------------------
		
		//-----------------------------------
		// set the options requested by the caller
		//-----------------------------------
		if( hasOption(2) ) {
			setBitValue(FC_FLAGS_BYTE_INDEX_1, 2, true);
		}
		
		if( hasOption(4) ) {
			setBitValue(FC_FLAGS_BYTE_INDEX_1, 4, true);
		}
		
		if( hasOption(7) ) {
			setBitValue(FC_FLAGS_BYTE_INDEX_1, 7, true);
		}
		
		// Exactly one of bit 5 and bit 1 in byte 2 is set; bit 2 of byte 1 is already set above.
		if( hasOption(5) ) {
			setBitValue(FC_FLAGS_BYTE_INDEX_1, 5, true);
			setBitValue(FC_FLAGS_BYTE_INDEX_0, 2, true);
		} else {
			setBitValue(FC_FLAGS_BYTE_INDEX_1, 1, true);
		}
		
        if (sourceLssDeviceType == 2) 
        {
            setBitValue(FC_FLAGS_BYTE_INDEX_1, 3, true);
        }
        
        // these options need the extended buffer size
        if( hasOption(26) ) {
			// Option 26 takes precedence, so when both are given bit 3 of byte 24 stays clear.
			TRIM_BUFFER = TRIM_EXTENDED;
			setBitValue(FC_FLAGS_BYTE_INDEX_0, 2, true);
			setBitValue(FC_FLAGS_BYTE_INDEX_2, 3, true);
			setBitValue(FC_FLAGS_EXTENDED_BYTE_INDEX_1, 2, true);
		} else if( hasOption(27) ) {
			TRIM_BUFFER = TRIM_EXTENDED;
			setBitValue(FC_FLAGS_BYTE_INDEX_0, 2, true);
			setBitValue(FC_FLAGS_BYTE_INDEX_2, 3, true);
			setBitValue(FC_FLAGS_EXTENDED_BYTE_INDEX_1, 3, true);
		}
		
		// SRC LSS
		// SRC Vol
		// tct LSS
		// TGT Vol
		setByteValue(4, (byte) sourceLogicalSubsystem);
		// The casts keep only the low 8 bits of each LSS and volume id.
		setByteValue(5, (byte) sourceVolumeID);
		setByteValue(6, (byte) targetLogicalSubsystem);
		setByteValue(7, (byte) targetVolumeID);
		
		this.lssNumber = sourceLogicalSubsystem;
		
		if (doTrim) {
			// The buffer is trimmed to 26 or 52 bytes after all bytes are written.
			trimCCWBuffer(TRIM_BUFFER);
		}
	}

	@Override
	public int getLSSNumber() {
		return lssNumber;
	}
	
	@Override
	public CCWReturn buildResultData(int returnCode, byte[] responseData) {
		return new FlashCopyResult(returnCode, responseData);
	}
	
}
