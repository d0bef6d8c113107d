package com.ibm.ess.api.sense;

import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ByteFunctions;

/**
 * <p>This class represents 32-bytes of I/O sense in ECKD format. Access to
 * these bits is through the getter methods. For example
 * isDataCheck() will return the state of bit 4 of byte 0 of the I/O sense. There
 * is also a method called getByte() to directly access the contents of the
 * byte array.</p>
 *
 */
public final class ECKDSense extends CCWSense {

    /**
     * Creates an ECKDSense instance object wrapping the provided byte array.
     * @param resultData a 32-byte array containing the I/O sense
     * @throws IllegalArgumentException If the resultData parameter is not
     * exactly 32-bytes
     */
    public ECKDSense(byte [] resultData) {
        // Unlike ControlUnitSense, byte 27 bit 0 is not checked, so 24-byte compatible data is
        // accepted too.
        super(resultData);
    }
    
    /**
     * Returns the data check flag. Bit 4 of byte 0
     * @return the data check flag
     */
    public boolean isDataCheck() {
        return ByteFunctions.checkBitValue(resultData[0], 4);
    }
    
    /**
     * Returns byte 3 of the sense.
     * @return Remaining intent count
     */
    public byte getRemainingIntentCount() {
        // Returned as a raw byte, unlike the int getters.
        return resultData[3];
    }
    
    /**
     * Returns the device type code for the device represented by this sense info
     * @return the device type code from byte 5
     */
    public byte getDeviceTypeCode () {
        return resultData[5];
    }
    
    public boolean isSerialNumberValid() {
        return ByteFunctions.checkBitValue(resultData[6], 0);
    }
    
    public boolean isDeviceAddressValid() {
        return ByteFunctions.checkBitValue(resultData[6], 1);
    }
    
    /**
     * Low nibble of byte 6
     * @return the format of the result data
     */
    @Override
    public int getFormat () {
        // Only the low nibble of byte 6 is used, so the result is 0 to 15. For example, 0x4A gives
        // 10.
        return (resultData[6] & 0x0F);
    }
    
    /**
     * The serial number is not extracted from the sense.
     * @return always an empty String
     */
    public String getSerialNumber () {
        return "";
    }
    
    public int getSubsystemID() {
        final byte[] ssid = new byte[] {resultData[20], resultData[21]};
        return ByteArrayConverter.buildIntFromTwoBytes(ssid);
    }
    
    public int getExceptionClass() {
        int exClass = ByteArrayConverter.convertByteToInt(resultData[22]);
        // High nibble of byte 22. For example, 0x35 gives exception class 3.
        exClass = exClass >> 4;
        return exClass;
    }
    
    public int getExceptionCode() {
        int exCode = ByteArrayConverter.convertByteToInt(resultData[22]);
        // The low nibble of byte 22 becomes the high part of a 12-bit code. For example, bytes
        // 0x35 and 0x07 give 0x507.
        exCode = exCode & 0xF;
        exCode = exCode << 8;
        exCode = exCode | ByteFunctions.convertUnsignedByteToInt(resultData[23]);
        return exCode;
    }
    
    public int getProgramActionCode() {
        return ByteArrayConverter.convertByteToInt(resultData[25]);
    }
    
    /**
     * Reads byte 28, the same byte as getOperatorMessageCode in the superclass.
     */
    public int getMessageCode() {
        return ByteArrayConverter.convertByteToInt(resultData[28]);
    }

        /**
         * Format F sense is treated as exception data carrying
         * Service Information Messages (SIM).
         * @return true if the sense format is F
         */
        public boolean isExceptionDataSIM() {
            return (getFormat()==0x0F);
        }
}
