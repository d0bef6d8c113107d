package com.ibm.ess.api.sense;

import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ByteFunctions;

/**
 * <p>This class is a wrapper around 32 bytes of 24-byte compatible sense data.</p>
 * 
 * <p>This class allows callers to examine the contents of the sense bytes and determine
 * the source of the error. The majority of digital bit settings may be examined 
 * by using the getByte() method which fetches the desired byte from the sense
 * and then receiving constant type bits from using the isXXXX() and getXXXX()
 * methods. For example, isFileProtected() returns a boolean indicating if bit
 * 5 of byte 1 is on (true) or off (false)</p>
 * 
 * <p>Sense bytes have had the Format bits (high nibble of byte 7) examined and a detailed
 * message datatype is represented. Access to the contents of this detailed
 * message is ultimately through the getDetailedReturnMessage() method. See
 * that method for more details.
 */
public final class ControlUnitSense extends CCWSense implements ControlUnitSenseConstants {

    /** caches the results from getDetailedReturnMessage(). */
    private DetailedReturnMessage returnMessage;

    /**
     * Construct an ControlUnitSense.
     * @param resultData A byte array of 32 bytes of sense data. It is not copied.
     * @throws IllegalArgumentException = if data length is not 32 or is 
     * not 24-byte compatible
     */
    public ControlUnitSense(byte [] resultData) throws IllegalArgumentException {
        super(resultData);
        // The superclass length check has already run, so byte 27 is always readable here.
        // ECKDSense has no such check and accepts either layout.
        if (!is24ByteCompatible()) {
            throw new IllegalArgumentException("The data is for an ECKD representation");
        }

    }

    /**
     * Are there any non-zero bytes in the 8 byte CSW Sense data
     * @param sense Sense data in near-CSW format
     * @return true if there are non-zero sense bytes
     * @throws NullPointerException if sense is null
     */
    public static boolean containsSenseData(byte[] sense) {
        if (sense == null) {
            throw new NullPointerException("Null sense parameter");
        }
        
        // Only the first 8 bytes are examined. A shorter array is scanned in full, and an empty
        // one yields false. Unlike the constructor, no length of 32 is required.
        final int arrLen = Math.min(sense.length, 8);
        for (int i=0; i<arrLen; i++) {
            if (sense[i] != 0) {
                return true;
            }
        }
        return false;
    }
    
    public boolean isRequestInhibitWrite() {
        return ByteFunctions.checkBitValue(resultData[2], 0);
    }
    
    public boolean isCorrectable() {
        return ByteFunctions.checkBitValue(resultData[2], 1);
    }
    
    public boolean isFirstLoggedError() {
        return ByteFunctions.checkBitValue(resultData[2], 2);
    }
    
    public boolean isEnvironmentalDataPresent() {
        return ByteFunctions.checkBitValue(resultData[2], 3);
    }

    public boolean isSenseForRemoteCopyServicesVolume() {
        return ByteFunctions.checkBitValue(resultData[2], 7);
    }
    
    public int getResidualCount() {
        return ByteArrayConverter.convertByteToInt(resultData[3]);
    }
    
    public int getLowCylinderAddress() {
        return ByteArrayConverter.convertByteToInt(resultData[5]);
    }
    
    public int getHeadAndHighCylinderAddress() {
        return ByteArrayConverter.convertByteToInt(resultData[6]);
    }
    
    /**
     * @return the sense format, taken from the high nibble of byte 7
     */
    @Override
    public int getFormat() {
        // Masking before the shift keeps the result in 0 to 15 whatever the sign of the converted
        // byte. For example, byte 7 = 0x2F gives format 2.
        return (ByteArrayConverter.convertByteToInt(resultData[7]) & 0xf0) >> 4;
    }
    
    public int getMessageCode() throws UnknownSenseFormatException {
        return getDetailedReturnMessage().getMessageCode();
    }
    
    public int getReasonCode() throws UnknownSenseFormatException {
        // A zero byte 7 is rejected before any format lookup. A format 0 sense therefore yields a
        // reason code only when the low nibble of byte 7 is non-zero. getMessageCode has no such
        // test.
        if (!isReasonCodeInBytesSevenAndEight()) {
            throw new UnknownSenseFormatException("Byte 7 was 00. Look at byte 0 bit 1.");
        }
        return getDetailedReturnMessage().getReasonCode();
    }
    
    private boolean isReasonCodeInBytesSevenAndEight() {

        if (resultData[7] == 0)
        {

            return false;

        }

        return true;

    }
    
    public String getAPIReasonMessageKey() throws UnknownSenseFormatException {
        return getDetailedReturnMessage().getAPIReasonMessageKey();
    }
    
