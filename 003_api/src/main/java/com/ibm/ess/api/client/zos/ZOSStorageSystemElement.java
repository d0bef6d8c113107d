package com.ibm.ess.api.client.zos;

import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;

/**
 * Read-only view of one 48-byte storage system record. Type is at 0–5, model 6–8, manufacturer
 * 9–11, plant 12–13, sequence 14–25, LSS count 26–27 and LSS offset 28–31. Bytes 32–47 are not
 * read.
 */
public class ZOSStorageSystemElement
{
	public static final int SEQUENCE_LENGTH = 5;
	
	public static final String EBCDIC_ENCODING = "Cp1047";
	
	public static final int ELEMENT_SIZE = 48;
	
	/**
	 * The storage system type, an EBCDIC character string.
	 */
	private static final int TYPE_LENGTH = 6;
	private static final int TYPE_START = 0;

	/**
	 * Model number.
	 */
	private static final int MODEL_LENGTH = 3;
	private static final int MODEL_START = 6;

	/**
	 * Manufacturer identification.
	 */
	private static final int MANUFACTURER_LENGTH = 3;
	private static final int MANUFACTURER_START = 9;
	
	/**
	 * Plant of manufacture code.
	 */
	private static final int PLANT_OF_MANUFACTURE_LENGTH = 2;
	private static final int PLANT_OF_MANUFACTURE_START = 12;
	
	/**
	 * Sequence number for the serial number.
	 */
	private static final int SEQUENCE_NUMBER_LENGTH = 12;
	private static final int SEQUENCE_NUMBER_START = 14;

	/**
	 * Number of LSS number elements in the array.
	 */
	private static final int NUMBER_OF_LSSES_LENGTH = 2;
	private static final int NUMBER_OF_LSSES_START = 26;
	
	/**
	 * THe offset to the LSS array.
	 */
	private static final int LSS_ARRAY_OFFSET_LENGTH = 4;
	private static final int LSS_ARRAY_OFFSET_START = 28;
	
	/**
	 * The storage serial number length.
	 */
	private static final int STORAGE_IDENTIFIER_LENGTH = TYPE_LENGTH + MODEL_LENGTH
            + MANUFACTURER_LENGTH + PLANT_OF_MANUFACTURE_LENGTH + SEQUENCE_NUMBER_LENGTH; 
	
	/**
	 * Stored as given, not copied, so later changes by the caller change every getter's result.
	 */
	private byte[] array;
	
	/**
	 * Soft reference, so the LSS array may be reclaimed. getLSSElements then returns null until it
	 * is set again.
	 */
	private SoftReference lssElements = null;
	
	/**
	 * Accepts exactly 48 bytes. Any other length is rejected before any field is read.
	 */
	public ZOSStorageSystemElement(byte[] array) {
		if (null == array) {
			throw new IllegalArgumentException("Byte array is null");
		}
		
		if (array.length != ELEMENT_SIZE) {
			throw new IllegalArgumentException("Byte array is incorrect; expected: "
						+ ELEMENT_SIZE + ", found: " + array.length);
		}
		
		this.array = array;
	}
	/**
	 * Get the storage system type, in EBCDIC.
	 * 
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public String getType() throws UnsupportedEncodingException {
		byte typeBytes[] = new byte[TYPE_LENGTH];
		System.arraycopy(array, TYPE_START, typeBytes,
				0, TYPE_LENGTH);
		return new String(typeBytes, EBCDIC_ENCODING);
	}
	
	/**
	 * Gets the type without the leading zeroes.
	 * 
	 * @return
	 * @throws UnsupportedEncodingException 
	 */
	public String getShortenedType() throws UnsupportedEncodingException {
		return ZOSUtility.removeLeadingZeroes(getType());
	}
	
