/*
 * Stateless static helpers. Numbers are built by shifting unsigned bytes into a long one at a
 * time, and hex text by table lookup of two digits per byte. Most methods do not check sizes: too
 * short an array throws ArrayIndexOutOfBoundsException, and a null array throws
 * NullPointerException.
 */
package com.ibm.ess.api.tools;

import java.io.UnsupportedEncodingException;

/**
 * Converts between byte arrays and numbers or strings. Multi-byte numbers are big-endian (high
 * byte first), as the storage system and z/OS write them. Bytes are read unsigned.
 */
public final class ByteArrayConverter {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private ByteArrayConverter() {
	}

	/**
	 * Returns the byte as an unsigned value, 0 to 255.
	 */
	public static int convertByteToInt(byte value) {
		// Masking undoes sign extension: byte -1 (0xff) gives 255, not -1.
		return value & 0xFF;
	}

	/**
	 * Four bytes per int, high byte first.
	 */
	public static byte[] buildByteArrayFromInteger(int value) {
		// Each unsigned shift is cut to its low 8 bits by the cast; 300 gives {0, 0, 1, 44} and -1
		// gives four 0xff bytes.
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value };
	}

	/**
	 * The low two bytes of the value, high byte first.
	 */
	public static byte[] buildTwoByteArrayFromInteger(int value) {
		// Higher bits are dropped: 70000 (0x11170) gives {0x11, 0x70}.
		return new byte[] { (byte) (value >>> 8), (byte) value };
	}

	/**
	 * Eight bytes, high byte first.
	 */
	public static byte[] buildByteArrayFromLong(long value) {
		byte[] bytes = new byte[8];
		// Fills from the last byte backwards, taking the low 8 bits each time; 1 gives seven zero
		// bytes, then 1.
		for (int i = 7; i >= 0; i--) {
			bytes[i] = (byte) value;
			value >>>= 8;
		}
		return bytes;
	}

	/**
	 * Four bytes per int, each int high byte first.
	 */
	public static byte[] buildByteArrayFromIntArray(int[] values) {
		byte[] bytes = new byte[values.length * 4];
		for (int i = 0; i < values.length; i++) {
			// Each int lands at offset i*4; {1, 2} gives 00 00 00 01 00 00 00 02.
			System.arraycopy(buildByteArrayFromInteger(values[i]), 0, bytes, i * 4, 4);
		}
		return bytes;
	}

	/**
	 * One int per four bytes; trailing bytes that do not fill an int are left out.
	 */
	public static int[] buildIntArrayFromByteArray(byte[] bytes) {
		// Integer division drops a partial group: 10 bytes give 2 ints.
		int[] values = new int[bytes.length / 4];
		for (int i = 0; i < values.length; i++) {
			// The 4-byte long spans 0 to 0xffffffff, and the int cast restores the sign, so ff ff
			// ff ff gives -1.
			values[i] = (int) getLongFromByteArray(bytes, i * 4, 4);
		}
		return values;
	}

	public static byte[] buildByteArrayFromPortionOfByteArray(int start, int length, byte[] bytes) {
		byte[] portion = new byte[length];
		// start and length must lie inside the array or arraycopy throws
		// IndexOutOfBoundsException; a length of 0 gives an empty array.
		System.arraycopy(bytes, start, portion, 0, length);
		return portion;
	}

	/**
	 * The first two bytes as an unsigned number.
	 */
	public static int buildIntFromTwoBytes(byte[] bytes) {
		// {1, 44} gives 300; masking keeps bytes of 0x80 and up from going negative.
		return (convertByteToInt(bytes[0]) << 8) | convertByteToInt(bytes[1]);
	}

	/**
	 * The first four bytes as an int.
	 */
	public static int buildIntFromByteArray(byte[] bytes) {
		// Needs at least four bytes; any further bytes are ignored.
		return (int) getLongFromByteArray(bytes, 0, 4);
	}

	/**
	 * The first four bytes as an int.
	 */
	public static int buildIntegerFromByteArray(byte[] bytes) {
		return buildIntFromByteArray(bytes);
	}

	/**
	 * All bytes of the array as one number, high byte first; for example two bytes give 0 to 65535.
	 */
	public static int getIntegerFromByteArray(byte[] bytes) {
		// Only the low 32 bits survive the cast, so more than four bytes overflow; an empty array
		// gives 0.
		return (int) getLongFromByteArray(bytes);
	}

	/**
	 * All bytes of the array as one number, high byte first.
	 */
	public static long getLongFromByteArray(byte[] bytes) {
		// With more than eight bytes the earliest ones are shifted out of the long.
		return getLongFromByteArray(bytes, 0, bytes.length);
	}

	private static long getLongFromByteArray(byte[] bytes, int start, int length) {
		long value = 0;
		// Each step shifts one byte left and ORs in the next unsigned byte: {1, 44} gives (1 << 8)
		// | 44 = 300.
		for (int i = start; i < start + length; i++) {
			value = (value << 8) | convertByteToInt(bytes[i]);
		}
		return value;
	}

	/**
	 * Decodes EBCDIC (code page 037) text.
	 */
	public static String getStringFromEBCDICBytes(byte[] bytes) {
		try {
			// cp037 is an EBCDIC code page; if the JVM lacks it, the platform default charset
			// decodes the bytes instead.
			return new String(bytes, "cp037");
		} catch (UnsupportedEncodingException e) {
			return new String(bytes);
		}
	}

	/**
	 * Two hex digits per byte, without separators; for example {1, 44} gives "012c".
	 */
	public static String buildByteArrayString(byte[] bytes) {
		// Two characters per byte, so the buffer never grows; {1, 44} gives "012c".
		StringBuffer buf = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			appendHex(buf, bytes[i]);
		}
		return buf.toString();
	}

	/**
	 * The bytes of a CCW buffer as one hex string.
	 */
	public static String buildCCWInfoString(byte[] bytes) {
		// Same output as buildByteArrayString.
		return buildByteArrayString(bytes);
	}

	/**
	 * Two hex digits per byte, the bytes separated by a blank.
	 */
	public static String buildStringFromArray(byte[] bytes) {
		// Three characters per byte covers digits and blanks; {1, 44} gives "01 2c" and an empty
		// array gives "".
		StringBuffer buf = new StringBuffer(bytes.length * 3);
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) {
				buf.append(' ');
			}
			appendHex(buf, bytes[i]);
		}
		return buf.toString();
	}

	/**
	 * Each value in hex, the values separated by a blank; for example {3, 17} gives "3 11".
	 */
	public static String buildStringFromArray(int[] values) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				buf.append(' ');
			}
			// No padding, unlike the byte forms: 1 gives 1 and -1 gives ffffffff.
			buf.append(Integer.toHexString(values[i]));
		}
		return buf.toString();
	}

	/**
	 * Sense data as eight hex digits per four bytes, the groups separated by a blank; for example
	 * ESSNI sense gives "ecfedcad 0000f74a ...".
	 */
	public static String buildSenseDataString(byte[] senseData) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < senseData.length; i++) {
			// A blank goes before every fourth byte except the first; {0, 1, 2, 3, 4, 5, 6, 7}
			// gives "00010203 04050607".
			if (i > 0 && i % 4 == 0) {
				buf.append(' ');
			}
			appendHex(buf, senseData[i]);
		}
		return buf.toString();
	}

	/**
	 * Sense data held as ints, four bytes each, formatted as for the byte form.
	 */
	public static String buildSenseDataString(int[] senseData) {
		// Each int is expanded to four big-endian bytes first, so {1, 2} gives "00000001
		// 00000002".
		return buildSenseDataString(buildByteArrayFromIntArray(senseData));
	}

	/**
	 * Writes the first length bytes of the array to the debug log, 16 bytes a line.
	 */
	public static void traceHexArray(Object caller, int length, byte[] bytes) {
		// Checked first so nothing is formatted while debug is off.
		if (!Logger.debugEnabled()) {
			return;
		}
		// Clamping keeps the last line inside the array; 40 bytes log lines at offsets 0, 16 and
		// 32, the last holding 8 bytes.
		length = Math.min(length, bytes.length);
		for (int i = 0; i < length; i += 16) {
			byte[] line = buildByteArrayFromPortionOfByteArray(i, Math.min(16, length - i), bytes);
			Logger.debug(caller, "traceHexArray", "[" + i + "] " + buildStringFromArray(line));
		}
	}

	private static void appendHex(StringBuffer buf, byte value) {
		// The shift sign-extends, so the mask keeps just the high nibble; byte -84 (0xac) gives
		// 'a', then 'c'.
		buf.append(HEX_DIGITS[(value >> 4) & 0xF]).append(HEX_DIGITS[value & 0xF]);
	}
}
