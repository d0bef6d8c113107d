/*
 * Reads the CCW results that z/OS holds for the connection of one ZOSID. Each result goes to the
 * ZOSCCWResult that the sender registered in that connection's results map under its z/OS command
 * ID. ZOSStatusMonitor calls processResults repeatedly. After stopThread every call returns 0
 * without contacting z/OS.
 */
package com.ibm.ess.api.client;

import com.ibm.ess.api.client.zos.IZOSCCWPipeWrapper;
import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ZOSSDMConstants;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

import java.util.Map;

/**
 * Fetches the results of the CCWs sent through one z/OS connection (FC_GET_CCW_RESULTS) and
 * completes the commands they belong to.
 * <p>
 * The results buffer holds the number of results (4 bytes), then per result the z/OS command ID
 * (4), the sequence number of the CCW in its chain counted from 1 (4), its status code (4), the
 * length of its sense data (4) and the sense data.
 */
public class ZOSResultsProcessor implements ZOSSDMConstants {

	public static final int RESULTS_BUFFER_SIZE = 65536;
	private static final int RESULT_HEADER_SIZE = 16;

	private final ZOSID zosid;
	private volatile boolean running = true;

	public ZOSResultsProcessor(ZOSID zosid) {
		this.zosid = zosid;
	}

	/**
	 * Fetches the results z/OS holds now and hands each to the command it belongs to.
	 *
	 * @return the number of results handed on
	 */
	int processResults() {
		final String METHOD_NAME = "processResults";
		IZOSConnectionMonitor conn = ZOSConnectionManager.findConnectionByID(zosid);
		if (!running || conn == null) {
			return 0;
		}
		IZOSCCWPipeWrapper wrapper = conn.getCCWPipeWrapper();
		byte[] buffer = new byte[RESULTS_BUFFER_SIZE];
		int rc = wrapper.sendzOSCommand(FC_GET_CCW_RESULTS, buffer.length, 0, buffer);
		// These in-progress codes mean nothing is ready yet; returning 0 makes the caller wait
		// before polling again.
		if (rc == RC_RESULTS_IN_PROGRESS_CCW || rc == RC_IN_PROGRESS_CCW) {
			return 0;
		}
		if (rc != RC_SUCCESSFUL) {
			Logger.warn(this, METHOD_NAME, "FC_GET_CCW_RESULTS failed on " + zosid + ": rc = " + rc);
			return 0;
		}
		Map<Integer, ZOSCCWResult> results = conn.getCommandResultsMap();
		int count = intAt(buffer, 0);
		int offset = 4;
		int handled = 0;
		// Stops after count records, or when a full 16-byte record header no longer fits in the
		// 65536-byte buffer.
		for (int i = 0; i < count && offset + RESULT_HEADER_SIZE <= buffer.length; i++) {
			int zosCmdID = intAt(buffer, offset);
			int sequenceNumber = intAt(buffer, offset + 4);
			int statusCode = intAt(buffer, offset + 8);
			// The sense length is clamped to the bytes left. A first record at offset 4 claiming
			// 70000 bytes gives min(70000, 65536-4-16) = 65516, and a negative length gives 0.
			int senseLength = Math.max(0, Math.min(intAt(buffer, offset + 12),
					buffer.length - offset - RESULT_HEADER_SIZE));
			byte[] sense = ByteArrayConverter.buildByteArrayFromPortionOfByteArray(offset + RESULT_HEADER_SIZE,
					senseLength, buffer);
			offset += RESULT_HEADER_SIZE + senseLength;
			ZOSCCWResult result = results.get(Integer.valueOf(zosCmdID));
			// The offset has already moved past this record, so skipping a result whose command
			// was already removed keeps the next record aligned.
			if (result == null) {
				Logger.warn(this, METHOD_NAME, "Result for unknown z/OS command " + zosCmdID);
				continue;
			}
			try {
				result.completeSequence(sequenceNumber, statusCode, sense);
				handled++;
			} catch (RuntimeException e) {
				Logger.exception(this, METHOD_NAME, e);
			}
		}
		return handled;
	}

	private static int intAt(byte[] buffer, int offset) {
		return ByteArrayConverter.buildIntegerFromByteArray(
				ByteArrayConverter.buildByteArrayFromPortionOfByteArray(offset, 4, buffer));
	}

	/**
	 * No results are fetched after this.
	 */
	public void stopThread() {
		running = false;
	}
}
