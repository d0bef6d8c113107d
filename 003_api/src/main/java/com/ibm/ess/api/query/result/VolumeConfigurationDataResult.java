package com.ibm.ess.api.query.result;

import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.ByteFunctions;
import com.ibm.ess.api.tools.Logger;

import java.util.ArrayList;
import java.util.List;

/***************************************************************************
 * This class represents the result of a query for sub-system information.<BR>
 * <P>
 * An instance of this class will be provided in response to a query.
 * </P>
 *
 * 
 **************************************************************************/
public final class VolumeConfigurationDataResult extends
        ReadSubSystemDataResult
{
    /**
     * Entry layout: byte 0 holds the status bits, byte 2 the LSS, byte 3 the volume number, bytes
     * 4 and 5 the SSID, byte 6 the volser check and bytes 8 to 13 the volser.
     */
    private static final int NUMBER_BYTE_PER_VOLUME = 14;

    // Bit numbers within status byte B0 of each volume entry.
    // bit 0: volume is installed (i.e. is configured)
    // bit 1: clear means CKD volume
    // bit 2: volume is in FC state
    // bit 3: volume is a base volume
    // bit 4: volume is FB mapped to CKD
    // bit 5: clear means volume serial number is valid
    // bit 6: volume is long busy
    private static final int BIT_B0_IS_INSTALLED = 0;
    private static final int BIT_B0_IS_CKD = 1;
    private static final int BIT_B0_IN_FC_STATE = 2;
    private static final int BIT_B0_IS_BASE = 3;
    private static final int BIT_B0_IS_FB_MAPPED = 4;
    private static final int BIT_B0_IS_VOLSER_VALID = 5;
    private static final int BIT_B0_IS_LONG_BUSY = 6;

    private static final int BYTE_VALUE_LSS_NUMBER = 2;
    private static final int BYTE_VALUE_VOLUME_NUMBER = 3;
    private static final int BYTE_VALUE_SSID = 4;
    /**
     * Offset 6 is the volser check byte. The serial itself starts at offset 8.
     */
    private static final int BYTE_VALUE_VOLSER_CHECK = 6;
    private static final int BYTE_VALUE_VOLUME_SERIAL = 8;
    /**
     * Six bytes starting at offset 8 end at offset 13, the last byte of the 14-byte entry.
     */
    private static final int VALUE_LENGTH_VOLUME_SERIAL = 6;

    /**
     * Create an instance of a VolumeConfigurationDataResult.
     * 
     * @param returnCode
     *            int value representing the CCW return code.
     * @param responseData
     *            byte array containing the response data from the query.
     * 
     **************************************************************************/
    public VolumeConfigurationDataResult( int returnCode,
            byte[] responseData )
    {
        super( returnCode, responseData );
    }

    /**
     * Extracts the configuration data of all installed volumes from the
     * response data (14 bytes per volume).
     * 
     * @return VolumeConfigData[] List of volume configuration data
     *         found for the given subsystem image
     */
    public final VolumeConfigurationDataResult.VolumeConfigData[] getVolumeConfigData(
    )
    {
        // A nonzero return code yields an empty array, never null, and the response bytes are not
        // read.
        if ( getReturnCode() != 0 )
        {
            return new VolumeConfigurationDataResult.VolumeConfigData[0];
        }

        byte[] responseData = getResponseData( );
        // All 256 slots are scanned, so the status byte at 255 * 14 = 3570 is always read. An
        // installed last slot reads up to byte 3583, so the buffer then needs 3584 bytes.
        List volList = new ArrayList( 256 );

        // Loop for all volumes
        for ( int vol = 0; vol < 256; vol++ )
        {
            // For example, slot 3 starts at offset 42 and spans bytes 42 to 55.
            int offset = vol * NUMBER_BYTE_PER_VOLUME;
            // Check if this bit says the volume is installed (ie. configured)
            if ( ByteFunctions.checkBitValue( responseData[offset],
                        BIT_B0_IS_INSTALLED ) )
            {
                // Slots without the installed bit are skipped entirely. The result therefore holds
                // only installed volumes, in slot order, and an array index is not a slot number.
                boolean isCKD = false;
                boolean isInFCState = false;
                boolean isVolumeBase = false;
                boolean isFBMappedToCKD = false;
                boolean isVolumeSerialValid = false;
                boolean isVolumeLongBusy = false;
                int lssNumber = -1;
                int volumeNumber = -1;
                int ssid = -1;
                // This text is kept when the serial is not valid, the volume is not CKD, or
                // decoding fails.
                String volumeSerial = "undefined";

                // Check CKD bit (clear means CKD)
                if ( !ByteFunctions.checkBitValue( responseData[offset],
                            BIT_B0_IS_CKD ) )
                {
                    isCKD = true;
                }

                // Check In FC State bit
                if ( ByteFunctions.checkBitValue( responseData[offset],
                            BIT_B0_IN_FC_STATE ) )
                {
                    isInFCState = true;
                }

                // Check Volume Base bit
                if ( ByteFunctions.checkBitValue( responseData[offset],
                            BIT_B0_IS_BASE ) )
                {
                    isVolumeBase = true;
                }

                // Check FB Mapped To CKD
                if ( ByteFunctions.checkBitValue( responseData[offset],
                            BIT_B0_IS_FB_MAPPED ) )
                {
                    isFBMappedToCKD = true;
                }

                // Check Volume Serial Valid (clear means valid)
                if ( !ByteFunctions.checkBitValue( responseData[offset],
                            BIT_B0_IS_VOLSER_VALID ) )
                {
                    isVolumeSerialValid = true;
                }

                // Check Volume Long Busy
                if ( ByteFunctions.checkBitValue( responseData[offset],
                            BIT_B0_IS_LONG_BUSY ) )
                {
                    isVolumeLongBusy = true;
                }
                // Get the LSSNumber as an integer
                lssNumber = ByteArrayConverter.convertByteToInt( responseData[offset
                        + BYTE_VALUE_LSS_NUMBER] );

                // Get the volume number as an integer
                volumeNumber = ByteArrayConverter.convertByteToInt( responseData[offset
                        + BYTE_VALUE_VOLUME_NUMBER] );

                // Get the two byte ssid of the volume
                int ssidOffset = offset + BYTE_VALUE_SSID;

                // The SSID is built from entry bytes 4 and 5, in that order.
                ssid = ByteArrayConverter.buildIntFromTwoBytes( new byte[] {
                        responseData[ssidOffset], responseData[ssidOffset + 1]
                        } );
                // Get VOLSER (if defined and if ckd)
                if ( isVolumeSerialValid && isCKD )
                {
                    byte[] volserBytes = new byte[VALUE_LENGTH_VOLUME_SERIAL];
                    System.arraycopy( responseData,
                            offset + BYTE_VALUE_VOLUME_SERIAL,
                            volserBytes,
                            0,
                            VALUE_LENGTH_VOLUME_SERIAL );
                    try
                    {
                        // cp037 is an EBCDIC code page. If the JVM cannot decode it, the exception
                        // is logged and the serial stays "undefined" instead of failing the whole
                        // query.
                        volumeSerial = new String( volserBytes,
                                "cp037" );
                    }
                    catch ( Exception ex )
                    {
                        Logger.exception( this,
                                "getVolumeConfigData",
                                ex );
                    }
                }

                // VolumeConfigData is an inner class, not a static one. Each instance therefore
                // holds a reference to this enclosing result.
                VolumeConfigData configData = 
                    new VolumeConfigData(
                            isCKD,
                            isInFCState,
                            isVolumeBase,
                            isFBMappedToCKD,
                            isVolumeSerialValid,
                            isVolumeLongBusy,
                            lssNumber,
                            volumeNumber,
                            ssid,
                            volumeSerial);
                volList.add( configData);
            }
        }
        // The typed array argument makes toArray return VolumeConfigData[], so the cast holds.
        return (VolumeConfigData[]) volList.toArray( new VolumeConfigData[volList.size()] );
    }

    /**
     * This class is holder for configuration information returned from an ESS.
     * 
     *
     **************************************************************************/
    public final class VolumeConfigData extends Object
    {
        /** Was CKD volume */
        private final boolean isCKD;
        /** Volume is in FC state */
        private final boolean isInFCState;
        /** Volume is a base volume */
        private final boolean isVolumeBase;
        /** Was FB mapped to CKD */
        private final boolean isFBMappedToCKD;
        /** Volume serial is valid */
        private final boolean isVolumeSerialValid;
        /** Volume is long busy */
        private final boolean isVolumeLongBusy;
        /** The lss number */
        private final int lssNumber;
        /** The volume number */
        private final int volumeNumber;
        /** The subsystem id */
        private final int ssid;
        /** The (max six bytes) volser (if format appears ckd, if valid is true) */
        private final String volumeSerial;

        /**
         * Create an instance of the VolumeConfigData
         * 
         * @param isCKD
         *            true if volume is configured as CKD at base level (may be
         *            mapped to fb)
         * @param isInFCState
         *            true if the volume is in FC state
         * @param isVolumeBase
         *            true if is base volume
         * @param isFBMappedToCKD
         *            true if is FB volume mapped to CKD
         * @param isVolumeSerialValid
         *            true for a formatted volume, as VOLSER may be valid even
         *            for a ATA or FB device
         * @param isVolumeLongBusy
         *            true if the volume is long busy
         * @param lssNumber
         *            The lss number for this volume
         * @param volumeNumber
         *            The volume number in the subsystem, range 00 to ff.
         * @param ssid
         *            The SubSystemId "owning" this volume
         * @param volumeSerial
         *            If volser is valid, the volser for a CKD device, 6 bytes,
         *            always EBCDIC.
         *  
         */
        protected VolumeConfigData( boolean isCKD, // byte 0: bit 1
                boolean isInFCState, // byte 0: bit 2
                boolean isVolumeBase, // byte 0: bit 3
                boolean isFBMappedToCKD, // byte 0: bit 4
                boolean isVolumeSerialValid, // byte 0: bit 5
                boolean isVolumeLongBusy, // byte 0: bit 6
                int lssNumber, // byte 2
                int volumeNumber, // byte 3
                int ssid, // bytes 4 + 5
                String volumeSerial )
        {
            // set local variables for later access

            super( );
            this.isCKD = isCKD;
            this.isInFCState = isInFCState;
            this.isVolumeBase = isVolumeBase;
            this.isFBMappedToCKD = isFBMappedToCKD;
            this.isVolumeSerialValid = isVolumeSerialValid;
            this.isVolumeLongBusy = isVolumeLongBusy;
            this.lssNumber = lssNumber;
            this.volumeNumber = volumeNumber;
            this.ssid = ssid;
            this.volumeSerial = volumeSerial;
        }

        /*************************************************************************
         * isCKD
         * 
         * @return isCKD indicates type of the disk: CKD or FB.
         ************************************************************************/
        public final boolean isCKD( )
        {
            return isCKD;
        }

        /*************************************************************************
         * isInFCState
         * 
         * @return isInFCState indicates if the volume is in FC state.
         ************************************************************************/
        public final boolean isInFCState( )
        {
            return isInFCState;
        }

        /*************************************************************************
         * isVolumeBase
         * 
         * @return isVolume Base indicates the type of volume: Base or alias.
         ************************************************************************/
        public final boolean isVolumeBase( )
        {
            return isVolumeBase;
        }

        /*************************************************************************
         * isFBMappedToCKD
         * 
         * @return isFBMappedToCKD indicates whether the FB volume is mapped to CKD.
         ************************************************************************/
        public final boolean isFBMappedToCKD( )
        {
            return isFBMappedToCKD;
        }

        /*************************************************************************
         * isVolumeSerialValid
         * 
         * @return isVolumeSerialValid indicates true a formatted volume, as
         *         VOLSER may be valid even for a ATA or FB device.
         ************************************************************************/
        public final boolean isVolumeSerialValid( )
        {
            return isVolumeSerialValid;
        }

        /*************************************************************************
         * isVolumeLongBusy
         * 
         * @return isVolumeLongBusy true if this volume is long busy.
         ************************************************************************/
        public final boolean isVolumeLongBusy( )
        {
            return isVolumeLongBusy;
        }

        /*************************************************************************
         * getLssNumber
         * 
         * @return lssNumber The LSS (logical subsystem) number for this volume.
         * ************************************************************************/
        public final int getLssNumber( )
        {
            return lssNumber;
        }

        /*************************************************************************
         * getVolumeNumber
         * 
         * @return volumeNumber The volume number in the subsystem, range 00 to ff.
         ************************************************************************/
        public final int getVolumeNumber( )
        {
            return volumeNumber;
        }

        /*************************************************************************
         * getLUN
         * 
         * @return the Logical Unit Number (LUN) for this Volume consisting of
         *         the lss number + volume number.
         ************************************************************************/
        public final String getLUN( )
        {
            // Each number is narrowed to one byte, so only its low 8 bits reach the LUN string.
            return ByteArrayConverter.buildByteArrayString( new byte[] {
                    (byte) lssNumber, (byte) volumeNumber
                    } );
        }

        /*************************************************************************
         * getSsid
         * 
         * @return the SubSystem Id (ssid) for this Volume.
         ************************************************************************/
        public final int getSsid( )
        {
            return ssid;
        }

        /*************************************************************************
         * getVolumeSerial
         * 
         * @return the volume serial, or "undefined" if not available.
         ************************************************************************/
        public final String getVolumeSerial( )
        {
            return volumeSerial;
        }

        /*************************************************************************
         * toString
         * 
         * @return string containing information on the volume.
         ************************************************************************/
        @Override
        public final String toString( )
        {
            // The SSID is printed in lowercase hex without leading zeros, so 0x0A01 appears as
            // "a01".
            return new StringBuffer().append( getLUN() ).append( ":SSID=" ).append( Integer.toHexString( ssid ) ).append( ":VOLSER=" ).append( volumeSerial ).append( ":isCKD=" ).append( isCKD ).append( ":isInFCState=" ).append( isInFCState ).append( ":isVolumeBase=" ).append( isVolumeBase ).append( ":isFBMappedToCKD=" ).append( isFBMappedToCKD ).append( ":isVolumeSerialValid=" ).append( isVolumeSerialValid ).append( ":isVolumeLongBusy=" ).append( isVolumeLongBusy ).toString();
        }
    }
}
