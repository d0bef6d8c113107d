package com.ibm.ess.api.client.zos;

import com.ibm.ess.api.config.LSSConfig;
import com.ibm.ess.api.config.VolumeConfig;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ByteFunctions;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;

/**
 * Represents a volume element - 
 * This class exposes the information held in
 * a 48 byte volume block.
 * 
 */
public class ZOSVolumeElement {

        /** Class name. */
        public static final String CLASS_NAME = "ZOSVolumeElement";

        /** Used for converting Strings to EBCDIC. */
        public static final String EBCDIC_ENCODING = "Cp1047";
        
        /** Size in bytes of an element. **/
        public static final int ELEMENT_SIZE = 48;
        
        /** LSS Attributes **/
        private static final int LSS_START = 0;
        
        /**
         * Layout of the 48-byte block: 0 LSS, 1 CCA, 5 subchannel set, 6-7 device number, 8-11
         * cylinders, 12-15 track size, 16-17 tracks per cylinder, 18-23 volser, 24-31 type, 32
         * flags. Bytes 2-4 and 33-47 are not read here.
         */
        private static final int CCA_START = 1;
        private static final int SUBCHANNEL_SET_START = 5;
        private static final int DEVICE_NUMBER_START = 6;
        private static final int DEVICE_NUMBER_LENGTH = 2;
        private static final int NUM_CYLS_START = 8;
        private static final int NUM_CYLS_LENGTH = 4;
        private static final int TRACK_SIZE_START = 12;
        private static final int TRACK_SIZE_LENGTH = 4;
        private static final int TRACKS_PER_CYL_START = 16;
        private static final int TRACKS_PER_CYL_LENGTH = 2;
        private static final int VOLSER_START = 18;
        private static final int VOLSER_LENGTH = 6;
        private static final int TYPE_START = 24;
        private static final int TYPE_LENGTH = 8;

        /**
         * Compared against the trimmed type field, which is 8 characters wide.
         */
        private static final String TYPE_3390 = "3390";
        private static final String TYPE_3380 = "3380";

        private static final int FLAGS_BYTE_1 = 32;

        /**
         * Bit indexes within the flags byte at offset 32, passed to ByteFunctions.checkBitValue.
         */
        private static final int PAV_ALIAS_BIT = 0;
        private static final int SPACE_EFFICIENT_BIT = 1;

        /** Cached volser, read lazily from the array **/
        private String volser = null;
        /** Cached LSS, read lazily from the array */
        private int lss = -1;
        /**
         * -1 marks a field not yet read. lss and cca are filled on first access.
         */
        private int cca = -1;

        private final byte[] array;
        /**
         * Constructor - Creates a volume element from an array retrieved from the hardware
         * 
         * @param array
         *            Array to read attributes from.
         */
        public ZOSVolumeElement(byte[] array) {

            if (null == array) {
                throw new IllegalArgumentException("Byte array is null");
            }

            // The size must be exactly 48, so every fixed offset up to 32 lies inside the array.
            if (array.length != ELEMENT_SIZE) {
                throw new IllegalArgumentException("Byte array is incorrect; expected: "
                        + ELEMENT_SIZE + ", found: " + array.length);
            }

            // The caller's array is kept, not copied. Later writes to it show in the uncached
            // getters but not in volser, LSS or CCA once they have been read.
            this.array = array;
            volser = null;
            lss = -1; // the default value of -1 indicates it was/has not been set
            cca = -1; // because negative numbers are not working CCAs
        }

        /**
         * Attempts to retrieve the LSS Index for the element.
         * 
         * @return int representing SSDM index for this element.
         */
        public int getLSS() {
            if (-1 == this.lss) {
                this.lss = ByteArrayConverter.convertByteToInt(this.array[LSS_START]);
            }
            return this.lss;
        }

        /**
         * Retrieves the CCA Index for the element.
         * 
         * @return int representing SSDM index for this element.
         */
        public int getCCA() {
            if (-1 == this.cca) {
                this.cca = ByteArrayConverter.convertByteToInt(this.array[CCA_START]);
            }
            return this.cca;
        }

        public int getSubchannelSet() {
            // Read on every call and not cached, unlike LSS and CCA.
            int subchannelSet = ByteArrayConverter.convertByteToInt(this.array[SUBCHANNEL_SET_START]);
            return subchannelSet;
        }
        
