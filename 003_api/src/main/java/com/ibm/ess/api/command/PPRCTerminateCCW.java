/*
 * Encodes a PPRC terminate order for one volume pair on top of PPRCPairCommandCCW, using sub-order
 * 0x64 and a 32-byte length. The building constructor also trims the buffer to 32 bytes. Both
 * constructors report the target LSS when option 1 is present and the source LSS otherwise, then
 * set bits in byte 1. Unlike the suspend order, no bit is set unconditionally.
 */
package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.PPRCTerminateOptions;
import com.ibm.ess.api.command.result.PPRCResult;
import com.ibm.ess.api.tools.Logger;

final public class PPRCTerminateCCW extends PPRCPairCommandCCW implements PPRCTerminateOptions
{
    public static final byte DSO_SUBORDER = 0x64;

    private static final int PPRC_FLAGS_BYTE_1 = 1;

    /**
     * Both constructors overwrite the -1 initial value before they return.
     */
    private int lssNumber = -1;
    /**
     * This length is passed to the base constructor and is also used for the explicit trim in the
     * building constructor.
     */
    private static final int TRIM_VALUE = 32;

    public PPRCTerminateCCW( int[] options, 
                                 String sourceBoxName, int sourceLogicalSubsystem, int sourceVolumeID, int sourceSSID,
                                 String targetBoxName, int targetLogicalSubsystem, int targetVolumeID, int targetSSID, 
                                 int sourceLssDeviceType ) 
        throws CommandCreationException
    {

        super( options, 
                   TRIM_VALUE, DSO_SUBORDER,
                   sourceBoxName, sourceLogicalSubsystem, sourceVolumeID, sourceSSID,
                   targetBoxName, targetLogicalSubsystem, targetVolumeID, targetSSID);
        // Trimming happens before setOptions, which is safe because setOptions writes only byte 1.
        trimCCWBuffer(TRIM_VALUE); // trim down to 32 bytes
        if ( hasOption( 1 ))
        {
            this.lssNumber = targetLogicalSubsystem;
        }
        else
        {
            this.lssNumber = sourceLogicalSubsystem;
        }
        
        setOptions( sourceLssDeviceType);
        
    }

    /**
     * Wraps an existing buffer. It is not trimmed, so it keeps whatever length ccwBufferActualSize
     * describes.
     */
    public PPRCTerminateCCW( int[] options, 
                               byte[] ccwBuffer, int ccwBufferActualSize, 
                               String sourceBoxName, int sourceLogicalSubsystem, int sourceVolumeID, int sourceSSID,
                               String targetBoxName, int targetLogicalSubsystem, int targetVolumeID, int targetSSID, 
                               int sourceLssDeviceType ) 
    {
        super( options, 
                   ccwBuffer, ccwBufferActualSize, 
                   sourceBoxName, sourceLogicalSubsystem, sourceVolumeID, sourceSSID,
                   targetBoxName, targetLogicalSubsystem, targetVolumeID, targetSSID);

        if ( hasOption( 1 ))
        {
            this.lssNumber = targetLogicalSubsystem;
        }
        else
        {
            this.lssNumber = sourceLogicalSubsystem;

        }

        setOptions( sourceLssDeviceType );
    }

    /**
     * Sets bits only and clears none. Option 1 sets bit 1, option 2 sets bit 2, and device type 2
     * sets bit 5, all in byte 1. For example, options {2} with device type 2 set bits 2 and 5. An
     * empty options array with any other device type leaves byte 1 as the base wrote it.
     */
    private void setOptions( int sourceLssDeviceType )
    {

        if ( this.hasOption( 1 ) )
        {
            this.setBitValue( PPRC_FLAGS_BYTE_1, 1, true );
            Logger.info( this, "setOptions", "issue command to secondary bit has been set");
        }

        if ( this.hasOption( 2 ) )
        {
            this.setBitValue( PPRC_FLAGS_BYTE_1, 2, true );
            Logger.info( this, "setOptions", "global terminate bit has been set");
        }

        if ( sourceLssDeviceType == 2)
        {
            this.setBitValue( PPRC_FLAGS_BYTE_1, 5, true );
            Logger.info( this, "setOptions", "message required bit has been set");
        }

    }

    @Override
    public int getLSSNumber()
    {
        return lssNumber;
    }

    @Override
    public CCWReturn buildResultData( int translatedRC, byte[] returnedBufferData )
    {
        return new PPRCResult( translatedRC, returnedBufferData );
    }

}
