package com.ibm.ess.api.query.result;

import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ByteFunctions;
import com.ibm.ess.api.tools.Logger;

/**
 * <code>APPRCRelationship</code> is responsible for providing general
 * information about a PPRC Relationship.
 * 
 */
public abstract class APPRCRelationship {

	/** Holds the bytes for that relationship. */
	private final byte[] responseData;

	/**
	 * Generic constructor that set the returned data of the CCW.
	 * 
	 * @param responseData
	 *            - the returned data of the given pprc entity CCW.
	 */
	public APPRCRelationship(final byte[] responseData) {
		// The array is kept as given, not copied, so later changes by the caller show through
		// every getter.
		this.responseData = responseData;
	}

	/**
	 * Returns the response data for this instance.
	 * 
	 * @return - the returned data of the given pprc entity CCW.
	 */
	protected byte[] getResponseData() {
		return responseData;
	}

	/**
	 * Returns the copy state byte (Byte 0).
	 * 
	 * @return int
	 */
	public int getCopyState() {
		// The signed byte is widened, so states 0x80 and above come back negative; 0x90 gives
		// -112.
		return getByteValue(0);
	}

	/**
	 * Indicates whether the primary volume is addressed (Byte 1, Bit 0 is
	 * OFF).
	 * 
	 * @return boolean
	 */
	public boolean isPrimaryVolumeAddressed() {
		// The sense is inverted: a set bit means the primary is not addressed.
		return !checkBitByteValue(1, 0);
	}

	/**
	 * Identifies if the PPRC Entity has a port that is established and active
	 * (Byte 1, Bit 1 is OFF).
	 * 
	 * @return boolean
	 */
	public boolean isPathActive() {
		// The sense is inverted: a set bit means no active path.
		return !checkBitByteValue(1, 1);
	}

	/**
	 * If the PPRC Entity requesting retransmission.
	 * 
	 * <p>
	 * <b>TRUE</b> - The secondary is requesting retransmission of one or more
	 * records.
	 * <p>
	 * <b>FALSE</b> - The secondary is not requesting retransmission of any
	 * records.
	 * 
	 * @return boolean
	 */
	public boolean isSecondaryRequestingRetransmission() {
		return checkBitByteValue(1, 2);
	}

	/**
	 * Count track bit returns if the PPRC Entity can count pending tracks (Byte
	 * 1, Bit 3).
	 * 
	 * <p>
	 * <b>TRUE</b> - The number of pending tracks returned is valid.
	 * 
	 * <p>
	 * <b>FALSE</b> - The ESS cannot count the number of pending tracks for the
	 * PPRC-established entity. Thus, the value in field PPRC Number of Pending
	 * Tracks (NUM_PEND) is invalid.
	 * 
	 * @return boolean
	 */
	public boolean isCountPendingTracks() {
		// The sense is inverted: a set bit means the pending track count is not valid.
		return !checkBitByteValue(1, 3);
	}

	/**
	 * Indicates if the PPRC Entity is in a critical state. Primary is in
	 * critical write state (Byte 1, Bit 4)
	 * 
	 * <p>
	 * <b>TRUE</b> - One or more primary volumes are in a critical write state.
	 * This field is significant only for a PPRC-established path.
	 * <p>
	 * <b>FALSE</b> - no volumes are in a critical write state.
	 * 
	 * @return boolean
	 */
	public boolean isPrimaryinCriticalWriteState() {
		return checkBitByteValue(1, 4);
	}

	/**
	 * Identifies if the Volume Preserve Dynamic (VPD) is activated.
	 * 
	 * <p>
	 * <b>TRUE</b> - Volume Preserve Dynamic (VPD) is activated.
	 * <p>
	 * <b>FALSE</b> - Volume Preserve Dynamic (VPD) is not activated.
	 * 
	 * @return boolean
	 */
	public boolean isVPDOn() {
		return checkBitByteValue(1, 5);
	}

	/**
	 * Identifies if the PPRC Entity is in a PPRC Consistency Grouping.
	 * 
	 * <p>
	 * <b>TRUE</b> - PPRC Consistency Grouping is on.
	 * <p>
	 * <b>FALSE</b> - PPRC Consistency Grouping is off for the volume.
	 * 
	 * @return boolean
	 */
	public boolean isPPRCConsistencyGrouping() {
		return checkBitByteValue(1, 6);
	}

	/**
	 * Identifies if the volume directly addressed in this CCW is a count key
	 * data (CKD) volume (Byte 1, Bit 7 is OFF).
	 * 
	 * <p>
	 * <b>TRUE</b> - The volume is a CKD volume.
	 * <p>
	 * <b>FALSE</b> - The volume is a fixed block (FB) volume.
	 * 
	 * <p>
	 * <b>Note:</b> The actual FBA volume code can be retrieved via using the
	 * FBA Volume Code.
	 * 
	 * @return boolean
	 */
	public boolean isCKDVolume() {
		// The sense is inverted: a set bit means a fixed block volume.
		return !checkBitByteValue(1, 7);
	}

