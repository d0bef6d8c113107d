package com.ibm.ess.api.client;

import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ByteFunctions;
import com.ibm.ess.api.tools.ParameterConstants;

import java.io.UnsupportedEncodingException;

/**
 * 
 * The CCWBuffer contains the CCW command parameters and data to send a single
 * CCW command to a logical storage device.
 */
public abstract class CCWBuffer extends ByteFunctions implements
		ParameterConstants {

	public static final int DEVICE_TYPE_CKD = 1;

	public static final int DEVICE_TYPE_FB = 2;

	/**
	 * Default array length for buffers built with a size of zero or less. It is also the starting
	 * actual size when no trim follows.
	 */
	public static final int MAX_CCW_BUFFER_BYTE_SIZE = 2048;

	public static final int DSO_SUBORDER_BYTE = 0;

	private final int ccwType;

	private byte[] ccwBuffer = null;

	private byte[] ccwIdentifierBuffer;

	/**
	 * trimCCWBuffer sets this to the requested size before rounding, so it can be up to three less
	 * than the array length.
	 */
	private int ccwBufferActualSize = MAX_CCW_BUFFER_BYTE_SIZE;

	private final int[] commandOptions;

	private boolean throttle;

	/**
	 * Constructor that creates a new CCW buffer of the specified CCW type, and
	 * CCW suborder.
	 */
	public CCWBuffer(int ccwType, byte dsoSuborder, int[] commandOptions,
			byte[] ccwIdentifierBuffer) {
		this(ccwType, dsoSuborder, commandOptions, ccwIdentifierBuffer, 0);
	}

	/**
	 * Constructor that creates a new CCW buffer of the specified CCW type, and
	 * CCW suborder.
	 */
	public CCWBuffer(int ccwType, byte dsoSuborder, int[] commandOptions,
			byte[] ccwIdentifierBuffer, int bufferSize) {
		super();
		this.ccwType = ccwType;
		this.commandOptions = commandOptions;
		this.ccwIdentifierBuffer = ccwIdentifierBuffer;
		// The array must exist before the next line writes the suborder into byte 0.
		initializeCCWBuffer(bufferSize);
		ccwBuffer[DSO_SUBORDER_BYTE] = dsoSuborder;
	}

	/**
	 * Constructor that explicitly specifies the CCW command buffer for this
	 * command.
	 */
	public CCWBuffer(int ccwType, byte[] ccwBuffer, int ccwBufferActualSize,
			int[] commandOptions, byte[] ccwIdentifierBuffer) {
		super();
		this.ccwType = ccwType;
		// The given array is kept as is, not copied, and its byte 0 is not set here.
		this.ccwBuffer = ccwBuffer;
		this.ccwBufferActualSize = ccwBufferActualSize;
		this.commandOptions = commandOptions;
		this.ccwIdentifierBuffer = ccwIdentifierBuffer;
	}

	/**
	 * Sets the ccwIdentifierBuffer.
	 * 
	 * @param ccwIdentifierBuffer
	 */
	protected void setCCWIdentifierBuffer(byte[] ccwIdentifierBuffer) {
		this.ccwIdentifierBuffer = ccwIdentifierBuffer;
	}

	protected final void setByteValue(int byteLocation, byte theValue) {
		ccwBuffer[byteLocation] = theValue;
	}

	protected final void setBitValue(int byteLocation, int bitLocation,
			boolean theValue) {

		if (theValue) {
			ccwBuffer[byteLocation] |= MASK_BIT_TURN_ON[bitLocation];
		} else {
			ccwBuffer[byteLocation] &= MASK_BIT_TURN_OFF[bitLocation];
		}

	}

	/**
	 * A flat bit index is split into byte and bit. For example, 13 means byte 1, bit 5.
	 */
	protected final void setBitValue(int byteBitLocation, boolean theValue) {

		int bitLocation = byteBitLocation % 8;
		int byteLocation = byteBitLocation / 8;

		setBitValue(byteLocation, bitLocation, theValue);

	}

	protected final boolean checkBitValue(int byteLocation, int bitLocation) {
		return ByteFunctions.checkBitValue(ccwBuffer[byteLocation],
				bitLocation);
	}

	/**
	 * Writes bytes.length bytes from startIndex on. The whole range must fit in the buffer or the
	 * array index throws.
	 */
	protected final void setMultipleBytes(byte[] bytes, int startIndex) {
		final int arrLen = bytes.length;
		for (int i = 0; i < arrLen; i++) {
			setByteValue(startIndex + i, bytes[i]);
		}

	}

	protected final static byte[] convertIntToTwoBytes(int intVal) {
		return ByteArrayConverter.buildTwoByteArrayFromInteger(intVal);
	}

	protected final void setBoxNameBytes(String string, int length,
			int startIndex) throws UnsupportedEncodingException,
			CommandCreationException {

		byte[] bytes = boxNameToBytes(string, length);
		setMultipleBytes(bytes, startIndex);
	}

	/**
	 * The name is trimmed, left-padded with '0' characters up to length and encoded as cp037,
	 * which uses one byte per character. The result is exactly length bytes. A trimmed name longer
	 * than length is rejected.
	 */
	public static byte[] boxNameToBytes(String string, int length)
			throws CommandCreationException, UnsupportedEncodingException {
		string = string.trim();
		if (string.length() > length) {
			throw new CommandCreationException(
					"There are too many bytes for the ESS name for: " + string
							+ ", max=" + length);
		} else if (string.length() < length) {
			string = zeroFillString(length, string);
		}
        byte[] bytes = string.getBytes("cp037");
        return bytes;
	}

	/**
	 * Writes the ssid as two bytes starting at the given index.
	 */
	protected final void setSSIDBytes(int ssid, int startIndex) {
		byte[] ssidBytes = ByteArrayConverter
				.buildTwoByteArrayFromInteger(ssid);
		setMultipleBytes(ssidBytes, startIndex);
	}

	protected final static String addExtraZeros(String str) {
		return zeroFillString(4, str);
	}

	protected final static String zeroFillString(final int MIN_LENGTH,
			String str) {
		int length = str.length();
		if (length < MIN_LENGTH) {
			StringBuffer buf = new StringBuffer();
			int numToAdd = MIN_LENGTH - length;
			for (int i = 0; i < numToAdd; i++) {
				buf.append("0");
			}
			return buf.append(str).toString();
		}
		return str;
	}

	/**
	 * A size of zero or less selects MAX_CCW_BUFFER_BYTE_SIZE.
	 */
	private final void initializeCCWBuffer(int bufferSize) {
		if (bufferSize > 0)
			ccwBuffer = new byte[bufferSize];
		else
			ccwBuffer = new byte[MAX_CCW_BUFFER_BYTE_SIZE];
	}

	/**
	 * Records maxSize as the actual size, then shrinks the array to maxSize rounded up to a
	 * multiple of 4. The array is never grown. For maxSize 10, the actual size is 10 and the array
	 * length is 12.
	 */
	protected final void trimCCWBuffer(int maxSize) {
		ccwBufferActualSize = maxSize;
		maxSize = adjBuffer(maxSize);
		if (maxSize >= ccwBuffer.length) {
			return;
		}
		byte[] trimmedCCWBuffer = new byte[maxSize];
		for (int i = 0; i < maxSize; i++) {
			trimmedCCWBuffer[i] = ccwBuffer[i];
		}
		ccwBuffer = trimmedCCWBuffer;

	}

	// Rounds up to the next multiple of 4.
	private int adjBuffer(int test) {
		// 10 gives (4-2)%4+10 = 12. 8 gives (4-0)%4+8 = 8, so exact multiples stay unchanged.
		return ((4 - (test % 4)) % 4) + test;
	}

	/**
	 * Linear scan over the options. commandOptions must not be null here or in getOptions.
	 */
	protected final boolean hasOption(int option) {
		final int arrLen = commandOptions.length;
		for (int i = 0; i < arrLen; i++) {
			if (commandOptions[i] == option)
				return true;
		}
		return false;
	}
	
	/**
	 * Returns a copy, so callers cannot change this buffer's options.
	 */
	public int[] getOptions() {
		final int arrLen = commandOptions.length;
		int[] results = new int[arrLen];
		for (int i = 0; i < arrLen; i++) {
			 results[i]=commandOptions[i];
		}
		return results;
	}

	protected static final boolean hasOption(int[] commandOptionsArray,
			int option) {
		final int arrLen = commandOptionsArray.length;
		for (int i = 0; i < arrLen; i++) {
			if (commandOptionsArray[i] == option)
				return true;
		}
		return false;
	}

	public final int getCCWType() {
		return ccwType;
	}

	/**
	 * Returns the maximum total number of bytes that this CCWBuffer may use.
	 */
	public int getCCWBufferTotalSize() {
		// After a trim this can exceed getCCWBufferActualSize by up to three bytes.
		return ccwBuffer.length;
	}

	/**
	 * Returns the CCW command buffer.
	 */
	public byte[] getCCWCommandBuffer() {
		// Returns the live array, not a copy, so changes made by the caller affect this buffer.
		return ccwBuffer;
	}

	public final byte[] getCCWIdentifierBuffer() {
		return ccwIdentifierBuffer;
	}

	/**
	 * Sets the recommendation to the client application whether to throttle
	 * this CCW command.
	 * 
	 * @param throttle
	 */
	public void setShouldThrottle(boolean throttle) {
		this.throttle = throttle;
	}

	/**
	 * Returns whether or not the CCW recommendation is to throttle.
	 */
	public boolean shouldThrottle() {
		return throttle;
	}

	/**
	 * To be implemented in concrete subclasses: Concrete implementations must
	 * return the Logical Subsystem number for the CU that the CCW will be sent
	 * to.
	 */
	public abstract int getLSSNumber();

	/**
	 * Returns the number of CCWs that this buffer will contribute to a CCW
	 * chain.
	 */
	public int getNumberCCWs() {
		return 1;
	}

	public int getCCWBufferActualSize() {
		return ccwBufferActualSize;
	}

	/**
	 * Builds the result data for this CCW with the given return code and no
	 * response data.
	 * 
	 * @param returnCode
	 */
	public final CCWReturn buildResultData(int returnCode) {
		return buildResultData(returnCode, new byte[0]);
	}

	/**
	 * Builds the result data for this CCW with the given return code and
	 * response data.
	 * 
	 * @param returnCode
	 * @param responseData
	 */
	public abstract CCWReturn buildResultData(int returnCode,
			byte[] responseData);

}
