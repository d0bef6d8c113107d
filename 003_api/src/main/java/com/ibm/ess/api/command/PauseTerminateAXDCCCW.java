/*
 * Builds the channel command that pauses or terminates an AXDC session on one device. It writes
 * flag bits, a session ID, the master box name and a slave list into fixed offsets of the
 * inherited buffer. All of this happens in the constructor, in a fixed order, and the buffer is
 * then trimmed to the bytes used. Results come back as PPRC results, and the reported LSS is the
 * master's.
 */
package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.PauseTerminateAXDCOptions;
import com.ibm.ess.api.command.result.PPRCResult;
import com.ibm.ess.api.tools.ByteArrayConverter;

import java.io.UnsupportedEncodingException;

public final class PauseTerminateAXDCCCW extends AXDCCommandCCW implements PauseTerminateAXDCOptions {

	public static final byte DSO_SUBORDER = (byte) 0x79; 
	
	private static final int PAUSE_BYTE = 1;
	private static final int PAUSE_BIT = 0;
	private static final int TERMINATE_BYTE = 1;
	private static final int TERMINATE_BIT = 1;
	private static final int FORCE_TERMINATE_BYTE = 1;
	private static final int FORCE_TERMINATE_BIT = 3;
	private static final int CMD_TO_MASTER_BYTE = 1;
	private static final int CMD_TO_MASTER_BIT = 2;
	private static final int PAUSE_WITH_CONSISTENCY_BYTE = 1;
	private static final int PAUSE_WITH_CONSISTENCY_BIT = 5;
	private static final int SESSIONID_BYTE = 2;
	private static final int SESSIONID_FLAG_BIT = 1;
	private static final int MASTER_BOXNAME_BYTE = 8;
	private static final int SLAVE_CNT_BYTE = 18;
	private static final int DEFINE_SLAVES_BYTE = 20;
	
	private final int lssNumber;
	private static final int TRIM_VALUE = 20;
	private static final int SUBORDINATE_LENGTH = 14;

	/**
	 * Passes true, so every instance built through this constructor has its buffer trimmed to the
	 * filled length.
	 */
	public PauseTerminateAXDCCCW(int[] options, String masterBoxName, int masterLSS, int[] masterSSID, String[] slaveBoxNames,
			int[] slaveLSSs, int[] slaveSSIDs, int sessionID, int deviceAddress) throws CommandCreationException { 
		this(true,options,masterBoxName,masterLSS,masterSSID,slaveBoxNames,slaveLSSs,slaveSSIDs,sessionID,deviceAddress);
	}
	
	private PauseTerminateAXDCCCW(boolean trimCCWBuffer, int[] options, String masterBoxName, int masterLSS, int[] masterSSID, String[] slaveBoxNames,
			int[] slaveLSSs, int[] slaveSSIDs, int sessionID, int deviceAddress) throws CommandCreationException {
		super(1, DSO_SUBORDER, options, ByteArrayConverter.buildByteArrayFromIntArray(new int[]{deviceAddress}));
		this.lssNumber = masterLSS;
	
		// pause, optionally with consistency
		if (hasOption(22)) {
			setBitValue(PAUSE_BYTE, PAUSE_BIT, true);
			if (hasOption(25)) {
				setBitValue(PAUSE_WITH_CONSISTENCY_BYTE,PAUSE_WITH_CONSISTENCY_BIT, true);
			}
		}
		// forced terminate takes precedence over a normal terminate
		if (hasOption(24)) {
			setBitValue(FORCE_TERMINATE_BYTE, FORCE_TERMINATE_BIT, true);
		} else if (hasOption(23)) {
			setBitValue(TERMINATE_BYTE, TERMINATE_BIT, true);
		}
		if (hasOption(5)) {
			setBitValue(CMD_TO_MASTER_BYTE, CMD_TO_MASTER_BIT, true);
		}
		// The session ID fills bytes 2 and 3, so the flag bit in byte 2 has to be set after this
		// write or the write would clear it.
		setMultipleBytes(convertIntToTwoBytes(sessionID), SESSIONID_BYTE);
		setBitValue(SESSIONID_BYTE, SESSIONID_FLAG_BIT, true);
		try {
			// The box name takes ten bytes starting at byte 8 and ends just before the slave count
			// at byte 18; an encoding failure is rethrown as a creation error.
			setBoxNameBytes(masterBoxName, 10, MASTER_BOXNAME_BYTE);
		} catch (UnsupportedEncodingException uee) {
			throw new CommandCreationException("Could not encode boxname to ebcdic");
		}
	
		// The slave count takes two bytes at 18; with zero slaves nothing is written from byte 20
		// on.
		setMultipleBytes(convertIntToTwoBytes(slaveBoxNames.length), SLAVE_CNT_BYTE);
		if (slaveBoxNames.length > 0) {
			setSlaves(DEFINE_SLAVES_BYTE, masterSSID, slaveBoxNames, slaveSSIDs); 
		}
		if (trimCCWBuffer) {
			// Each slave entry is 14 bytes after the 20-byte header, so two slaves give 20 + 28 =
			// 48 bytes, and none gives 20.
			trimCCWBuffer(TRIM_VALUE + (SUBORDINATE_LENGTH * slaveBoxNames.length));
		}
	}

	@Override
	public CCWReturn buildResultData(int returnCode, byte[] responseData) {
		return new PPRCResult(returnCode, responseData); 
	}

	@Override
	public int getLSSNumber() {
		return lssNumber;
	}

}
