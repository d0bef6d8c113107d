/*
 * Tests, sets and clears one bit of a byte by its position, counted from the high order end
 * through the two mask tables, and reads a byte as unsigned or by its upper nibble. The methods
 * are static and share no state. A bitLocation outside 0 to 7 indexes past the tables and throws
 * ArrayIndexOutOfBoundsException.
 */
package com.ibm.ess.api.tools;

/**
 * Bit and byte helpers. Bits are numbered as the storage system documents them: bit 0 is the high
 * order bit (0x80) of a byte and bit 7 the low order bit (0x01).
 */
public class ByteFunctions {

	/**
	 * MASK_BIT_TURN_ON[n] has only bit n set; MASK_BIT_TURN_OFF[n] has every bit but n set.
	 */
	protected static final byte[] MASK_BIT_TURN_ON = { (byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };

	protected static final byte[] MASK_BIT_TURN_OFF = { 0x7F, (byte) 0xBF, (byte) 0xDF, (byte) 0xEF, (byte) 0xF7,
			(byte) 0xFB, (byte) 0xFD, (byte) 0xFE };

	/**
	 * Whether bit bitLocation (0 = high order) of the byte is set.
	 */
	public static boolean checkBitValue(byte theByte, int bitLocation) {
		return (theByte & MASK_BIT_TURN_ON[bitLocation]) != 0;
	}

	/**
	 * Returns the byte with bit bitLocation (0 = high order) set or cleared.
	 */
	public static byte setByteBitValue(byte theByte, int bitLocation, boolean theValue) {
		return theValue ? (byte) (theByte | MASK_BIT_TURN_ON[bitLocation])
				: (byte) (theByte & MASK_BIT_TURN_OFF[bitLocation]);
	}

	/**
	 * The byte as an unsigned value, 0 to 255.
	 */
	public static int convertUnsignedByteToInt(byte theByte) {
		return theByte & 0xFF;
	}

	/**
	 * The high order four bits of the byte, 0 to 15.
	 */
	public static int getUpperNibble(byte theByte) {
		// Example: 0xA5 is -91 as a byte; the shift sign-extends it to 0xFA, and the mask leaves
		// 0x0A, which is 10.
		return (theByte >> 4) & 0x0F;
	}
}
