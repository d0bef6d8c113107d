package com.ibm.ess.api.client;

import com.ibm.ess.api.sense.ControlUnitSense;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ReturnCodeConstants;

import java.io.Serializable;

/**
 * The return data for a given command. The byte array consists of a list of
 * result fields appropriate for the return code.
 */
public abstract class CCWReturn implements ReturnCodeConstants, Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * The length in 4-byte intervals of the sense data response for a given command, per volume.
	 */
	public static final int SENSE_DATA_INT_LENGTH = 8;

	/**
	 * The length in bytes of the sense data response for a given command, per volume.
	 */
	public static final int SENSE_DATA_BYTE_LENGTH = SENSE_DATA_INT_LENGTH * 4;

	private int returnCode;

	private byte[] responseData;

	public CCWReturn(int returnCode, byte[] responseData) {
		super();
		this.responseData = responseData;
		this.returnCode = returnCode;
	}

	public CCWReturn(int returnCode) {
		super();
		responseData = new byte[0];
		this.returnCode = returnCode;
	}

	public final int getReturnCode() {
		return returnCode;
	}

	public final byte[] getResponseData() {
		return responseData;
	}
	
	/**
	 * Returns true if the command return code is 0, or if the sense data for
	 * the given volume is present and contains no sense information.
	 * 
	 * @param volumeNumber
	 */
	public final boolean volumeSuccessful(final int volumeNumber) {
		
		// A zero return code counts as success for every volume, without looking at the response
		// data.
		if (getReturnCode() == 0) {
			return true;
		}
		// Otherwise the volume needs its own 32-byte sense slice, and that slice must hold no
		// sense information.
		if (validSenseDataForVolume(volumeNumber)
				&& validVolumeNumber(volumeNumber)) {
			final byte[] senseData = getSenseData(volumeNumber);
			if (senseData == null) {
				return false;
			}
			return !ControlUnitSense.containsSenseData(senseData);
		}
		return false;
	}

	/**
	 * 
	 * Returns true if the volume number is valid; 0-255 are the valid volume
	 * numbers.
	 * 
	 * @param volumeNumber
	 */
	private boolean validVolumeNumber(final int volumeNumber) {
		return volumeNumber >= 0 && volumeNumber <= 255;
	}

	/**
	 * Returns true if the volume number is valid, and the object has sense data
	 * for the given volume.
	 * 
	 * @param volumeNumber
	 */
	private boolean validSenseDataForVolume(final int volumeNumber) {
		final byte[] senseDataResponse = getResponseData();
		// Volume v needs at least 32*(v+1) response bytes. For example, volume 2 needs 96 bytes
		// and uses bytes 64 to 95. Null response data or a volume outside 0-255 gives false.
		return senseDataResponse != null
				&& validVolumeNumber(volumeNumber)
				&& senseDataResponse.length >= SENSE_DATA_BYTE_LENGTH
						* (volumeNumber + 1);
	}

	/**
	 * Returns the sense data for the given ess volume from the response data.
	 * 
	 * Returns null if the volume number was invalid or there is no sense data
	 * for it.<br>
	 * 
	 * @param volumeNumber
	 */
	public final byte[] getSenseData(final int volumeNumber) {
		// get the sense data.
		byte[] senseDataResponse = getResponseData();

		// validate that the volume is within the sense data, and return null if not.
		if (!validSenseDataForVolume(volumeNumber)) {
			return null;
		}
		
		// copy the response data for the given volume into the sense data array.
		byte[] senseData = new byte[SENSE_DATA_BYTE_LENGTH];
		// Copies the volume's 32-byte slice, so changing the result does not alter the response
		// data.
		System.arraycopy(senseDataResponse, volumeNumber
				* SENSE_DATA_BYTE_LENGTH, senseData, 0,
				SENSE_DATA_BYTE_LENGTH);

		// return the sense data.
		return senseData;
	}

	/**
	 * Returns the sense data for the given ess volume as a String.
	 * 
	 * Returns null if the volume number was invalid or there is no sense data
	 * for it.<br>
	 * 
	 * @param volumeNumber
	 */
	public final String getSenseDataString(int volumeNumber){
		
		byte[] senseDataByteArr = getSenseData(volumeNumber);
		if(senseDataByteArr==null){
			return null;
		}
		return ByteArrayConverter.buildSenseDataString(senseDataByteArr);
	}

	public static final String buildSenseDataString(
			final int[] senseDataIntArr) {
		return ByteArrayConverter.buildSenseDataString(senseDataIntArr);
	}

	public void setReturnCode(int returnCode) {
		this.returnCode = returnCode;
	}

	public void setResponseData(byte[] responsedata) {
		this.responseData = responsedata;
	}
}