	/**
	 * Returns the FBA volume code in integer form for the volume addressed in
	 * the CCW.
	 * 
	 * <p>
	 * Byte 2 upper most nibble containing volume code.
	 * 
	 * @return int - the upper nibble of byte 2.
	 */
	public int getFixedBlockVolumeCode() {
		final byte byteTwo = getByteValue(2);
		// Only the upper 4 bits of byte 2 carry the code.
		return ByteFunctions.getUpperNibble(byteTwo);
	}

	/**
	 * Returns a value of how much data has been copied.
	 * 
	 * @return long
	 */
	public abstract long getTrackSizeOfVolume();

	/**
	 * Returns a total number of tracks on this volume.
	 * 
	 * @return long
	 */
	public abstract long getNumberTracksOnVolume();

	/**
	 * Returns the number of tracks that are out of sync.
	 * 
	 * @return long
	 */
	public abstract long getOutofSyncTracks();

	/**
	 * Identifies if the Volume is actively in the process of being copied.
	 * 
	 * <p>
	 * <b>TRUE</b> - The Volume is actively in the process of being copied <br>
	 * <b>FALSE</b> - The Volume is not actively in the process of being copied.
	 * 
	 * @return boolean
	 */
	public boolean isVolumeActivelyBeingCopied() {
		return checkBitByteValue(3, 0);
	}

	/**
	 * Indicates if the volume is available for PPRC-Secondary Operations
	 * (Byte 3, Bit 1 is OFF).
	 * 
	 * @return boolean
	 */
	public boolean isVolumeAvailableForPPRCSecondary() {
		// The sense is inverted: a set bit means the volume is not available.
		return !checkBitByteValue(3, 1);
	}

	/**
	 * The value of the bits of the byte can state whether volume has been
	 * suspended on an error.
	 * 
	 * <p>
	 * Byte3, Bits [2,3,4]
	 * 
	 * <p>
	 * <b>000</b> – Simplex - state <br>
	 * <b>001</b> – Duplex pending-Xfrom-Simplex - state <br>
	 * <b>010</b> – Simplex pending-Xfrom-Duplex - state <br>
	 * <b>100</b> – Suspended-state <br>
	 * <b>111</b> – Full-Duplex-State <br>
	 * <b>011</b> – Half-Duplex-State
	 * 
	 * @return int - (0,1,2,4,7,3)
	 */
	public int getPPRCVolumeState() {
		// Bits 2, 3 and 4 weigh 4, 2 and 1, so bits 2 and 4 set give 5. Combinations not in the
		// list are returned unchanged.
		final byte byteThree = getByteValue(3);
		int tempState = 0;

		// byte 3 , bit 2
		if (ByteFunctions.checkBitValue(byteThree, 2)) {
			tempState += 4;
		}

		// byte 3 , bit 3
		if (ByteFunctions.checkBitValue(byteThree, 3)) {
			tempState += 2;
		}

		// byte 3 , bit 4
		if (ByteFunctions.checkBitValue(byteThree, 4)) {
			tempState += 1;
		}
		return tempState;
	}

	/**
	 * Identifies if the PPRC-secondary is able to be read through the UA.
	 * 
	 * <p>
	 * <b>TRUE</b> - PPRC-Secondary is able to be read through the UA. <br>
	 * <b>FALSE</b> - PPRC-Secondary cannot be read through the UA.
	 * 
	 * @return boolean
	 */
	public boolean canReadFromSecondaryPPRCVolume() {
		return checkBitByteValue(3, 5);
	}

	/**
	 * Identifies if the volume is a middle volume in a cascading configuration
	 * (is a cascading PPRC primary and secondary).
	 * 
	 * <p>
	 * <b>TRUE</b> - The volume is both a cascading PPRC primary and a cascading
	 * PPRC secondary. <br>
	 * <b>FALSE</b> - The volume is either a non-cascading PPRC primary, a non
	 * cascading PPRC secondary, or a cascading PPRC primary only.
	 * 
	 * @return boolean
	 */
	public boolean isCascadingPPRCFailoverMode() {
		return checkBitByteValue(3, 6);
	}

	/**
	 * Identifies if the PPRC Trusted Prime bit is on (Byte 3, Bit 7).
	 * 
	 * @return boolean
	 */
	public boolean isTrustedPrime() {
		return checkBitByteValue(3, 7);
	}

	/**
	 * Returns the Primary LSS
	 * 
	 * @return int
	 */
	public int getPrimaryLSS() {
		return ByteArrayConverter.convertByteToInt(getByteValue(4));
	}

	/**
	 * Returns the Primary Volume
	 * 
	 * @return int
	 */
	public int getPrimaryVolume() {
		return ByteArrayConverter.convertByteToInt(getByteValue(5));
	}

	/**
	 * Returns the Secondary LSS
	 * 
	 * @return int
	 */
	public int getSecondaryLSS() {
		return ByteArrayConverter.convertByteToInt(getByteValue(6));
	}

