package com.ibm.ess.api.client.zos.events;

import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;

/**
 * Read-only view of a 60-byte z/OS event block. Every getter decodes from the array on each call,
 * and nothing is cached. Text fields are EBCDIC (Cp1047).
 */
public class ZOSEventElement {

    /** Size in bytes of an event element. */
    protected static final int ELEMENT_LENGTH = 60;

    /** CONSTANTS: offsets */
    private static final int EYECATCHER_START = 0;
    /**
     * Layout: 0-7 eyecatcher, 8-15 timestamp, 16-21 type, 22-24 model, 25-27 manufacturer, 28-29
     * plant, 30-41 sequence number, 42 LSS, 43 CCA, 44-45 SSID, 46 subchannel set, 48-53 volser,
     * 54-57 device number as hex text. Bytes 47, 58 and 59 are not read.
     */
    private static final int EYECATCHER_LENGTH = 8;

    private static final int TIMESTAMP_START = 8;

    private static final int TYPE_LENGTH = 6;
    private static final int TYPE_START = 16;

    private static final int MODEL_LENGTH = 3;
    private static final int MODEL_START = 22;

    private static final int MANUFACTURER_LENGTH = 3;
    private static final int MANUFACTURER_START = 25;

    private static final int PLANT_OF_MANUFACTURE_LENGTH = 2;
    private static final int PLANT_OF_MANUFACTURE_START = 28;

    private static final int SEQUENCE_NUMBER_START = 30;
    private static final int SEQUENCE_NUMBER_LENGTH = 12;
    /**
     * Number of rightmost sequence-number characters used in the ESS name.
     */
    public static final int SEQUENCE_LENGTH = 5;

    private static final int SSID_NUMBER_START = 44;
    private static final int SSID_NUMBER_LENGTH = 2;

    /** Offset of the one byte LSS number */
    private static final int LSS_NUMBER_START = 42;

    private static final int CCA_START = 43;
    
    private static final int SUBCHANNEL_SET_START = 46;
    private static final int VOLSER_START = 48;
    private static final int VOLSER_LENGTH = 6;

    private static final int DEVICE_NUMBER_START = 54;
    private static final int DEVICE_NUMBER_LENGTH = 4;

    /** The array of bytes used as attributes for the element */
    private final byte[] array;

    /**
     * Constructor - Creates a SSElement from an array retrieved from z/OS
     * 
     * @param array
     *            Array to read attributes from.
     */
    public ZOSEventElement(final byte[] array) throws IllegalArgumentException {
        if (array == null) {
            throw new IllegalArgumentException("Array was null");
        }

        // The size must be exactly 60, so every fixed offset, the highest being 57, lies inside
        // the array.
        if (array.length != ELEMENT_LENGTH) {
            throw new IllegalArgumentException("Expected length of: " + ELEMENT_LENGTH
                    + ", but got length of: " + array.length);
        }

        this.array = array;
    }

    /**
     * Retrieves the element's eyecatcher
     * 
     * @return String representing the eyecatcher for this element
     * @throws UnsupportedEncodingException
     */
    public String getEyecatcher() throws UnsupportedEncodingException {
        byte[] eyecatcherBytes = new byte[EYECATCHER_LENGTH];
        System.arraycopy(this.array, EYECATCHER_START, eyecatcherBytes, 0, EYECATCHER_LENGTH);
        return new String(eyecatcherBytes, ZOSUtility.EBCDIC_ENCODING);
    }

    /**
     * Method that returns the timestamp for the current element
     * 
     * @return Long value for the timestamp.
     */
    public long getTimestamp() {
        final byte timestampBytes[] = new byte[8];
        System.arraycopy(this.array, TIMESTAMP_START, timestampBytes, 0, timestampBytes.length);
        return ByteArrayConverter.getLongFromByteArray(timestampBytes);
    }

    /**
     * Retrieves the type of the Storage Facility.
     * 
     * @return String representing Storage Facility Type
     * @throws UnsupportedEncodingException
     */
    public String getType() throws UnsupportedEncodingException {
        byte[] typeBytes = new byte[TYPE_LENGTH];
        System.arraycopy(this.array, TYPE_START, typeBytes, 0, TYPE_LENGTH);
        return new String(typeBytes, ZOSUtility.EBCDIC_ENCODING);
    }
    
