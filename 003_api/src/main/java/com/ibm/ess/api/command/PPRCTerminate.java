/*
 * Terminates PPRC volume pairs through the PPRCBufferForVolumes base class. The constructor hands
 * all pair data, with volume IDs as arrays, to the base. Two createCCW overrides each take one
 * source and one target volume ID and return a PPRCTerminateCCW, either newly built or wrapping an
 * existing buffer. issueToTarget tests option 1, which PPRCTerminateCCW also uses to set its
 * issue-to-secondary bit and to report the target LSS.
 */
package com.ibm.ess.api.command;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.command.options.PPRCTerminateOptions;

public class PPRCTerminate extends PPRCBufferForVolumes implements PPRCTerminateOptions
{
    /**
     * The throttle flag and device type go to the base unchanged, and no options are checked here.
     */
    public PPRCTerminate( int[] options, 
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
        // Returns true only when option 1 is present in the array passed in, not in any stored
        // options.
        return hasOption( options, 1 );
    }


    @Override
    protected CCWBuffer createCCW( int[] options, 
                               String sourceBoxName, int sourceLogicalSubsystem, int sourceVolumeID, int sourceSSID,
                               String targetBoxName, int targetLogicalSubsystem, int targetVolumeID, int targetSSID, 
                               int sourceLssDeviceType ) 
        throws CommandCreationException
    {
        // Builds and trims a new buffer, and propagates any CommandCreationException from the
        // PPRCTerminateCCW constructor.
        return new PPRCTerminateCCW( options, 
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
        // Wraps the caller's buffer. This path neither throws CommandCreationException nor trims
        // the buffer, but the option bits are still applied.
        return new PPRCTerminateCCW( options, 
                                 ccwBuffer, ccwBufferActualSize, 
                                 sourceBoxName, sourceLogicalSubsystem, sourceVolumeID, sourceSSID,
                                 targetBoxName, targetLogicalSubsystem, targetVolumeID, targetSSID, 
                                 sourceLssDeviceType );
    }

}
