package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.FlashCopyEstablishOptions;
import com.ibm.ess.api.command.result.FlashCopyResult;
import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * One flash copy establish ccw for a single source/target pair, trimmed to 26 or 52 bytes.
 */
final class FlashCopyEstablishCCW extends CCWBuffer implements FlashCopyEstablishOptions {
	
	private static final byte DSO_SUBORDER = (byte) 0x48;
	
	private static final int FC_FLAGS_BYTE_INDEX_0 = 1;
	private static final int FC_FLAGS_BYTE_INDEX_1 = 2;
	private static final int FC_FLAGS_BYTE_INDEX_2 = 3;
	private static final int FC_FLAGS_EXTENDED_BYTE_INDEX_1 = 24;
	private static final int FC_FLAGS_EXTENDED_BYTE_INDEX_2 = 25;
	
	/**
	 * 0x1a is 26 bytes and 0x34 is 52 bytes.
	 */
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
	public FlashCopyEstablishCCW(int[] options, int sourceLogicalSubsystem,
			int sourceVolumeID, int targetLogicalSubsystem, int targetVolumeID,
			int sourceLssDeviceType) {
		// The public constructor always trims the buffer.
		this(true, options, sourceLogicalSubsystem, sourceVolumeID,
				targetLogicalSubsystem, targetVolumeID, sourceLssDeviceType);
	}

	/**
	 * public constructor
	 * 
	 * @param options the options
	 * @param ccwBuffer the ccw buffer
	 * @param ccwBufferActualSize the actual ccw buffer size
	 * @param sourceLogicalSubsystem the source lss number
	 * @param sourceVolumeID the source volume id
	 * @param targetLogicalSubsystem the target lss number
	 * @param targetVolumeID the target volume id
	 */
	public FlashCopyEstablishCCW(int[] options, byte[] ccwBuffer,
			int ccwBufferActualSize, int sourceLogicalSubsystem,
			int sourceVolumeID, int targetLogicalSubsystem, int targetVolumeID) {

		// use the supers ccw buffer trimming methods to create a correctly
		// formatted buffer
		super(1, ccwBuffer, ccwBufferActualSize, options, 
				ByteArrayConverter.buildByteArrayFromIntArray(new int[]{sourceVolumeID}));

		// Only the volume bytes change per pair; every flag bit comes from the template buffer.
		setByteValue(4, (byte) sourceLogicalSubsystem);
		setByteValue(5, (byte) sourceVolumeID);
		setByteValue(6, (byte) targetLogicalSubsystem);
		setByteValue(7, (byte) targetVolumeID);
		
		this.lssNumber = sourceLogicalSubsystem;
	}

