/*
 * Builds the single CCW buffer, with DSO suborder 0x61, that PathRemove wraps to remove paths
 * between a source and a target LSS identified by WWNN. The public constructor forwards to a
 * private one with trimming switched on. That constructor sets flag bits in byte 1 from options 1
 * and 3, then writes both WWNNs, the LSS bytes and the SSIDs. It then records the source LSS and
 * trims the buffer to 32 bytes. No port list is written, so this class writes nothing past byte
 * 29.
 */
package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.PathRemoveOptions;
import com.ibm.ess.api.command.result.FlashCopyResult;
import com.ibm.ess.api.tools.ByteArrayConverter;

/**
 * 
 * <p> Path Remove CCW </p>
 */
final class PathRemoveCCW extends CCWBuffer implements PathRemoveOptions {
	
	/** DSO suborder for the path remove */
	private static final byte DSO_SUBORDER = (byte) 0x61; 
	/**
	 * Option 1 sets this bit of byte 1.
	 */
	private static final int PPRC_FORCE_BYTE = 1;
	private static final int PPRC_FORCE_BIT = 1;
	private static final int PPRC_FLAGS_BYTE_32 = 32;
	private static final int PPRC_FLAGS_BYTE_33 = 33;
	/**
	 * Holds -1 until the constructor assigns the source LSS, which getLSSNumber then returns.
	 */
	private int lssNumber = -1;
	
	public static final int SRC_LSS_LOCATION = 2;
	public static final int SRC_SSID_LOCATION = 14;
	public static final int SRC_BOXNAME_LOCATION = 4;
	public static final int SRC_WWNN_LOCATION = 6;
	
	/**
	 * Target offsets are the source ones plus 14: LSS at 16, WWNN at 20 to 27 and SSID at 28 to
	 * 29.
	 */
	public static final int TGT_LSS_LOCATION = 16;
	public static final int TGT_SSID_LOCATION = 28;
	public static final int TGT_BOXNAME_LOCATION = 18;
	public static final int TGT_WWNN_LOCATION = 20;
	public static final int BOX_NAME_SIZE = 10;
	public static final int SSID_SIZE = 2;
	public static final int WWNN_SIZE = 8;
	
	public static final int SRC_PORT_START_LOCATION = 32;
	public static final int TGT_PORT_START_LOCATION = 34;
	public static final int BYTES_TIL_NEXT_PORT = 4;
	public static final int NUM_PATHS_LOCATION = 31;
	
	public static final int ESCON_VS_FIBRE_BYTE = 1;
	public static final int ESCON_VS_FIBRE_BIT = 7;
	
	public static final int ESCON_FORCE_REMOVE_BYTE = 1;
	
	public static final int ESCON_FORCE_REMOVE_BIT = 2;
	
	
	public PathRemoveCCW(int[] options, byte[] sourceWWNN, int sourceLogicalSubsystem,
			int sourceSSID, byte[] targetWWNN, int targetLogicalSubsystem, int targetSSID,
			int deviceAddress) throws CommandCreationException {
		this(true, options, sourceWWNN, sourceLogicalSubsystem, sourceSSID, targetWWNN, targetLogicalSubsystem,
				 targetSSID,  deviceAddress) ;	
	}
	
	private PathRemoveCCW(boolean trimCCWBuffer, int[] options, byte[] sourceWWNN, int sourceLogicalSubsystem,
			int sourceSSID, byte[] targetWWNN, int targetLogicalSubsystem, int targetSSID,
			int deviceAddress) throws CommandCreationException {
		super(1, DSO_SUBORDER, options, ByteArrayConverter.buildByteArrayFromInteger(deviceAddress));
		
		if (hasOption(1)) {
			setBitValue(PPRC_FORCE_BYTE, PPRC_FORCE_BIT, true);  
		} 

		// Unlike the box-name form of path establish, this bit is set only when option 3 is
		// present.
		if (hasOption(3)) {
			setBitValue(ESCON_VS_FIBRE_BYTE, ESCON_VS_FIBRE_BIT, true);
		}
		
		setMultipleBytes(sourceWWNN, SRC_WWNN_LOCATION); 
		setMultipleBytes(targetWWNN, TGT_WWNN_LOCATION); 
		
		setBytes(sourceLogicalSubsystem, 
				 sourceSSID, 
				 targetLogicalSubsystem, 
				 targetSSID);
		
		lssNumber = sourceLogicalSubsystem;
        
        if(trimCCWBuffer) {
            // 32 covers the last byte written, the target SSID at bytes 28 and 29.
            trimCCWBuffer(32);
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
	 * @param returnCode the response code
	 * @param responseData the returned data
	 * @return The CCW Buffers CCWReturn packet
	 */
	@Override
	public CCWReturn buildResultData(int returnCode, byte[] responseData) {
		// Results are built as FlashCopyResult at this level, while PathRemove itself builds
		// PathRemoveResult.
		return new FlashCopyResult(returnCode, responseData);
	}
	
	private void setBytes(int sourceLogicalSubsystem, int sourceSSID, int targetLogicalSubsystem, 
			int targetSSID) {
		// Only the low 8 bits of each LSS are written, so 0x1A5 becomes 0xA5.
		setByteValue(SRC_LSS_LOCATION, (byte) sourceLogicalSubsystem);
		setByteValue(TGT_LSS_LOCATION, (byte) targetLogicalSubsystem);
		 
		setSSIDBytes(sourceSSID, SRC_SSID_LOCATION); 
		setSSIDBytes(targetSSID, TGT_SSID_LOCATION); 
	}

}
