/*
 * Builds the command buffer for a PPRC thaw order at LSS level. The public building constructor
 * delegates to a private one, which creates the base buffer with sub-order 0x67 and the device
 * address as bytes. That private constructor writes an optional flag bit, both LSS numbers, both
 * box names and both SSIDs at fixed offsets, then trims the buffer to 32 bytes. The wrapping
 * constructor takes an existing buffer as it is and writes none of these fields. Every constructor
 * path assigns the final lssNumber exactly once, from the source LSS.
 */
package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.command.result.PPRCResult;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;

final public class PPRCThawCCW extends CCWBuffer
{
    public static final byte DSO_SUBORDER = 0x67;

    /**
     * This field is final, so it is set exactly once: in the private constructor on the building
     * path, or directly in the wrapping constructor.
     */
    private final int lssNumber;
    
    /**
     * This length is enough for the last field written, the target SSID at bytes 28-29.
     */
    private static final int DEFAULT_TRIM_VALUE = 32;
    
    public PPRCThawCCW( int[] options, 
                            String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID,
                            String targetBoxName, int targetLogicalSubsystem, int targetSSID,
                            int deviceAddress ) 
        throws CommandCreationException
    {
         // Always passes true, so every buffer built here is trimmed.
         this( true, 
                options, 
                sourceBoxName, sourceLogicalSubsystem, sourceSSID,
                targetBoxName, targetLogicalSubsystem, targetSSID,
                deviceAddress );
    }

    public PPRCThawCCW( int[] options, 
                            byte[] ccwBuffer, int ccwBufferActualSize, 
                            String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID,
                            String targetBoxName, int targetLogicalSubsystem, int targetSSID, 
                            int deviceAddress ) 
    {
        // The wrapping path calls no setters. Option 67, both LSS numbers, the box names and the
        // SSIDs are therefore never written into ccwBuffer, and only the device address reaches
        // the base class.
        super( 1, ccwBuffer, ccwBufferActualSize,
               options,
               ByteArrayConverter.buildByteArrayFromInteger(deviceAddress) );
        this.lssNumber = sourceLogicalSubsystem;
    }

    /**
     * Holds the shared build steps. The flag allows the trim to be skipped, although the only
     * caller shown passes true.
     */
    private PPRCThawCCW( boolean trimCCWBuffer, 
                             int[] options, 
                             String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID,
                             String targetBoxName, int targetLogicalSubsystem, int targetSSID,
                             int deviceAddress ) 
        throws CommandCreationException
    {
        super( 1, DSO_SUBORDER,
               options,
               ByteArrayConverter.buildByteArrayFromInteger(deviceAddress));
        // Every field is written before the trim so that no write falls outside the 32 bytes kept.
        setBytes( sourceBoxName, sourceLogicalSubsystem, sourceSSID,
                  targetBoxName, targetLogicalSubsystem, targetSSID );
        if ( trimCCWBuffer )
        {
            trimCCWBuffer( DEFAULT_TRIM_VALUE );
            Logger.info( this, "PPRCThawCCW", "CCW buffer trimmed to " + DEFAULT_TRIM_VALUE + " bytes" );
        }
        this.lssNumber = sourceLogicalSubsystem;

    }

    /**
     * The fields written are: source LSS at byte 2, source box name at bytes 4-13, source SSID at
     * bytes 14-15, target LSS at byte 16, target box name at bytes 18-27 and target SSID at bytes
     * 28-29. They do not overlap.
     */
    private void setBytes( String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID,
                           String targetBoxName, int targetLogicalSubsystem, int targetSSID ) 
        throws CommandCreationException
    {

        // Only option 67 sets bit 1 of byte 1. Without it, byte 1 keeps its base value.
        if ( this.hasOption( 67 ) )
        {
            this.setBitValue( 1, 1, true );
    	}

        // set lss
        this.setByteValue( 2, (byte)sourceLogicalSubsystem );
        Logger.info( this,"setBytes",
            "Byte 2 of ccw( source lss) has been set to " + sourceLogicalSubsystem );
        this.setByteValue( 16, (byte)targetLogicalSubsystem );
        Logger.info( this,"setBytes",
            "Byte 16 of ccw( target lss) has been set to " + targetLogicalSubsystem );

        try 
        {
            // Source information
            //boxname
            this.setBoxNameBytes( sourceBoxName, 10, 4 );
            Logger.info( this, "setBytes",
                "Byte 4-13 of ccw( source box) has been set to "+sourceBoxName );

            this.setSSIDBytes( sourceSSID, 14 );
            Logger.info( this, "setBytes",
                "Byte 14-15 of ccw( source ssid) has been set to "+sourceSSID );

            // Target information
            //boxname
            this.setBoxNameBytes( targetBoxName, 10, 18 );
            Logger.info( this, "setBytes",
                "Byte 18-27 of ccw( target box ) has been set to "+targetBoxName );

            this.setSSIDBytes( targetSSID, 28 );
            Logger.info( this, "setBytes",
                "Byte 28-29 of ccw( target ssid) has been set to "+targetSSID );
        }
        catch( UnsupportedEncodingException uee )
        {
            // Any encoding failure while writing a box name or SSID is logged, then rethrown as
            // CommandCreationException with the original as its cause, which stops construction.
            Logger.exception( this, "setBytes", uee );   
            throw new CommandCreationException( "UnsupportedEncodingException: " + uee.getMessage(), uee );  
        }
    }

    /**
     * Returns the source LSS from either constructor path.
     */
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
