package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.command.options.XDCIncrementStatusOptions;
import com.ibm.ess.api.query.result.XDCIncrementStatusResult;
import com.ibm.ess.api.tools.Logger;

/**
 * Creates a DSO ccw that will be sent to the ESS in order to query the current
 * state of the XDC increment status for a logical subsystem.
 * 
 */

final class XDCIncrementStatusCCW extends ReadSubSystemDataCCW implements XDCIncrementStatusOptions {

	/** DSO suborder byte for Query data. */
	private final static byte DSO_SUBORDER_BYTE_6 = (byte) 0x4A; // 74

	/** Constant defines query trim amount. */
	public static final int XDC_ICREMENT_STATUS_QUERY_TRIM = 24;

	/** Byte location and bit applicable to Box level statistics. */
	private final static int BOX_LEVEL_BYTE = 1;
	private final static int BOX_LEVEL_BIT = 4;

	/** Constants related to volume query parameters in DSO ccw. */
	private final static byte XDC_QUERY_VAL = (byte) 0x40;
	private final static int XDC_QUERY_BYTE = 8;

	/** Byte/bits related to setting the session ID in hex in the DSO ccw. */
	private final static int SESSIONID_BYTE = 9;

	/** Byte/bit that indicates whether to return the OOS bitmap. */
	private final static int RETURN_OOS_BYTE = 10;
	private final static int RETURN_OOS_BIT = 1;

	/** Byte/bit that indicates whether to return the consistency group flags. */
	private final static int RETURN_CG_FLAGS_BYTE = 10;
	private final static int RETURN_CG_FLAGS_BIT = 2;

	/** Byte/bit that indicates whether to return the FC sequence number. */
	private final static int RETURN_FC_SEQNUM_BYTE = 10;
	private final static int RETURN_FC_SEQNUM_BIT = 3;

	/**
	 * Constructs a DSO ccw to query XDC volume information.
	 */
	public XDCIncrementStatusCCW(final int[] options, final int deviceType, final int sessionID,
			final int logicalSubsystem, final int deviceAddress) throws CommandCreationException {

		// The trim amount of 24 is passed to the base class along with the addressing values. The
		// bytes set below are written on top of the buffer the base class prepares.
		super(XDC_ICREMENT_STATUS_QUERY_TRIM, options, deviceType, logicalSubsystem, deviceAddress);

		// Byte 6 holds the suborder that selects the increment status query. The log line below
		// names 74 as a literal, so change both together.
		setByteValue(6, DSO_SUBORDER_BYTE_6);
		Logger.info(this, "constructor", "Setting Byte 6 to 74");

		// Option 1 asks for box level data. The consistency group branch below sets the same bit
		// even without option 1.
		if (hasOption(1)) {
			setBitValue(BOX_LEVEL_BYTE, BOX_LEVEL_BIT, true);
		}

		// Option 3 alone selects consistency group flags and forces the box level bit. Otherwise
		// option 2 is required and option 3 must be absent, and only the OOS bitmap bit is set.
		// When options 2 and 3 are both set, the request is rejected.
		if (hasOption(3) && !hasOption(2)) {
			setBitValue(RETURN_CG_FLAGS_BYTE, RETURN_CG_FLAGS_BIT, true);
			setBitValue(BOX_LEVEL_BYTE, BOX_LEVEL_BIT, true);
		} else if (!hasOption(2) || hasOption(3)) {

			// Not valid
			throw new CommandCreationException(
					"Either the consistency group flags option or OOS bitmap drain option must be set, but not both.");
		} else {
			// set RETURN_OOS_BIT
			setBitValue(RETURN_OOS_BYTE, RETURN_OOS_BIT, true);
		}

		// The query bytes are written after the option bits. Byte 10 is shared with the FC
		// sequence number bit.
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

		// Option 4 adds the FC sequence number bit in byte 10, the byte that also holds the OOS
		// and consistency group bits.
		if (hasOption(4)) {
			setBitValue(RETURN_FC_SEQNUM_BYTE, RETURN_FC_SEQNUM_BIT, true);
		}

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
		// The cast keeps only the low 8 bits, so 300 is sent as 44. This class does not check the
		// range.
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

		// Wraps the raw reply in the result type that matches this query.
		return new XDCIncrementStatusResult(returnCode, responseData);
	}
}
