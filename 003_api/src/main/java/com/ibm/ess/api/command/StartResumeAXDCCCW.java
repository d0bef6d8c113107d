/*
 * Builds the channel command that starts or resumes an AXDC session, or modifies its
 * configuration. It writes flags, a session ID, three timers, the master box name and the slave
 * list at fixed offsets of the inherited buffer. The layout is a 22-byte header followed by
 * 14-byte slave entries, and the buffer is trimmed to that length once filled. StartResumeAXDC
 * validates the inputs before creating this command.
 */
package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.StartResumeAXDCOptions;
import com.ibm.ess.api.command.result.PPRCResult;
import com.ibm.ess.api.tools.ByteArrayConverter;

import java.io.UnsupportedEncodingException;

public final class StartResumeAXDCCCW extends AXDCCommandCCW implements StartResumeAXDCOptions {

	public static final byte DSO_SUBORDER = (byte) 0x78;
	
	private static final int MODIFY_CONFIG_BYTE = 1;
	private static final int MODIFY_CONFIG_BIT = 0;
	private static final int CMD_TO_MASTER_BYTE = 1;
	private static final int CMD_TO_MASTER_BIT = 1;
	private static final int SESSIONID_BYTE = 2;
	private static final int SESSIONID_FLAG_BIT = 1;
	private static final int CG_INT_TIME_BYTE = 4;
	private static final int XDC_MAX_COORD_TIME_BYTE = 6;
	private static final int MAX_CG_DRAIN_TIME_BYTE = 8;
	private static final int MASTER_BOXNAME_BYTE = 10;
	private static final int SLAVE_CNT_BYTE = 20;
	private static final int DEFINE_SLAVES_BYTE = 22;
	
	private final int lssNumber;
	private static final int TRIM_VALUE = 22;
	private static final int SUBORDINATE_LENGTH = 14;
	
	public StartResumeAXDCCCW(int[] options, String masterBoxName, int masterLSS, int[] masterSSID, String[] slaveBoxNames,
			int[] slaveLSSs, int[] slaveSSIDs, int sessionID, int cgIntervalTime, int xdcMaxCoordTime, int maxCGDrainTime,
			int deviceAddress) throws CommandCreationException {
		this(true, options, masterBoxName,masterLSS,masterSSID,slaveBoxNames,slaveLSSs,slaveSSIDs,sessionID,cgIntervalTime,xdcMaxCoordTime,maxCGDrainTime,deviceAddress);
 
	}
	private StartResumeAXDCCCW(boolean trimCCWBuffer, int[] options, String masterBoxName, int masterLSS, int[] masterSSID, String[] slaveBoxNames,
			int[] slaveLSSs, int[] slaveSSIDs, int sessionID, int cgIntervalTime, int xdcMaxCoordTime, int maxCGDrainTime,
			int deviceAddress) throws CommandCreationException {
		super(1, DSO_SUBORDER, options, ByteArrayConverter.buildByteArrayFromIntArray(new int[]{deviceAddress}));
		
	   this.lssNumber = masterLSS;
		boolean modifyConfig = false;
		
		// modify config takes precedence over a command to the master only
		if ((hasOption(6) )) {
				setBitValue(MODIFY_CONFIG_BYTE,MODIFY_CONFIG_BIT, true);
				modifyConfig = true;
		} else if (hasOption(5)) {
			setBitValue(CMD_TO_MASTER_BYTE, CMD_TO_MASTER_BIT, true);
		}
		
		// The two session ID bytes are written first, so the flag bit set next in byte 2 is not
		// overwritten.
		setBytes(SESSIONID_BYTE, convertIntToTwoBytes(sessionID));
		setBitValue(SESSIONID_BYTE,SESSIONID_FLAG_BIT,true);
		
		// The timers take two bytes each at 4, 6 and 8, filling the header up to the box name at
		// byte 10.
		setTimers(cgIntervalTime, xdcMaxCoordTime, maxCGDrainTime);
		
		try {
			// The box name takes ten bytes, 10 through 19, just before the two-byte slave count at
			// 20; an encoding failure becomes a creation error.
			setBoxNameBytes(masterBoxName, 10, MASTER_BOXNAME_BYTE);
		}  catch (UnsupportedEncodingException uee) {
			throw new CommandCreationException("Could not encode boxname to ebcdic");
		}
		
		setBytes(SLAVE_CNT_BYTE, convertIntToTwoBytes(slaveBoxNames.length));
		if (slaveBoxNames.length > 0) {
			setSlaves(DEFINE_SLAVES_BYTE, masterSSID, slaveBoxNames, slaveSSIDs); 
		}
		if (trimCCWBuffer) {
			// Three slaves give 22 + 3 × 14 = 64 bytes; with none, only the 22-byte header
			// remains.
			trimCCWBuffer(TRIM_VALUE + (SUBORDINATE_LENGTH * slaveBoxNames.length));
		}
		
	}

	/**
	 * Swaps the argument order of setMultipleBytes so the offset reads first.
	 */
	private void setBytes(int starting, byte[] bytes) {
		setMultipleBytes(bytes, starting);
	}
	private void setTimers(int cgIntervalTime, int xdcMaxCoordTime, int maxCGDrainTime) {
		setBytes(CG_INT_TIME_BYTE, convertIntToTwoBytes(cgIntervalTime));
		setBytes(XDC_MAX_COORD_TIME_BYTE, convertIntToTwoBytes(xdcMaxCoordTime));
		setBytes(MAX_CG_DRAIN_TIME_BYTE, convertIntToTwoBytes(maxCGDrainTime));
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
