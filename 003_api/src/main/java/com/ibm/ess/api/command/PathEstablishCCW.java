/*
 * Builds the single CCW buffer, with DSO suborder 0x60, that PathEstablish wraps to establish
 * paths between a source and a target LSS. Each public constructor forwards to a private one with
 * trimming switched on. That constructor first sets flag bits in byte 1 from the options, then
 * writes the two endpoint identifiers (either 10-byte box names or WWNNs), then the LSS, SSID and
 * port fields through setBytes. Last, it records the source LSS and trims the buffer to 64 bytes.
 */
package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.PathEstablishOptions;
import com.ibm.ess.api.command.result.FlashCopyResult;
import com.ibm.ess.api.tools.ByteArrayConverter;

import java.io.UnsupportedEncodingException;

/**
 * 
 * <p> Path Establish CCW Buffer </p>
 */
final class PathEstablishCCW extends CCWBuffer implements PathEstablishOptions {
	
	/** DSO suborder for the path establish */
	private static final byte DSO_SUBORDER = (byte) 0x60; 
	/**
	 * Option 1 sets this bit in byte 1, the same flag byte that also holds the link-type and
	 * force-remove bits.
	 */
	private static final int PPRC_CG_BYTE = 1;
	private static final int PPRC_CG_BIT = 1;
	private static final int PPRC_FLAGS_BYTE_32 = 32;
	private static final int PPRC_FLAGS_BYTE_33 = 33;
	/**
	 * Stays -1 only until a constructor finishes; each constructor assigns the source LSS before
	 * returning.
	 */
	private int lssNumber = -1;

	
	/**
	 * Source fields sit in bytes 2 to 15, and each target field is the same field shifted by 14
	 * bytes: LSS 2 and 16, box name 4 to 13 and 18 to 27, WWNN 6 to 13 and 20 to 27, SSID 14 to 15
	 * and 28 to 29. Box name and WWNN overlap, so only one of them is written per constructor.
	 */
	public static final int SRC_LSS_LOCATION = 2;
	
	public static final int SRC_SSID_LOCATION = 14;
	
	public static final int SRC_BOXNAME_LOCATION = 4;
	public static final int SRC_WWNN_LOCATION = 6;
	
	public static final int TGT_LSS_LOCATION = SRC_LSS_LOCATION + 14;
				
	public static final int TGT_SSID_LOCATION = SRC_SSID_LOCATION + 14;
	public static final int TGT_BOXNAME_LOCATION = SRC_BOXNAME_LOCATION + 14;
	public static final int TGT_WWNN_LOCATION = SRC_WWNN_LOCATION + 14;
	
	public static final int BOX_NAME_SIZE = 10;
	
	public static final int SSID_SIZE = 2;
	public static final int WWNN_SIZE = 8;
	
	/**
	 * Each path takes 4 bytes, source port then target port, so path i starts at 32 + 4i; with the
	 * maximum of 8 paths the last target port ends at byte 63.
	 */
	public static final int SRC_PORT_START_LOCATION = 32;
	public static final int TGT_PORT_START_LOCATION = 34;
	public static final int BYTES_TIL_NEXT_PORT = 4;
	public static final int NUM_PATHS_LOCATION = 31;
	
	public static final int ESCON_VS_FIBRE_BYTE = 1;
	public static final int ESCON_VS_FIBRE_BIT = 7;
	
	public static final int ESCON_FORCE_REMOVE_BYTE = 1;
	
	public static final int ESCON_FORCE_REMOVE_BIT = 2;
	
	
	public PathEstablishCCW(int[] options, String sourceBoxName, int sourceLogicalSubsystem,
			int sourceSSID, String targetBoxName, int targetLogicalSubsystem, int targetSSID, int[] srcPorts, 
			int[] tgtPorts, int deviceAddress) throws CommandCreationException {
		// Passing true makes the buffer be trimmed to 64 bytes once all fields are written.
		this(true, options, sourceBoxName, sourceLogicalSubsystem,
				 sourceSSID,  targetBoxName, targetLogicalSubsystem,
				targetSSID,  srcPorts, 
				tgtPorts,  deviceAddress) ;	
	}
	
