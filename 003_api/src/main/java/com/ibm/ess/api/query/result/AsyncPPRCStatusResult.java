package com.ibm.ess.api.query.result;

import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ByteFunctions;

/**
 * <p>
 * Class object holds the content of the CCW results from the XDC feature DSO
 * CCW.
 * 
 */

public class AsyncPPRCStatusResult extends ReadSubSystemDataResult {

	/** Byte values for important bytes within response data. */
	private static final int TOTAL_SIZE_BYTE = 0;
	private static final int TOTAL_SIZE_BYTE_LENGTH = 2;
	private static final int NUM_SESSIONS_BYTE = 2;

	/** Byte indicating an error retrieving the data. */
	private static final int ERROR_BYTE = 3;

	/**
	 * Parsing is deferred to the getters below. The constructor only passes the values to the base
	 * class.
	 */
	public AsyncPPRCStatusResult(final int returnCode, final byte[] responseData) {
		super(returnCode, responseData);
	}

	/**
	 * Returns the number of sessions.
	 * 
	 * @return - the numer of sessions.
	 */
	public int getNumberSessions() {
		// The signed byte is widened, so counts above 127 come back negative; 0xC8 gives -56.
		return getResponseData()[NUM_SESSIONS_BYTE];
	}

	/**
	 * Returns whether or not there was an error retrieving the data.
	 * 
	 * @return - true if there was an error.
	 */
	public boolean errorRetrievingData() {
		// The unsigned conversion lets 0x80 compare as 128. Only that exact value counts as an
		// error; 0x81 returns false.
		int errorByte = ByteFunctions.convertUnsignedByteToInt(getResponseData()[ERROR_BYTE]);

		if (errorByte == 0x80) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the total size of the result data.
	 * 
	 * @return - the size.
	 */
	public int getTotalSize() {
		int size = 0;

		byte temp[] = new byte[TOTAL_SIZE_BYTE_LENGTH];
		// Bytes 0 and 1 hold the total size and are combined by buildIntFromTwoBytes.
		System.arraycopy(getResponseData(), TOTAL_SIZE_BYTE, temp, 0, TOTAL_SIZE_BYTE_LENGTH);
		size = ByteArrayConverter.buildIntFromTwoBytes(temp);

		return size;
	}

	/**
	 * Returns the String value of the entire response buffer.
	 * 
	 * @return String
	 */
	public String entireBufferToString() {
		// Renders the whole response, including the header bytes read above.
		return ByteArrayConverter.buildStringFromArray(getResponseData());
	}
}