        /**
         * Retrieves the device number of the volume.
         * 
         * @return device address for the volume (UCB Address)
         */
        public int getDeviceNumber() {
            byte[] deviceNumberBytes = new byte[DEVICE_NUMBER_LENGTH];
            System.arraycopy(array, DEVICE_NUMBER_START, deviceNumberBytes, 0, DEVICE_NUMBER_LENGTH);
            // Bytes 6-7 combined by ByteArrayConverter.
            return ByteArrayConverter.buildIntFromTwoBytes(deviceNumberBytes);
        }
        
        /**
         * Returns the number of logical cylinders of the volume.
         * 
         * @return the number of logical accessible cylinders on the volume (LVOLUME: Logical Volume
         *         Capacity)
         */
        public int getLogicalNumberOfCylinders() {
            byte[] numCylsBytes = new byte[NUM_CYLS_LENGTH];
            System.arraycopy(array, NUM_CYLS_START, numCylsBytes, 0, NUM_CYLS_LENGTH);
            return ByteArrayConverter.buildIntegerFromByteArray(numCylsBytes);
        }

        /**
         * Retrieves the logical volume track size
         * 
         * @return Number of bytes per track (LPTRACK: Logical Track Size, 0 if volume does not have count
         *         key data)
         */
        public int getLogicalVolumeTrackSize() {
            byte[] trackSizeBytes = new byte[TRACK_SIZE_LENGTH];
            System.arraycopy(array, TRACK_SIZE_START, trackSizeBytes, 0, TRACK_SIZE_LENGTH);
            return ByteArrayConverter.buildIntegerFromByteArray(trackSizeBytes);
        }

      
        /**
         * Returns the number of logical tracks / cylinder of the volume.
         * 
         * @return Logical number of tracks / cylinder of the volume (LCYLTRK: Logical number of tracks
         *         / cylinder)
         */
        public int getTracksPerCylinder() {
            byte[] trackSizeBytes = new byte[TRACKS_PER_CYL_LENGTH];
            System.arraycopy(array, TRACKS_PER_CYL_START, trackSizeBytes, 0, TRACKS_PER_CYL_LENGTH);
            return ByteArrayConverter.buildIntFromTwoBytes(trackSizeBytes);
        }
        
        /**
         * Retrieves the Volser for the volume, cut at the first null character.
         * 
         * @return String representing Volume Serial (LVOLID: Logical Volume Serial Number)
         * @throws UnsupportedEncodingException
         *             if EBCDIC encoding is not supported.
         */
        public String getVolser() throws UnsupportedEncodingException {
            if (null == volser) {
                byte[] volserBytes = new byte[VOLSER_LENGTH];
                System.arraycopy(array, VOLSER_START, volserBytes, 0, VOLSER_LENGTH);
                // Decoded from EBCDIC (Cp1047), which throws UnsupportedEncodingException if the
                // JVM lacks that charset.
                volser = new String(volserBytes, EBCDIC_ENCODING);
                // Cuts at the first NUL. After the substring, the loop bound shrinks to i, so the
                // loop ends. An all-NUL field gives "", and trailing spaces are kept.
                for (int i = 0; i < volser.length(); i++) {
                    if ('\0' == volser.charAt(i)) {
                        volser = volser.substring(0, i);
                    }
                }
            }
            return volser;
        }

        /**
         * Retrieves the device Type (Example "3390")
         * 
         * @return String representing DASD device type (LDVTYPE)
         * @throws UnsupportedEncodingException
         *             if EBCDIC encoding is not supported.
         */
        public String getType() throws UnsupportedEncodingException {
            byte[] typeBytes = new byte[TYPE_LENGTH];
            System.arraycopy(array, TYPE_START, typeBytes, 0, TYPE_LENGTH);
            // Returned untrimmed, 8 characters wide. getIntTypeFromType trims it before comparing.
            return new String(typeBytes, EBCDIC_ENCODING);
        }

        /**
         * Lets the user know whether or not this volume is a PAV alias
         * 
         * @return true if this volume is a PAV alias
         */
        public boolean isPavAlias() {
            byte flags = array[FLAGS_BYTE_1];
            return ByteFunctions.checkBitValue(flags, PAV_ALIAS_BIT);
        }

        /**
         * Lets the user know whether or not this volume is track space efficient
         * 
         * @return true if this volume is track space efficient
         */
        public boolean isTrackSpaceEfficient() {
            byte flags = array[FLAGS_BYTE_1];
            return ByteFunctions.checkBitValue(flags, SPACE_EFFICIENT_BIT);
        }
        
