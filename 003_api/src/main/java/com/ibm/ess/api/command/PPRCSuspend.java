/*
 * Suspends PPRC volume pairs through the PPRCBufferForVolumes base class. The constructor passes
 * all pair data, with source and target volume IDs as arrays, straight to the base. Two createCCW
 * overrides take a single source and target volume ID each and return a PPRCSuspendCCW, either
 * newly built or wrapping an existing buffer. issueToTarget tests option 1, the same option that
 * makes PPRCSuspendCCW set its issue-to-secondary bit and report the target LSS.
 */
package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.command.options.PPRCSuspendOptions;

public class PPRCSuspend extends PPRCBufferForVolumes implements PPRCSuspendOptions
{
    /**
     * Volume IDs arrive as arrays here, while each createCCW call takes one ID per side. The
     * throttle flag and device type are passed through unchanged.
     */
    public PPRCSuspend( int[] options, 
                      String sourceBoxName, int sourceLogicalSubsystem, int[] sourceVolumeID, int sourceSSID,
                      String targetBoxName, int targetLogicalSubsystem, int[] targetVolumeID, int targetSSID,
                      int sourceLssDeviceType,boolean throttle )
        throws CommandCreationException
    {
        super( options, 
                sourceBoxName, sourceLogicalSubsystem, sourceVolumeID, sourceSSID, 
                targetBoxName, targetLogicalSubsystem, targetVolumeID, targetSSID, 
                sourceLssDeviceType, throttle );
    }

    @Override
    protected boolean issueToTarget( int[] options )
    {
        // Returns true only when option 1 is in the given array.
        return hasOption( options, 1 );
    }

    @Override
    protected CCWBuffer createCCW( int[] options, 
                                   String sourceBoxName, int sourceLogicalSubsystem, int sourceVolumeID, int sourceSSID,
                                   String targetBoxName, int targetLogicalSubsystem, int targetVolumeID, int targetSSID, 
                                   int sourceLssDeviceType ) 
        throws CommandCreationException
    {
        // Builds a fresh buffer and propagates any CommandCreationException from the
        // PPRCSuspendCCW constructor.
        return new PPRCSuspendCCW( options, 
                                                   sourceBoxName, sourceLogicalSubsystem, sourceVolumeID, sourceSSID,
                                                   targetBoxName, targetLogicalSubsystem, targetVolumeID, targetSSID, 
                                                   sourceLssDeviceType );
    }

    @Override
    protected CCWBuffer createCCW( int[] options, 
                                   byte[] ccwBuffer, int ccwBufferActualSize, 
                                   String sourceBoxName, int sourceLogicalSubsystem, int sourceVolumeID, int sourceSSID,
                                   String targetBoxName, int targetLogicalSubsystem, int targetVolumeID, int targetSSID, 
                                   int sourceLssDeviceType ) 
    {
        // Wraps an existing ccwBuffer of ccwBufferActualSize bytes and declares no checked
        // exception. PPRCSuspendCCW still applies its option bits to that buffer.
        return new PPRCSuspendCCW( options, 
                                   ccwBuffer, ccwBufferActualSize, 
                                   sourceBoxName, sourceLogicalSubsystem, sourceVolumeID, sourceSSID,
                                   targetBoxName, targetLogicalSubsystem, targetVolumeID, targetSSID, 
                                   sourceLssDeviceType );
    }

}