	/**
	 * Returns the Secondary Volume
	 * 
	 * @return int
	 */
	public int getSecondaryVolume() {
		return ByteArrayConverter.convertByteToInt(getByteValue(7));
	}

	/**
	 * Returns the PPRC ID bytes (8 & 9)
	 * 
	 * @return int
	 */
	public int getPPRCID() {
		// Byte 8 comes first and byte 9 second in the two byte array.
		return ByteArrayConverter.getIntegerFromByteArray(new byte[] { getByteValue(8), getByteValue(9) });
	}

	/**
	 * Identifies if the controller can determine if the pairs are eligible for
	 * unsuspend.
	 * 
	 * <p>
	 * <b>TRUE</b> - The controller can determine if the PPRC-Established
	 * volumes are eligible for unsuspend.
	 * 
	 * <p>
	 * <b>FALSE</b> - The controller cannot determine if the PPRC-Established
	 * volumes are eligible for unsuspend..
	 * 
	 * @return boolean
	 */
	public boolean isPPRCPairEligibleUnsuspend() {
		return checkBitByteValue(10, 0);
	}

	/**
	 * Returns the Primary CU Sequence number in the form a String.
	 * 
	 * <p>
	 * Byte 12-21.
	 * 
	 * @return String
	 */
	public String getPrimaryCUSequenceNumber() {
		// Bytes 12 to 21 inclusive give 10 EBCDIC characters.
		return PPRCQueryResult.formatESSName(getBytesValue(12, 21));
	}

	/**
	 * Returns the Primary CU SSID in int form
	 * 
	 * <p>
	 * Byte 22,23.
	 * 
	 * @return int
	 */
	public int getPrimaryCUSSID() {
		return ByteArrayConverter.getIntegerFromByteArray(new byte[] { getByteValue(22), getByteValue(23) });
	}

	/**
	 * Returns the Secondary CU Sequence number in the form a String.
	 * 
	 * <p>
	 * Byte 26-35.
	 * 
	 * @return String
	 */
	public String getSecondaryCUSequenceNumber() {
		return PPRCQueryResult.formatESSName(getBytesValue(26, 35));
	}

	/**
	 * Returns the Secondary CU SSID in int form
	 * 
	 * <p>
	 * Byte 36,37.
	 * 
	 * @return int
	 */
	public int getSecondaryCUSSID() {
		return ByteArrayConverter.getIntegerFromByteArray(new byte[] { getByteValue(36), getByteValue(37) });
	}

	/**
	 * Returns the value of an 8 byte sections.
	 * 
	 * @param startIndex
	 *            - starting position of the 8 bytes in the response data.
	 * @return long
	 */
	protected long getLongValue(final int startIndex) {
		long value = -1;

		// Reads bytes startIndex through startIndex + 7. The response must reach that far or
		// indexing throws.
		final byte[] bytes = new byte[8];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = getByteValue(startIndex + i);
		}

		// get long from byte array
		value = ByteArrayConverter.getLongFromByteArray(bytes);

		return value;
	}

	/**
	 * Returns String of a given block of bytes.
	 * 
	 * <p>
	 * Converts EBCDIC to ASCII.
	 * 
	 * @param startByteLocation
	 *            - start location of bytes.
	 * 
	 * @param endByteLocation
	 *            - end location of byte.
	 * @return String - ASCII value.
	 */
	protected String getBytesValue(final int startByteLocation, final int endByteLocation) {

		String tempValue = "";
		// Both ends are inclusive, so 12 to 21 gives a length of 10.
		final int length = endByteLocation - startByteLocation + 1;

		final byte[] bytes = new byte[length];

		// Throws if the range runs past the end of the response.
		System.arraycopy(getResponseData(), startByteLocation, bytes, 0, length);

		try {
			// cp037 is an EBCDIC code page. On a decoding failure this logs the error and returns
			// an empty String instead of throwing.
			tempValue = new String(bytes, "cp037");
		} catch (final Exception ex) {
			Logger.exception(this, "getBytesValue", ex);
		}
		return tempValue;
	}

	/**
	 * Returns the value of a given byte.
	 * 
	 * @param byteLocation
	 *            - the target byte number.
	 * @return byte - the extracted byte.
	 */
	protected final byte getByteValue(final int byteLocation) {
		// There is no bounds check, so an index past the response throws
		// ArrayIndexOutOfBoundsException.
		return getResponseData()[byteLocation];
	}

	/**
	 * Checks to see if a bit is ON or OFF
	 * 
	 * @param byteNumber
	 *            - the byte related to the bit (0 offset).
	 * 
	 * @param bit
	 *            - the value of the bit [0-7].
	 * 
	 * @return boolean - the ON/OFF value of the extracted bit.
	 */
	protected final boolean checkBitByteValue(final int byteNumber, final int bit) {
		// Bit numbering follows ByteFunctions.checkBitValue. All bit getters in this class rely on
		// it.
		return ByteFunctions.checkBitValue(getByteValue(byteNumber), bit);
	}

}