    /**
     * Retrieves the shortened type of the Storage Facility. Removes leading 0's. So
     * the original type 000000E9 would be converted to simply E9.
     * 
     * @return String representing shortened Storage Facility Type
     * @throws UnsupportedEncodingException
     */
    public String getShortenedType() throws UnsupportedEncodingException {
        // Only leading '0' characters go, so "002107" gives "2107". An all-zero type gives "".
        return ZOSUtility.removeLeadingZeroes(getType());
    }
    
    /**
     * Retrieves the ESS Name of the Storage Facility.
     * 
     * This is derived by joining the (shortened ESS type) and the (five digit ESS Sequence Number)
     * with a "."
     * 
     * @return String representing Storage Facility Name
     * @throws UnsupportedEncodingException
     */
    public String getESSName() throws UnsupportedEncodingException {
        // For type "002107" and sequence "000000012345", this gives "2107.12345".
        return getShortenedType() + "." + getFiveDigitSequenceNumber();
    }

    /**
     * Retrieves the model of the Storage Facility (Exp: 800, or E9)
     * 
     * @return String representing Storage Facility Model (SFMODEL)
     * @throws UnsupportedEncodingException
     */
    public String getModel() throws UnsupportedEncodingException {
        byte[] modelBytes = new byte[MODEL_LENGTH];
        System.arraycopy(this.array, MODEL_START, modelBytes, 0, MODEL_LENGTH);
        return new String(modelBytes, ZOSUtility.EBCDIC_ENCODING);
    }

    /**
     * Retrieves the manufacturer of the Storage Facility
     * 
     * @return String representing Storage Facility Manufacturer (SFMANUF)
     * @throws UnsupportedEncodingException
     */
    public String getManufacturer() throws UnsupportedEncodingException {
        byte[] manufacturerBytes = new byte[MANUFACTURER_LENGTH];
        System.arraycopy(this.array, MANUFACTURER_START, manufacturerBytes, 0, MANUFACTURER_LENGTH);
        return new String(manufacturerBytes, ZOSUtility.EBCDIC_ENCODING);
    }

    /**
     * Retrieves the plant of manufacture for this Storage Facility
     * 
     * @return String representing Storage Facility Plant of Manufacture (SFPLANT)
     * @throws UnsupportedEncodingException
     */
    public String getPlantOfManufacture() throws UnsupportedEncodingException {
        byte[] plantOfManufactureBytes = new byte[PLANT_OF_MANUFACTURE_LENGTH];
        System.arraycopy(this.array, PLANT_OF_MANUFACTURE_START, plantOfManufactureBytes, 0,
                PLANT_OF_MANUFACTURE_LENGTH);
        return new String(plantOfManufactureBytes, ZOSUtility.EBCDIC_ENCODING);
    }

    /**
     * Method that retrieves the full sequence number as a String value
     * 
     * @return String value representing sequence number
     */
    public String getSequenceNumber() throws UnsupportedEncodingException {
        byte[] sequenceNumberBytes = new byte[SEQUENCE_NUMBER_LENGTH];
        System.arraycopy(this.array, SEQUENCE_NUMBER_START, sequenceNumberBytes, 0,
                SEQUENCE_NUMBER_LENGTH);
        return new String(sequenceNumberBytes, ZOSUtility.EBCDIC_ENCODING);
    }

    public String getFiveDigitSequenceNumber() throws UnsupportedEncodingException {
        // Keeps the last 5 of the 12 sequence characters.
        return ZOSUtility.shortenToLength(getSequenceNumber(), SEQUENCE_LENGTH);
    }

    /**
     * Method that returns the actual Storage Subsystem ID for the element.
     * 
     * @return int value representing SSID for this storage facility
     */
    public int getSSIDNumber() {
        byte[] ssidNumberBytes = new byte[SSID_NUMBER_LENGTH];
        System.arraycopy(this.array, SSID_NUMBER_START, ssidNumberBytes, 0, SSID_NUMBER_LENGTH);
        return ByteArrayConverter.buildIntFromTwoBytes(ssidNumberBytes);
    }
    
    /**
     * Attempts to retrieve the LSS Index for the element.
     * 
     * @return int representing SSDM index for this element.
     */
    public int getLSS() {
        return ByteArrayConverter.convertByteToInt(this.array[LSS_NUMBER_START]);
    }