        /**
         * Lets the user know whether or not this volume is extent space efficient
         * 
         * @return always false
         */
        public boolean isExtentSpaceEfficient() {
            // Always false. No flag bit is read for this.
            return false;
        }

        /**
         * Returns this volume element in a string for debug procedures
         * 
         * @return This volume element attributes as a string.
         */
        @Override
        public String toString() {
            String METHOD_NAME = "toString()";

            StringBuffer sb = new StringBuffer("Volume Element: ");

            // If the encoding fails, volser and type are left out, but the numeric fields below
            // are still appended.
            try {
                sb.append("Volser: ").append(
                        this.getVolser().equals("\0\0\0\0\0\0") ? "      " : this.getVolser())
                        .append(", ");
                sb.append("Type: ").append(this.getType()).append(", ");
            } catch (UnsupportedEncodingException uee) {
                Logger.exception(this, METHOD_NAME, uee);
            }
            
            // Pads to two lowercase hex digits, so 10 prints as "0a" and 0x1F as "1f".
            sb.append("LSS: 0x")
            .append(getLSS() >= 16 ? Integer.toHexString(getLSS()) : "0"+Integer.toHexString(getLSS()))
            .append(", ");

            sb.append("CCA: 0x")
            .append(getCCA() >= 16 ? Integer.toHexString(getCCA()) : "0"+Integer.toHexString(getCCA()))
            .append(", ");
            
            sb.append("DeviceNumber: 0x").append(Integer.toHexString(this.getDeviceNumber()))
                    .append(", ");
            sb.append("LogicalNumberOfCylinders: ").append(this.getLogicalNumberOfCylinders())
                    .append(", ");
            sb.append("LogicalVolumeTrackSize: ").append(this.getLogicalVolumeTrackSize())
                    .append(", ");
            sb.append("SubchannelSet: ").append(this.getSubchannelSet()).append(", ");
            sb.append("TracksPerCylinder: ").append(this.getTracksPerCylinder()).append(", ");
            sb.append("isPav: ").append(this.isPavAlias()).append(", ");
            sb.append("isSpaceEfficient: ").append(this.isTrackSpaceEfficient());
            
            return sb.toString();
        }
        
        /**
         * Converts this ZOSVolumeElement into a VolumeConfig object.
         * 
         * @param parentConfig
         *            Parent LSSConfig for this ZOSVolumeElement.
         * @param manufacturer Manufacturer of volume.
         * @return VolumeConfig object that may be added to the LSSConfig object.
         * @throws UnsupportedEncodingException If encoding is unsupported.
         */
        public VolumeConfig toVolumeConfig(LSSConfig parentConfig, String manufacturer) throws UnsupportedEncodingException {
            // The volser is passed for two parameters. Encoding failures from getVolser or getType
            // propagate to the caller.
            VolumeConfig volumeConfig = new VolumeConfig(parentConfig, 
                    getCCA(),                   
                    getVolser(), 
                    getVolser(),
                    getIntTypeFromType(getType()), 
                    getLogicalNumberOfCylinders(), 
                    isPavAlias(), 
                    isAliasSetFromStorage(), 
                    isTrackSpaceEfficient(), 
                    isExtentSpaceEfficient(), 
                    isZAttached(), 
                    manufacturer);
            return volumeConfig;
        }
        
        /**
         * Constant true, passed to VolumeConfig.
         */
        private boolean isAliasSetFromStorage() {
            return true;
        }

        /**
         * Constant true, passed to VolumeConfig.
         */
        private boolean isZAttached() {
            return true; 
        }

        /**
         * If the device type is supported, convert the type string to an int value. Currently supported
         * values are 3380, and 3390.
         * 
         * @param type
         *            Device type.
         * @return Integer representation of the device type (30 for 3380, 31 for 3390). 25 is
         *         returned for unknown values.
         * @throws IllegalArgumentException Thrown if type is null. 
         */
        private static int getIntTypeFromType(String type) throws IllegalArgumentException {
            String METHOD_NAME = "getIntTypeFromType";
            if (type == null) {
                throw new IllegalArgumentException("Type is null");
            }
            // Trimming lets the padded 8-character field match, so "3390    " gives 31. Any other
            // value is logged and mapped to 25.
            String trimmedType = type.trim();
            if (trimmedType.equals(TYPE_3380)) {
                return 30;
            } else if (trimmedType.equals(TYPE_3390)) {
                return 31;
            } else{
                Logger.warn(CLASS_NAME, METHOD_NAME, "Unexpected value in type field:" + type);
                return 25; 
            }
        }
}
