/*
 * Encodes a PPRC suspend order for one volume pair on top of PPRCPairCommandCCW. The base receives
 * sub-order 0x63, a length of 40, and the pair's box names, LSS, volume and SSID values. Each
 * constructor then chooses the LSS to report: the target LSS when option 1 is present, otherwise
 * the source LSS. It then sets flag bits in byte 1 from the options and the device type. The
 * wrapping constructor applies the same bits to a buffer it did not build.
 */
package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.options.PPRCSuspendOptions;
import com.ibm.ess.api.command.result.PPRCResult;
import com.ibm.ess.api.tools.Logger;

final public class PPRCSuspendCCW extends PPRCPairCommandCCW implements PPRCSuspendOptions
{
    /**
     * This is the sub-order the building constructor hands to PPRCPairCommandCCW.
     */
    public static final byte DSO_SUBORDER = 0x63;

    private static final int PPRC_FLAGS_BYTE_1 = 1;

    /**
     * Both constructors replace -1 with the target or source LSS before they return.
     */
    private int lssNumber = -1;
    /**
     * This length is only passed to the base constructor; this class never calls trimCCWBuffer
     * itself.
     */
    private static final int TRIM_VALUE = 40;

      public PPRCSuspendCCW( int[] options, 
                                 String sourceBoxName, int sourceLogicalSubsystem, int sourceVolumeID, int sourceSSID,
                                 String targetBoxName, int targetLogicalSubsystem, int targetVolumeID, int targetSSID, 
                                 int sourceLssDeviceType ) 
        throws CommandCreationException
    {
        super( options, 
                   TRIM_VALUE, DSO_SUBORDER,
                   sourceBoxName, sourceLogicalSubsystem, sourceVolumeID, sourceSSID,
                   targetBoxName, targetLogicalSubsystem, targetVolumeID, targetSSID);
        
        // Option 1 moves the reported LSS to the target side, matching the issue-to-secondary bit
        // that setOptions sets for the same option.
        if ( hasOption( 1 ))
        {
            this.lssNumber = targetLogicalSubsystem;
        }
        else
        {
            this.lssNumber = sourceLogicalSubsystem;
        }

        // This must run after the base constructor so that the bits land in the buffer it built.
        setOptions( sourceLssDeviceType);
        
    }

    public PPRCSuspendCCW( int[] options, 
                               byte[] ccwBuffer, int ccwBufferActualSize, 
                               String sourceBoxName, int sourceLogicalSubsystem, int sourceVolumeID, int sourceSSID,
                               String targetBoxName, int targetLogicalSubsystem, int targetVolumeID, int targetSSID, 
                               int sourceLssDeviceType ) 
    {
        super( options, 
                   ccwBuffer, ccwBufferActualSize, 
                   sourceBoxName, sourceLogicalSubsystem, sourceVolumeID, sourceSSID,
                   targetBoxName, targetLogicalSubsystem, targetVolumeID, targetSSID);

        // The rule is the same as in the building constructor, so a wrapped buffer reports the LSS
        // in the same way.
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
     * Sets bits and never clears them, and sets bit 6 on every call. For example, options {1, 2}
     * with device type 2 set bits 1, 2, 5 and 6 of byte 1. No options with device type 1 set only
     * bit 6.
     */
    private void setOptions( int sourceLssDeviceType )
    {
        if ( this.hasOption( 1 ) )
        {
            this.setBitValue( PPRC_FLAGS_BYTE_1, 1, true );
            Logger.info( this, "setOptions", "Bit 1 of Byte 1 (issue command to secondary) has been set." );
        }

        // set suspension time
        if ( this.hasOption( 2 ) )
        {
            this.setBitValue( PPRC_FLAGS_BYTE_1,2,true );
            Logger.info( this, "setOptions",
                "Bit 2 of Byte 1 (suspension time) has been set." );
        }

        // set suspension order
        this.setBitValue( PPRC_FLAGS_BYTE_1,6,true );
        Logger.info( this, "setOptions",
            "Bit 6 of Byte 1 (Suspension order) has been set." );

        // Only device type 2 sets bit 5.
        if (sourceLssDeviceType == 2) {
            this.setBitValue(PPRC_FLAGS_BYTE_1, 5, true);
            Logger.info( this, "setOptions",
            "Bit 0 of Byte 1 (volume is fixed block device) has been set.");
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