    /**
     * Retrieves the CCA Index for the element.
     * 
     * @return int representing SSDM index for this element.
     */
    public int getCCA() {
        int cca = ByteArrayConverter.convertByteToInt(this.array[CCA_START]);
        return cca;
    }
    
    public int getSubchannelSet() {
        int subchannelSet = ByteArrayConverter.convertByteToInt(this.array[SUBCHANNEL_SET_START]);
        return subchannelSet;
    }

    /**
     * Retrieves the volume serial for the volume
     * 
     * @return String representing the volume serial
     * @throws UnsupportedEncodingException
     */
    public String getVolser() throws UnsupportedEncodingException {
        byte[] volserBytes = new byte[VOLSER_LENGTH];
        System.arraycopy(this.array, VOLSER_START, volserBytes, 0, VOLSER_LENGTH);
        // Not cut at NUL, unlike ZOSVolumeElement, so the six characters come back as stored.
        return new String(volserBytes, ZOSUtility.EBCDIC_ENCODING);
    }

    /**
     * Retrieves the device number, stored as EBCDIC hex digits.
     * 
     * @return the device number; -2 if the encoding is not supported, -1 if the digits
     *         cannot be parsed
     */
    public int getDeviceNumber() {
        final String METHOD_NAME = "getDeviceNumber";
        int returnValue = -1;
        byte[] deviceNumberBytes = new byte[DEVICE_NUMBER_LENGTH];
        System.arraycopy(this.array, DEVICE_NUMBER_START, deviceNumberBytes, 0,
                DEVICE_NUMBER_LENGTH);
        String deviceNumberString;
        try {
            // The four bytes are EBCDIC hex digits, so "1A2F" gives 0x1A2F = 6703. A blank, NUL or
            // non-hex byte fails the parse.
            deviceNumberString = new String(deviceNumberBytes, ZOSUtility.EBCDIC_ENCODING);
            returnValue = Integer.parseInt(deviceNumberString, 16);
        } catch (UnsupportedEncodingException uee) {
            Logger.exception(this, METHOD_NAME, uee);
            returnValue = -2;
        } catch (NumberFormatException nfe) {
            Logger.exception(this, METHOD_NAME, nfe);
            returnValue = -1;
        }
        return returnValue;
    }

    /**
     * Returns this Event Element's attributes in a String
     * 
     * @return Entire event element as a String.
     */
    public String toString() {
        final String METHOD_NAME = "toString()";

        StringBuffer sb = new StringBuffer("SSElement: ");

        try {
            String volser = this.getVolser();
            // An all-NUL volser prints as six spaces.
            if (volser.equals("\0\0\0\0\0\0")) {
                volser = "      ";
            }
            sb.append("Volser: ").append(volser).append(", ");

            sb.append("Type: ").append(this.getType()).append(", ");
            sb.append("Model: ").append(this.getModel()).append(", ");
            sb.append("Manufacturer: ").append(this.getManufacturer()).append(", ");
            sb.append("Plant Of Manufacture: ").append(this.getPlantOfManufacture()).append(", ");
            sb.append("Sequence Number: ").append(this.getSequenceNumber()).append(", ");
        } catch (UnsupportedEncodingException uee) {
            Logger.exception(this, METHOD_NAME, uee);
        }

        // Pads to two lowercase hex digits, so 5 prints as "05".
        sb.append("LSS: 0x")
                .append(getLSS() >= 16 ? Integer.toHexString(getLSS()) : "0"
                        + Integer.toHexString(getLSS())).append(", ");

        sb.append("SSID: 0x").append(Integer.toHexString(this.getSSIDNumber()))
                        .append(", ");

        sb.append("CCA: 0x")
                .append(getCCA() >= 16 ? Integer.toHexString(getCCA()) : "0"
                        + Integer.toHexString(getCCA())).append(", ");
       
        // The -1 and -2 error values print as "ffffffff" and "fffffffe".
        sb.append("DeviceNumber: 0x")
                .append(Integer.toHexString(this.getDeviceNumber())).append(", ");
        sb.append("SubchannelSet: ").append(this.getSubchannelSet()).append(", ");
        return sb.toString();
    }
}