    /**
     * Gets more detailed message.
     * @return The detailed message object. This object will be an 0, 2, 3, or 15
     * instance.
     * @throws UnknownSenseFormatException if the format is not 0, 2, 3, or 15
     */
    public DetailedReturnMessage getDetailedReturnMessage() throws UnknownSenseFormatException {

        // The message is built once and cached, and its type is fixed by byte 7 at the first
        // successful call. Its getters still read the shared array each time. An unknown format
        // caches nothing, so every call throws again.
        if (returnMessage == null)
        {

         //Determine what the Message SenseFormat is for the SenseData.

            int format = getFormat();
            
            // Cases are the format nibble, 0 to 15. The comments show the matching byte 7 value
            // with a zero low nibble.
            switch (format)
            {
                case 0:
                    
                //0x00 Program check message Sense Format

                    returnMessage = new ProgramCheckMessage();
                    
                    break;
                    
                case 2:
                    
                //0x20 ESS Equipment Check message Sense Format

                    returnMessage = new ESSEquipmentCheckMessage();
                    
                    break;
                    
                case 3:
                    
                //0x30 ESS Control Check message Sense Format

                    returnMessage = new ESSControlCheckMessage();
                    
                    break;
                    
                case 15:
                    
                //0xF0 Subsystem Data message sense Format

                    returnMessage = new SubsystemDataMessage();
                    
                    break;
                
                default:

                    throw new UnknownSenseFormatException("The format integer of " + format + " is not a known sense format");

            }

        }

        return returnMessage;
    }
    
    public int getProgramActionCode() {
        return ByteArrayConverter.convertByteToInt(resultData[25]);
    }
    
    public boolean isDuplexPairVolumeOrPPRCRemoteVolume() {
        return ByteFunctions.checkBitValue(resultData[26], 2);
    }
    
    public boolean isSecondaryDeviceOfDuplexPair() {
        return ByteFunctions.checkBitValue(resultData[26], 3);
    }
    
    public boolean isDeviceAddressValid() {
        return ByteFunctions.checkBitValue(resultData[27], 1);
    }

    public boolean isTrackAddressValid() {
        return ByteFunctions.checkBitValue(resultData[27], 2);
    }
    
    public boolean isCluster1() {
        return ByteFunctions.checkBitValue(resultData[27], 6);
    }
    
    /**
     * Inner class, so each message reads the enclosing sense's array rather than a copy.
     */
    public abstract class DetailedReturnMessage {
        public abstract int getFormat ();
        
        public int getMessageCode () {
            // This returns the whole of byte 7, format nibble included. For 0x2F it gives 47,
            // while getRawMessageCode gives 15.
            return ByteArrayConverter.convertByteToInt(resultData[7]);
        }
        
        public int getReasonCode () {
            return ByteArrayConverter.buildIntFromTwoBytes(new byte [] {resultData[7], resultData[8]});
        }

        public int getRawMessageCode () {
            return ByteArrayConverter.convertByteToInt(resultData[7]) & 0x0F;
        }
        
        public int getRawReasonCode () {
            return ByteArrayConverter.convertByteToInt(resultData[8]);
        }

        public String getAPIReasonMessageKey() {
            // Integer.toHexString drops leading zeros and uses lower case, so reason code 0x0A1B
            // gives "XXXXa1bE".
            return "XXXX" + Integer.toHexString(getReasonCode()) + "E";
        }

    }
    
    public final class ProgramCheckMessage extends DetailedReturnMessage {
        @Override
        public int getFormat() {
            return 0;
        }
        
        public int getBitMask() {
            return ByteArrayConverter.convertByteToInt(resultData[9]);
        }
        
        public int getPointerToInvalidParameterByte() {
            return ByteArrayConverter.buildIntFromTwoBytes(
                    new byte [] {resultData[10], resultData[11]});
        }
        
        /**
         * The pointer in bytes 10 and 11 is meaningful only when the bit mask in byte 9 is
         * non-zero.
         */
        public boolean isPointerToInvalidParameterByteValid() {
            return getBitMask() != 0;
        }
        
        public int getSSID() {
            return ByteArrayConverter.buildIntFromTwoBytes(
                    new byte [] {resultData[20], resultData[21]});
        }
        
        public int getFSC() {
            return ByteArrayConverter.buildIntFromTwoBytes(
                    new byte [] {resultData[22], resultData[23]});
        }
    }
    
    public final class ESSEquipmentCheckMessage extends DetailedReturnMessage {
        @Override
        public int getFormat() {
            return 2;
        }
    }
    
    public final class ESSControlCheckMessage extends DetailedReturnMessage {
        @Override
        public int getFormat() {
            return 3;
        }
    }
    
    public final class SubsystemDataMessage extends DetailedReturnMessage {
        @Override
        public int getFormat() {
            return 15;
        }
    }

}
