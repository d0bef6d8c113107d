package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.XDCSessionsAndDevicesOptions;
import com.ibm.ess.api.query.result.XDCSessionsAndDevicesResult;
import com.ibm.ess.api.tools.Logger;

/**
 * Creates a DSO ccw that will be sent to the ESS in order to query the XDC
 * sessions and devices of a logical subsystem.
 * 
 */

final class XDCSessionsAndDevicesCCW extends ReadSubSystemDataCCW implements XDCSessionsAndDevicesOptions {

	/** DSO suborder byte for Query data. */
	private final static byte DSO_SUBORDER_BYTE_6 = (byte) 0x4C; // 76

	/** Constant defines query trim amount. */
	public static final int XDC_SESSION_AND_DEVICE_QUERY_TRIM = 24;

	/** Byte/bit for output format parameter. */
	private final static int BYTE_OUTPUT_FORMAT_PARM = 7;
	private final static int BIT_MULTI_TARGET_FORMAT_PARM = 1;

	/**
	 * Constructs a DSO ccw to query XDC sessions and devices.
	 */
	public XDCSessionsAndDevicesCCW(final int[] options, final int deviceType, final int logicalSubsystem,
			final int deviceAddress) {

		// Same trim amount of 24 as the other XDC queries. This query has no session or query
		// bytes.
		super(XDC_SESSION_AND_DEVICE_QUERY_TRIM, options, deviceType, logicalSubsystem, deviceAddress);

		// Suborder 0x4C selects this query. The log line below repeats 76 as a literal.
		setByteValue(6, DSO_SUBORDER_BYTE_6);
		Logger.info(this, "constructor", "Setting Byte 6 to 76");

		// set the byte for format.
		if (hasOption(1)) {
			// Option 1 requests the multi target output format through bit 1 of byte 7.
			setBitValue(BYTE_OUTPUT_FORMAT_PARM, BIT_MULTI_TARGET_FORMAT_PARM, true);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.ibm.ess.api.query.ReadSubSystemDataCCW#buildResultData(int, byte[])
	 */
	@Override
	public CCWReturn buildResultData(final int returnCode, final byte[] responseData) {

		return new XDCSessionsAndDevicesResult(returnCode, responseData);
	}

}
