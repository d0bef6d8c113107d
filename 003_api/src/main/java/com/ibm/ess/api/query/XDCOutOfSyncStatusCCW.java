package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.XDCOutOfSyncStatusOptions;
import com.ibm.ess.api.query.result.XDCOutOfSyncStatusResult;
import com.ibm.ess.api.tools.Logger;

/**
 * Creates a DSO command object that when executed will send a DSO ccw to the
 * ESS in order to query the state of XDC relationships.
 * 
 */
final class XDCOutOfSyncStatusCCW extends ReadSubSystemDataCCW implements XDCOutOfSyncStatusOptions {

	/** DSO suborder byte for Query data. */
	private final static byte DSO_SUBORDER_BYTE_6 = (byte) 0x4B; // 75

	/** Constant defines query trim amount. */
	public static final int XDC_OUT_OF_SYNC_QUERY_TRIM = 24;

	/** Byte location and bit applicable to Box level statistics. */
	private final static int BOX_LEVEL_BYTE = 1;
	private final static int BOX_LEVEL_BIT = 4;

	/** Constants related to volume query parameters in DSO ccw. */
	private final static byte XDC_QUERY_VAL = (byte) 0x40;
	private final static int XDC_QUERY_BYTE = 8;

	/** Byte/bits related to setting the session ID in hex in the DSO ccw. */
	private final static int SESSIONID_BYTE = 9;

	/**
	 * Constructs a DSO command object that when executed will send a DSO ccw to
	 * the ESS in order to query the state of XDC relationships.
	 * 
	 * @param options
	 *            - options indicating how to build the ccw and process the
	 *            result.
	 * @param deviceType
	 *            - the type of device to which the CCW (ss) is sent to.
	 * @param sessionID
	 *            - the session ID to query.
	 * @param logicalSubsystem
	 *            - the number of the LSS to query.
	 * @param deviceAddress
	 *            - the device address to which the CCW is sent.
	 */
	public XDCOutOfSyncStatusCCW(final int[] options, final int deviceType, final int sessionID,
			final int logicalSubsystem, final int deviceAddress) {

		// Same trim amount of 24 as the other XDC queries.
		super(XDC_OUT_OF_SYNC_QUERY_TRIM, options, deviceType, logicalSubsystem, deviceAddress);

		// Suborder 0x4B selects the out of sync query. The log line below names 75 as a literal,
		// so keep the two matched.
		setByteValue(6, DSO_SUBORDER_BYTE_6);
		Logger.info(this, "constructor", "Setting Byte 6 to 75");
		// Unlike the increment status CCW, option 1 is the only option checked, and no combination
		// is rejected.
		if (hasOption(1)) {
			setBitValue(BOX_LEVEL_BYTE, BOX_LEVEL_BIT, true);
		}

		// The query bytes are written after the box level bit.
		setQueryBytes(sessionID);
	}

	/**
	 * Sets bytes related to XDC query.
	 * 
	 * @param sessionID
	 *            - the session ID to query.
	 */
	private void setQueryBytes(final int sessionID) {
		setXDCQuery();
		setSessionID(sessionID);
	}

	/**
	 * Sets the byte related to indicate the XDC query is desired.
	 */
	private void setXDCQuery() {
		setByteValue(XDC_QUERY_BYTE, XDC_QUERY_VAL);
	}

	/**
	 * Sets the session ID.
	 * 
	 * @param sessionID
	 *            - the session ID filter.
	 */
	private void setSessionID(final int sessionID) {
		// Only the low 8 bits are sent. The 0 to 255 range is enforced by XDCOutOfSyncStatus
		// before this runs.
		setByteValue(SESSIONID_BYTE, (byte) sessionID);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ess.api.query.ReadSubSystemDataCCW#buildResultData(int, byte[])
	 */
	@Override
	public CCWReturn buildResultData(final int returnCode, final byte[] responseData) {
		// Wraps the reply in the out of sync result type.
		return new XDCOutOfSyncStatusResult(returnCode, responseData);
	}
}