	public String getESSName() throws UnsupportedEncodingException {
		// The name is the shortened type, a dot, and the five characters from
		// getFiveDigitSequenceNumber.
		return getShortenedType() + "." + getFiveDigitSequenceNumber();
	}
	/**
	 * The model number, in EBCDIC.
	 * 
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public String getModel() throws UnsupportedEncodingException {
		byte modelBytes[] = new byte[MODEL_LENGTH];
		System.arraycopy(array, MODEL_START, modelBytes,
				0, MODEL_LENGTH);
		return new String(modelBytes, EBCDIC_ENCODING);
	}
	
	/**
	 * The manufacturer identification, in EBCDIC.
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public String getManufacturer() throws UnsupportedEncodingException {
		byte manufacturerBytes[] = new byte[MANUFACTURER_LENGTH];
		System.arraycopy(array, MANUFACTURER_START, manufacturerBytes,
				0, MANUFACTURER_LENGTH);
		return new String(manufacturerBytes, EBCDIC_ENCODING);
	}
	/**
	 * The characters represent the Plant where the storage system was built.
	 * This is in EBCDIC representation.
	 * 
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public String getPlantOfManufacture() throws UnsupportedEncodingException {
		byte plantOfManufactureBytes[] = new byte[PLANT_OF_MANUFACTURE_LENGTH];
		System.arraycopy(array, PLANT_OF_MANUFACTURE_START, plantOfManufactureBytes,
				0, PLANT_OF_MANUFACTURE_LENGTH);
		return new String(plantOfManufactureBytes, EBCDIC_ENCODING);
	}
	
	/**
	 * Twelve byte (EBCDIC) serial number in the field.
	 * 
	 * @return
	 * @throws UnsupportedEncodingException 
	 */
	public String getSequenceNumber() throws UnsupportedEncodingException {		
		byte sequenceNumberBytes[] = new byte[SEQUENCE_NUMBER_LENGTH];
		System.arraycopy(array, SEQUENCE_NUMBER_START, sequenceNumberBytes,
				0, SEQUENCE_NUMBER_LENGTH);
		return new String(sequenceNumberBytes, EBCDIC_ENCODING);
	}
	
	public String getFiveDigitSequenceNumber() throws UnsupportedEncodingException {
		// The length 5 equals SEQUENCE_LENGTH.
		return ZOSUtility.shortenToLength(getSequenceNumber(), 5);
	}
	
	public int getNumberOfLsses() {
		byte numberOfLssesBytes[] = new byte[NUMBER_OF_LSSES_LENGTH];
		System.arraycopy(array, NUMBER_OF_LSSES_START, numberOfLssesBytes,
				0, NUMBER_OF_LSSES_LENGTH);
		return ByteArrayConverter.buildIntFromTwoBytes(numberOfLssesBytes);
	}
	
	public int getLssArrayOffset() {
		byte lssArrayOffsetBytes[] = new byte[LSS_ARRAY_OFFSET_LENGTH];
		System.arraycopy(array, LSS_ARRAY_OFFSET_START, lssArrayOffsetBytes,
				0, LSS_ARRAY_OFFSET_LENGTH);
		return ByteArrayConverter.buildIntegerFromByteArray(lssArrayOffsetBytes);
	}
	
	/**
	 * Get the LSS elements for this device.
	 * 
	 * @return: The LSS elements, or null if they were not added.
	 */
	protected synchronized ZOSLSSElement[] getLSSElements() {
		if (lssElements != null) {
			// Null if the array was never set or has been collected.
			Object retVal = lssElements.get();
			if (retVal != null) {
				if (retVal instanceof ZOSLSSElement[] ) {
					return (ZOSLSSElement[]) retVal;
				}
			}
		}
		return null;
	}

	/**
	 * Set the lss elements for this storage system.

	 * @param lssElements: the LSS elements
	 */
	protected synchronized void setLSSElements(ZOSLSSElement lssElements[]) {
		this.lssElements = new SoftReference(lssElements);
	}
	
	public byte[] getStorageIdentifierBytes() {
		byte[] storageIdBytes = new byte[STORAGE_IDENTIFIER_LENGTH];
		// Copies the first 26 bytes (6 + 3 + 3 + 2 + 12), from type through sequence number, which
		// lie contiguously from offset 0. This relies on those fields keeping that order and those
		// lengths.
		System.arraycopy (this.array, 0, storageIdBytes, 0, storageIdBytes.length);
		return storageIdBytes;
	}
	
	@Override
	public String toString() {
		final String METHOD_NAME = "toString()";
		
		StringBuffer sb = new StringBuffer("SSElement: ");
		// All fields share one try block. A decoding failure in an early field leaves out every
		// later field, including the numeric counts, and a partial string is returned.
		try {
			sb.append("Type: ").append(getType()).append(", ");
			sb.append("Model: ").append(getModel()).append(", ");
			sb.append("Manufacturer: ").append(getManufacturer()).append(", ");
			sb.append("Plant Of Manufacture: ").append(getPlantOfManufacture()).append(", ");
			sb.append("Sequence Number: ").append(getSequenceNumber()).append(", ");
			sb.append("Number of Lsses: ").append(getNumberOfLsses()).append(", ");
			sb.append("Lss Array Offset: ").append(getLssArrayOffset());
		} catch (UnsupportedEncodingException uee) {
			Logger.exception(this, METHOD_NAME, uee);
		}
		return sb.toString();
	}


}