	/**
	 * Instantiates a new flash copy establish CCW.
	 *
	 * @param doTrim if true the ccw buffer is trimmed to its final size
	 * @param options the options
	 * @param sourceLogicalSubsystem the source lss value
	 * @param sourceVolumeID the source volume id
	 * @param targetLogicalSubsystem the target lss value
	 * @param targetVolumeID the target volume id
	 * @param sourceLssDeviceType the source lss device type
	 */
	private FlashCopyEstablishCCW(boolean doTrim, int[] options,
			int sourceLogicalSubsystem, int sourceVolumeID,
			int targetLogicalSubsystem, int targetVolumeID, int sourceLssDeviceType) {
		
		super(1, DSO_SUBORDER, options, 
				ByteArrayConverter.buildByteArrayFromIntArray(new int[]{sourceVolumeID}));
		
		// The unconditional block further down sets TRIM_EXTENDED, so this constructor always
		// trims to 52 bytes.
		int TRIM_BUFFER = TRIM_NORMAL;
		//-----------------------------------
		// set the options requested by the caller
		//-----------------------------------
		if (hasOption(10)) {
			setBitValue(10, true);
		}
		
		if (hasOption(11)) {
			setBitValue(11, true);
		}
		
		if (hasOption(17)) {
			setBitValue(17, true);
		}
		
		// only valid when option 11 is not requested
		if (hasOption(20) 
				&& 	!hasOption(11)) {
			setBitValue(20, true);
		}
		
		if (hasOption(21)) {
			setBitValue(21, true);
		}
		
		if (hasOption(23)) {
			setBitValue(23, true);
		}
		
		if (hasOption(24)) {
			setBitValue(24, true);
		}
		
		if (hasOption(25)) {
			setBitValue(25, true);
		}
		
		if (hasOption(26)) {
			setBitValue(26, true);
		}
		
		if (hasOption(28)) {
			setBitValue(28, true);
		}
				
		//-----------------------------------
		// set required options
		//-----------------------------------
		setBitValue(31, true);
		// These bits are set whatever options the caller passed.
		setBitValue(18, true);
		setBitValue(22, true);
		
		if (sourceLssDeviceType == 2) {
			setBitValue(19, true);
		}
		
		// the following options need the extended buffer size
		if (hasOption(194)) {
			TRIM_BUFFER = TRIM_EXTENDED;
			setBitValue(27, true);
			setBitValue(194, true);
		}
		
		if (hasOption(195)) {
			TRIM_BUFFER = TRIM_EXTENDED;
			setBitValue(27, true);
			setBitValue(195, true);
		}
		
		if (hasOption(197)) {
			TRIM_BUFFER = TRIM_EXTENDED;
			setBitValue(27, true);
			setBitValue(28, true);
			setBitValue(197, true);
		}
		
		if (hasOption(208)) {
			TRIM_BUFFER = TRIM_EXTENDED;
			setBitValue(27, true);
			setBitValue(26, true);
			// Options 208, 209 and 210 all write byte 26, which lies past the 26-byte normal size;
			// if several are given, 210 is checked last and its value 2 wins.
			setByteValue(26, (byte) 0);
		}
		
		if (hasOption(209)) {
			TRIM_BUFFER = TRIM_EXTENDED;
			setBitValue(27, true);
			setBitValue(26, true);
			setByteValue(26, (byte) 1);
		}
		
		if (hasOption(210)) {
			TRIM_BUFFER = TRIM_EXTENDED;
			setBitValue(27, true);
			setBitValue(26, true);
			setByteValue(26, (byte) 2);
		}
		
		if (hasOption(198)) {
			TRIM_BUFFER = TRIM_EXTENDED;
			// Bit 18 is set again here although it was already set above.
			setBitValue(18, true);
			setBitValue(27, true);
			setBitValue(198, true);
		}
		
		// always set
		TRIM_BUFFER = TRIM_EXTENDED;
		setBitValue(18, true);
		setBitValue(27, true);
		setBitValue(199, true);
		
		if (hasOption(202)) {
			TRIM_BUFFER = TRIM_EXTENDED;
			setBitValue(27, true);
			setBitValue(202, true);
		}
		
		if (hasOption(203)) {
			TRIM_BUFFER = TRIM_EXTENDED;
			setBitValue(27, true);
			setBitValue(203, true);
		}
		
		// source lss, source volume, target lss, target volume
		setByteValue(4, (byte) sourceLogicalSubsystem);
		// Each value is cast to byte, so only the low 8 bits are kept; 0x1A3 is written as 0xA3.
		setByteValue(5, (byte) sourceVolumeID);
		setByteValue(6, (byte) targetLogicalSubsystem);
		setByteValue(7, (byte) targetVolumeID);
		
		// The source LSS is the one that LSSCCWBuffer reports for the whole command.
		this.lssNumber = sourceLogicalSubsystem;
		
		if (doTrim) {
			// Trimming comes last so that every flag and volume byte is already in place.
			trimCCWBuffer(TRIM_BUFFER);
		}
	}

	@Override
	public int getLSSNumber() {
		return lssNumber;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.ess.api.client.CCWBuffer#buildResultData(int, byte[])
	 */
	@Override
	public CCWReturn buildResultData(int returnCode, byte[] responseData) {
		return new FlashCopyResult(returnCode, responseData);
	}
}
