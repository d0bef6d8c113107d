/*
 * Wraps a 48-byte LSS record and decodes its fields at fixed offsets: a 12-byte EBCDIC (Cp1047)
 * sequence number, an LSS number, a two-byte SSID, a two-byte volume count and a four-byte volume
 * array offset. Volume elements attached with setVolumeElements are held only through a soft
 * reference, so getVolumeElements can return null later and callers must be ready to rebuild them.
 * toString and toLSSConfig are built from the same getters.
 */
package com.ibm.ess.api.client.zos;

import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.LSSConfig;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;

public class ZOSLSSElement
{	
	public static final String EBCDIC_ENCODING = "Cp1047";
	
	/**
	 * Every offset and length below must fit inside this size; the constructor rejects arrays of
	 * any other length.
	 */
	public static final int ELEMENT_SIZE = 48;
	
	/**
	 * Sequence number character string.
	 */
	private static final int SEQUENCE_NUMBER_START = 0;	private static final int SEQUENCE_NUMBER_LENGTH = 12;

	/**
	 * Logical subsystem number.
	 */
	private static final int LSS_NUMBER_START = 12;	private static final int LSS_NUMBER_LENGTH = 2;


	/**
	 * Storage system identifier (SSID)
	 */
	private static final int SSID_NUMBER_START = 14;	private static final int SSID_NUMBER_LENGTH = 2;


	/**
	 * Number of volumes in this LSS.
	 */
	private static final int NUMBER_OF_VOLUMES_START = 18;	private static final int NUMBER_OF_VOLUMES_LENGTH = 2;


	/**
	 * Offset to the first volume element.
	 */
	private static final int VOLUME_ARRAY_OFFSET_START = 20;	private static final int VOLUME_ARRAY_OFFSET_LENGTH = 4;	private byte[] array;

	/**
	 * The garbage collector may clear this when memory is low, after which get() yields null.
	 */
	SoftReference volumeElements = null;

	public ZOSLSSElement(byte[] array) {		if (null == array) {
			throw new IllegalArgumentException("Byte array is null");		}		if (array.length != ELEMENT_SIZE) {
			throw new IllegalArgumentException("Byte array is incorrect; expected: "						+ ELEMENT_SIZE + ", found: " + array.length);		}
		// The caller's array is stored as is, so later changes to it show up in every getter.
		this.array = array;	}
	public String getSequenceNumber() throws UnsupportedEncodingException {		byte sequenceNumberBytes[] = new byte[SEQUENCE_NUMBER_LENGTH];
		System.arraycopy(array, SEQUENCE_NUMBER_START, sequenceNumberBytes,				0, SEQUENCE_NUMBER_LENGTH);
		// Throws UnsupportedEncodingException if the runtime lacks the Cp1047 charset.
		return new String(sequenceNumberBytes, EBCDIC_ENCODING);	}
	public int getLSS() {		return ByteArrayConverter.convertByteToInt(array[LSS_NUMBER_START]);	}
	public int getSSIDNumber() {		byte ssidNumberBytes[] = new byte[SSID_NUMBER_LENGTH];
		System.arraycopy(array, SSID_NUMBER_START, ssidNumberBytes,				0, SSID_NUMBER_LENGTH);
		return ByteArrayConverter.buildIntFromTwoBytes(ssidNumberBytes);	}
	public int getNumberOfVolumes() {		byte numberOfVolumesBytes[] = new byte[NUMBER_OF_VOLUMES_LENGTH];
		System.arraycopy(array, NUMBER_OF_VOLUMES_START, numberOfVolumesBytes,				0, NUMBER_OF_VOLUMES_LENGTH);
		return ByteArrayConverter.buildIntFromTwoBytes(numberOfVolumesBytes);	}
	public int getVolumeArrayOffset() {		byte volumeArrayOffsetBytes[] = new byte[VOLUME_ARRAY_OFFSET_LENGTH];
		System.arraycopy(array, VOLUME_ARRAY_OFFSET_START, volumeArrayOffsetBytes,				0, VOLUME_ARRAY_OFFSET_LENGTH);
		return ByteArrayConverter.buildIntegerFromByteArray(volumeArrayOffsetBytes);	}

	/**
	 * Get the volume elements for this LSS.
	 * 
	 * @return: The volume elements, or null if they were not added.
	 */
	protected synchronized ZOSVolumeElement[] getVolumeElements() {		if (volumeElements != null) {
			// Null comes back when nothing was set, the reference was cleared, or it holds some
			// other type.
			Object retVal = volumeElements.get();
			if (retVal != null) {				if (retVal instanceof ZOSVolumeElement[] ) {					return (ZOSVolumeElement[]) retVal;
				}
			}
		}
		return null;	}

	/**
	 * Set the volume elements for this LSS.

	 * @param volumeElements: the volume elements
	 */
	protected synchronized void setVolumeElements(ZOSVolumeElement volumeElements[]) {		this.volumeElements = new SoftReference(volumeElements);	}

	@Override
	public String toString() {		final String METHOD_NAME = "toString()";
		
		StringBuffer sb = new StringBuffer("LSSElement");
		// If the sequence number cannot be decoded the field is left out and the rest is still
		// appended; the LSS is padded to two hex digits, so 5 prints as 05 and 26 as 1a.
		try {			sb.append("SequenceNumber: ").append(getSequenceNumber()).append(", ");
		}		catch (UnsupportedEncodingException uee) {			Logger.exception(this, METHOD_NAME, uee);
		}		sb.append("LSS: 0x").append(getLSS() >= 16 ? Integer.toHexString(getLSS()) : "0" + Integer.toHexString(getLSS())).append(", ");
		sb.append("SSID: 0x").append(Integer.toHexString(getSSIDNumber())).append(", ");		sb.append("# Volumes: ").append(getNumberOfVolumes()).append(", ");
		sb.append("Volume Array Offset: ").append(getVolumeArrayOffset());

		return sb.toString();	}
	
	public LSSConfig toLSSConfig(ESSConfig parentConfig) {
		// The parent supplies the manufacturer; the fourth argument is passed as null.
		LSSConfig lssConfig = new LSSConfig(parentConfig, getLSS(), getSSIDNumber(), null, parentConfig.getManufacturer());
		return lssConfig;
	}
}
