/*
 * Thaws PPRC at the LSS level through the PPRCBufferForLSS base class, which receives box names,
 * LSS numbers, SSIDs, a device address and a throttle flag, but no volume IDs. Two createCCW
 * overrides return a PPRCThawCCW. One builds a new 32-byte buffer; the other wraps an existing
 * buffer of the given size and leaves its contents as they are.
 */
package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;

public class PPRCThaw extends PPRCBufferForLSS
{
    /**
     * All arguments are passed to the base unchanged, with no option checks here.
     */
    public PPRCThaw( int[] options, 
                     String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID,
                     String targetBoxName, int targetLogicalSubsystem, int targetSSID,
                     int deviceAddress, boolean throttle )
        throws CommandCreationException
    {
        super( options, 
               sourceBoxName, sourceLogicalSubsystem, sourceSSID, 
               targetBoxName, targetLogicalSubsystem, targetSSID,
               deviceAddress, throttle );
    }

    @Override
    protected CCWBuffer createCCW( int[] options, 
                                   String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID,
                                   String targetBoxName, int targetLogicalSubsystem, int targetSSID, 
                                   int deviceAddress ) 
        throws CommandCreationException
    {
        // Propagates any CommandCreationException from building the CCW, such as an encoding
        // failure while writing box names or SSIDs.
        return new PPRCThawCCW( options, 
                                sourceBoxName, sourceLogicalSubsystem, sourceSSID,
                                targetBoxName, targetLogicalSubsystem, targetSSID, 
                                deviceAddress );
    }
 
    @Override
    protected CCWBuffer createCCW( int[] options, 
                                   byte[] ccwBuffer, int ccwBufferActualSize, 
                                   String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID,
                                   String targetBoxName, int targetLogicalSubsystem, int targetSSID, 
                                   int deviceAddress ) 
    {
        // The wrapped buffer keeps its own fields; only the device address and the reported LSS
        // come from these arguments.
        return new PPRCThawCCW( options, 
                                ccwBuffer, ccwBufferActualSize, 
                                sourceBoxName, sourceLogicalSubsystem, sourceSSID,
                                targetBoxName, targetLogicalSubsystem, targetSSID, 
                                deviceAddress );
    }
}
