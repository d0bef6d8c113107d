package com.ibm.csm.server.hw.ess.ccw.sense;

import com.ibm.csm.server.hw.StateMonitor;
import com.ibm.csm.server.hw.ess.ccw.ESSCommandBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.sense.ControlUnitSense;
import com.ibm.ess.api.sense.UnknownSenseFormatException;
import com.ibm.ess.api.tools.ByteArrayConverter;

public class SenseHelper {
	// Reason codes for which byte 9 of the sense data is reported
	public static final int[] BYTE_9_ERROR_CODES = new int[] { 0xF74,
			0xF79, 0xF7A, 0xF7B, 0xF89, 0xF92, 0xF97, 0xF9A, 0xFCB, 0xFB6 };

	
	/**
	 * Gets the reason code associated with the sense data given
	 * @param senseData The sense data to find the reason code for
	 * @return An eight character string with the reason code
	 */
	public static String getReturnCode(byte[] senseData) {
		String senseString = CCWReturn.buildSenseDataString(ByteArrayConverter.buildIntArrayFromByteArray(senseData));
		return getReturnCode(senseString);
	}
	
	/**
	 * Gets the reason code associated with the sense data given
	 * @param senseString A string of hex values
	 * @return An eight character string with the reason code for ESSNI sense,
	 *         otherwise the given string
	 */
	public static String getReturnCode(String senseString) {
		String returnCode = senseString;
		
		// Only sense strings that begin with the same ESSNI header checked in isEssniFormat are
		// trimmed. Any other string is returned unchanged.
		if (senseString.startsWith("ecfedcad")) { //$NON-NLS-1$
			// Takes characters 9 through 16, eight characters, so the string needs at least 17
			// characters when the prefix is present.
			returnCode = senseString.substring(9,17);
		}
		
		return returnCode;
	}
	
	/**
	 * Examines sense to check if it is invalid parameter sense (format, message, command)
	 * 
	 * @param senseData
	 */
	public static boolean isInvalidParameterSense(byte[] senseData) {
		// Null sense, or sense shorter than 32 bytes, never matches in any check in this class.
		if (senseData==null || senseData.length<32) {
			return false;
		}
		// Both conditions must hold: byte 7 equals 4 and byte 8 equals 0.
		if (senseData[7]==4 && senseData[8]==0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks sense data to see if it is a command reject
	 * 
	 * @param senseData
	 */
	public static boolean isCommandReject(byte[] senseData) {
		if (senseData==null || senseData.length<32) {
			return false;
		}
		byte mask = (byte)0x80; // check high bit
		// Only the high bit of byte 0 counts; for example, 0x90 is a reject and 0x7F is not.
		return (senseData[0] & mask) == (byte)0x80;
	}
	
	/**
	 * Gets the pointer to the invalid parameter from invalid parameter sense
	 * 
	 * @param senseData
	 * @return the two bytes at offset 10 as an int, or -1 if the sense data is too short
	 */
	public static int getInvalidByte(byte[] senseData) {
		if (senseData==null || senseData.length<32) {
			return -1;
		}
		// starting at offset 10 there are 2 bytes pointing to the bad parameter
		byte[] array = new byte[2];
		// Copies bytes 10 and 11; the 32-byte minimum keeps this copy in bounds.
		System.arraycopy(senseData, 10, array, 0, array.length);
		return ByteArrayConverter.buildIntFromTwoBytes(array);
	}
	
	/**
	 * Checks sense data to see if it is in the "ESSNI" format.
	 * 
	 * @param senseData sense data to check
	 * @return True if sense data is in ESSNI format, false otherwise.
	 */
	public static boolean isEssniFormat(byte[] senseData) {
		if (senseData==null || senseData.length<32) {
			return false;
		}
		if (senseData[0]==(byte)0xec
				&& senseData[1]==(byte)0xfe
				&& senseData[2]==(byte)0xdc
				&& senseData[3]==(byte)0xad) {
			return true;
		}
		return false;
	}
	
	/**
	 * Determines based on sense bytes whether or not the operation
	 * should be redriven after having received a long busy.
	 * @param senseData The sense data
	 * @return boolean indicating whether or not the operation should be redriven
	 */
	public static boolean isLongBusy(byte[] senseData) {
		if ((null==senseData) || (senseData.length < 32)) {
			return false;
		}
		
		// The long busy pattern requires byte 25 to hold the long busy value, byte 8 to be
		// non-zero, and byte 7 to be 0xf0.
		if (ESSCommandBuffer.senseDataByteEquals(senseData, ESSCommandBuffer.LONG_BUSY_SENSE_BYTE_25, 25)
				&&!ESSCommandBuffer.senseDataByteEquals(senseData, (byte)0, 8)
				&& ESSCommandBuffer.senseDataByteEquals(senseData, (byte) 0xf0, 7)) {
			return true;
		} 
		
		// Any one of the four ESSNI redrive reason codes also counts as long busy; the first match
		// returns true.
		if (ESSCommandBuffer.containsRedrive(senseData, ESSCommandBuffer.BYTES_ESSNI_RC_IMMEDIATE_REDRIVE)) {
			return true;
		}
		
		if (ESSCommandBuffer.containsRedrive(senseData, ESSCommandBuffer.BYTES_ESSNI_RC_SHORT_REDRIVE)) {
			return true;
		}
		
		if (ESSCommandBuffer.containsRedrive(senseData, ESSCommandBuffer.BYTES_ESSNI_RC_LONG_REDRIVE)) {
			return true;
		}
		
		if (ESSCommandBuffer.containsRedrive(senseData, ESSCommandBuffer.BYTES_ESSNI_RC_REDRIVE_OTHER_CLUSTER)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Gets byte 9 of the sense as a two digit hex string if the reason code
	 * is one of BYTE_9_ERROR_CODES, otherwise null.
	 */
	public static String getHexStrByteNineOrNull(ControlUnitSense sd) throws UnknownSenseFormatException {
		String hexStrByteNine = null;
		int code = sd.getReasonCode();
		// The loop does not stop at the first match; a code listed twice would give the same
		// result.
		for (int j = 0; j < BYTE_9_ERROR_CODES.length; j++) {
			if (BYTE_9_ERROR_CODES[j] == code) {

				hexStrByteNine = Integer.toHexString(sd.getByte(9));
				// Pads to two digits; for example, 0x5 becomes "05" rather than "5".
				hexStrByteNine = StateMonitor.zeroFillString(hexStrByteNine, 2);
				
			}
		}
		return hexStrByteNine;
	}

}