	public PathEstablishCCW(int[] options, byte[] sourceWWNN, int sourceLogicalSubsystem,
			int sourceSSID, byte[] targetWWNN, int targetLogicalSubsystem, int targetSSID, int[] srcPorts,
			int[] tgtPorts, int deviceAddress) throws CommandCreationException {
		this(true, options, sourceWWNN, sourceLogicalSubsystem, sourceSSID, targetWWNN, targetLogicalSubsystem,
				 targetSSID, srcPorts, tgtPorts, deviceAddress) ;	
	}
	
	
	private PathEstablishCCW(boolean trimCCWBuffer, int[] options, String sourceBoxName, int sourceLogicalSubsystem,
			int sourceSSID, String targetBoxName, int targetLogicalSubsystem, int targetSSID, int[] srcPorts,
			int[] tgtPorts, int deviceAddress) throws CommandCreationException {
		super(1, DSO_SUBORDER, options, ByteArrayConverter.buildByteArrayFromInteger(deviceAddress));
		
		if (hasOption(1)) {
			setBitValue(PPRC_CG_BYTE, PPRC_CG_BIT, true);  
		} 

		// In the box-name form this bit is set when option 2 is absent, while the WWNN form sets
		// it when option 3 is present, so the same option array can give different byte 1 values
		// in the two forms.
		if (!hasOption(2)) {
			setBitValue(ESCON_VS_FIBRE_BYTE, ESCON_VS_FIBRE_BIT, true);
		}
		
		// Set in every box-name build; the WWNN constructor never sets this bit.
		setBitValue(ESCON_FORCE_REMOVE_BYTE, ESCON_FORCE_REMOVE_BIT, true);
		
		try {
			setBoxNameBytes(sourceBoxName, BOX_NAME_SIZE, SRC_BOXNAME_LOCATION); //Always a fixed size of 10 boxname
			setBoxNameBytes(targetBoxName, BOX_NAME_SIZE, TGT_BOXNAME_LOCATION); //Always a fixed size of 10 boxname
		}catch (UnsupportedEncodingException uee) {
			// The encoding failure is rethrown as CommandCreationException so callers handle a
			// single checked exception type.
			throw new CommandCreationException ("Could not encode boxname to ebcdic");
		}
		
		setBytes(sourceLogicalSubsystem, 
				 sourceSSID, 
				 targetLogicalSubsystem, 
				 targetSSID, 
				 srcPorts, 
				 tgtPorts);
		
		// Recorded after all fields are written; getLSSNumber returns it and PathEstablish
		// forwards that value.
		lssNumber = sourceLogicalSubsystem;
        
        if(trimCCWBuffer) {
            // 64 covers the highest byte this command can write, the eighth target port at bytes
            // 62 and 63.
            trimCCWBuffer(64);
        }
	}
	
	
	private PathEstablishCCW(boolean trimCCWBuffer, int[] options, byte[] sourceWWNN, int sourceLogicalSubsystem,
			int sourceSSID, byte[] targetWWNN, int targetLogicalSubsystem, int targetSSID, int[] srcPorts,
			int[] tgtPorts, int deviceAddress) throws CommandCreationException {
		super(1, DSO_SUBORDER, options, ByteArrayConverter.buildByteArrayFromInteger(deviceAddress));
		
		if (hasOption(1)) {
			setBitValue(PPRC_CG_BYTE, PPRC_CG_BIT, true);  
		} 

		if (hasOption(3)) {
			setBitValue(ESCON_VS_FIBRE_BYTE, ESCON_VS_FIBRE_BIT, true);
		}
		
		// The WWNN arrays are written at offsets 6 and 20 with no length check here; PathEstablish
		// builds them from a long.
		setMultipleBytes(sourceWWNN, SRC_WWNN_LOCATION);
		setMultipleBytes(targetWWNN, TGT_WWNN_LOCATION);
		
		setBytes(sourceLogicalSubsystem, 
				 sourceSSID, 
				 targetLogicalSubsystem, 
				 targetSSID, 
				 srcPorts, 
				 tgtPorts);
		
		lssNumber = sourceLogicalSubsystem;
        
        if(trimCCWBuffer) {
            trimCCWBuffer(64);
        }
	}
	
	/**
	 * @return The source LSS number of this command
	 */
	@Override
	public int getLSSNumber() {
		return this.lssNumber;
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
		// Results are built as FlashCopyResult at this level, while the PathEstablish wrapper
		// builds PathEstablishResult.
		return new FlashCopyResult(returnCode, responseData);
	}
	
	private void setBytes(int sourceLogicalSubsystem, int sourceSSID, int targetLogicalSubsystem, 
			int targetSSID, int[] srcPorts, int[] tgtPorts) throws CommandCreationException {
		// The cast keeps only the low 8 bits, so an LSS of 0x1A5 is written as 0xA5.
		setByteValue(SRC_LSS_LOCATION, (byte) sourceLogicalSubsystem);
		setByteValue(TGT_LSS_LOCATION, (byte) targetLogicalSubsystem);
		 
		setSSIDBytes(sourceSSID, SRC_SSID_LOCATION);
		setSSIDBytes(targetSSID, TGT_SSID_LOCATION);
			
		setSourceTargetPorts(srcPorts, tgtPorts);
	}
	
	/**
	 * The bytes are set in the following manner:
	 * 31: number of paths
	 * 
	 * [loop, n starting at 32]
	 * n, n+1: source port
	 * n+2, n+3: target port
	 * [n += 4]
	 * 
	 * At most 8 paths are allowed.
	 * 
	 * @param srcPorts
	 * @param tgtPorts
	 * @throws CommandCreationException 
	 */
	@SuppressWarnings("PMD")
	public void setSourceTargetPorts(int[] srcPorts, int[] tgtPorts) throws CommandCreationException {
		int numPorts = srcPorts.length;
		
		// The count is cast to a byte here, and a count above 8 makes the check just below throw,
		// so construction fails.
		setByteValue(NUM_PATHS_LOCATION, (byte) numPorts);
		int srcPortLoc = SRC_PORT_START_LOCATION;
		int tgtPortLoc = TGT_PORT_START_LOCATION;
		int maxPaths=8;
		if (numPorts > maxPaths) {
			throw new CommandCreationException("Cannot have more than 8 paths per lss pairing."); 
		}
		
		byte[] srcPort;
		byte[] tgtPort;
		
		// tgtPorts must hold at least srcPorts.length entries or indexing fails; for 2 paths the
		// ports land at bytes 32-33 and 34-35, then 36-37 and 38-39.
		for (int i = 0; i < numPorts; i++) {
			srcPort = convertIntToTwoBytes(srcPorts[i]);
			setMultipleBytes(srcPort, srcPortLoc);
			
			tgtPort = convertIntToTwoBytes(tgtPorts[i]);
			setMultipleBytes(tgtPort, tgtPortLoc);
			srcPortLoc += BYTES_TIL_NEXT_PORT; 
			tgtPortLoc += BYTES_TIL_NEXT_PORT;
		}
		
	}

}
