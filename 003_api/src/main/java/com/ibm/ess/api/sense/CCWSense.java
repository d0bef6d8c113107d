package com.ibm.ess.api.sense;

import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ByteFunctions;

/**
 * <p>This class represents 32-bytes of I/O sense. It is this class that supports
 * the parsing of the I/O sense according to the predefined byte/bit contents.
 *
 */
public abstract class CCWSense {

    protected byte [] resultData;

    /**
     * 
     * @param resultData a 32-byte array containing the I/O sense
     * @throws IllegalArgumentException If the resultData parameter is not
     * exactly 32-bytes
     */
    public CCWSense(byte [] resultData) {
        // Validation runs before the field is set, so every instance holds exactly 32 bytes and
        // the fixed offsets below, up to 31, cannot go out of range.
        checkData (resultData);
        // The caller's array is kept, not copied, so later changes to it show through every
        // getter.
        this.resultData = resultData;
    }

    /**
     * Allows one to directly access a byte by offset
     * @param index the offset to the byte
     * @return the byte at the location
     */
    public byte getByte(int index) {
        // Valid offsets are 0 to 31; any other index raises ArrayIndexOutOfBoundsException.
        return resultData[index];
    }
    
    public boolean isCommandReject() {
        return ByteFunctions.checkBitValue(resultData[0], 0);
    }
    
    public boolean isInterventionRequired() {
        return ByteFunctions.checkBitValue(resultData[0], 1);
    }
    
    public boolean isBusOutParityCheck() {
        return ByteFunctions.checkBitValue(resultData[0], 2);
    }
    
    public boolean isEquipmentCheck() {
        return ByteFunctions.checkBitValue(resultData[0], 3);
    }
    
    public boolean isOverrun() {
        return ByteFunctions.checkBitValue(resultData[0], 5);
    }
    
    public boolean isIncompleteDomain() {
        return ByteFunctions.checkBitValue(resultData[0], 7);
    }
    
    public boolean isPermanentError() {
        return ByteFunctions.checkBitValue(resultData[1], 0);
    }
    
    public boolean isInvalidTrackFormat() {
        return ByteFunctions.checkBitValue(resultData[1], 1);
    }
    
    public boolean isEndOfCylinder() {
        return ByteFunctions.checkBitValue(resultData[1], 2);
    }
    
    public boolean isMessageToOperator() {
        return ByteFunctions.checkBitValue(resultData[1], 3);
    }
    
    public boolean isNoRecordFound() {
        return ByteFunctions.checkBitValue(resultData[1], 4);
    }
    
    public boolean isFileProtected() {
        return ByteFunctions.checkBitValue(resultData[1], 5);
    }
    
    public boolean isWriteInhibited() {
        return ByteFunctions.checkBitValue(resultData[1], 6);
    }
    
    public boolean isImpreciseEnding() {
        return ByteFunctions.checkBitValue(resultData[1], 7);
    }    
    
    public int getDevicePhysicalAddress() {
        return ByteArrayConverter.convertByteToInt(resultData[4]);
    }

    /**
     * Same bit as the static overload; ControlUnitSense refuses data where it is off.
     */
    public boolean is24ByteCompatible() {
        return ByteFunctions.checkBitValue(resultData[27], 0);
    }
    
    public int getOperatorMessageCode() {
        return ByteArrayConverter.convertByteToInt(resultData[28]);
    }
    
    /**
     * @return the format of the result data
     */
    public abstract int getFormat ();

    /**
     * Determines if a byte array of length 32 is a 24-byte compatible sense
     * @param resultData the byte result data to check
     * @return true if 24-byte compatible, judged by byte 27 bit 0
     */
    public static boolean is24ByteCompatible(byte[] resultData)
    {
        // Checked first so that a null or short array raises IllegalArgumentException instead of
        // failing at index 27.
        checkData(resultData);
        return ByteFunctions.checkBitValue(resultData[27], 0);
    }
    
    /**
     * Validates the result data
     * @param resultData The result data, must be an array of 32 bytes
     * @return true if resultData is of valid length
     * @throws IllegalArgumentException if resultData is null or not 32 bytes
     */
    private static boolean checkData(byte [] resultData) throws IllegalArgumentException{
        // Null is tested before length, so no NullPointerException escapes from here.
        if (resultData == null) {
            throw new IllegalArgumentException("Sense Data is null");
        } else if (resultData.length != 32) {
            throw new IllegalArgumentException("Sense Data is not of length 32");
        }
        
        return true;
    }

}
