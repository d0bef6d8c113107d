package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.command.CommandCreationException;
import com.ibm.ess.api.tools.ByteArrayConverter;

public abstract class ReadSubSystemData extends CCWBuffer
{
    /**
     * <b>The getCCWCommandBuffer method of this class will not create a fully
     * formed CCWBuffer to be run. The only available buffers are in the
     * extending classes.</b>
     */
    public ReadSubSystemData(int[] options, int deviceType, int logicalSubsystem, int[] volumeID) throws CommandCreationException
    {
        // The volume array is converted before the null and empty checks below, because the super
        // call must come first.
        super(2, (byte) 0, options, ByteArrayConverter.buildByteArrayFromIntArray(volumeID));
        if (volumeID == null)
        {
            throw new CommandCreationException("volumeID input is null");
        }
        if (volumeID.length == 0)
        {
            throw new CommandCreationException("volumeID/TargetVolumeID length is zero");
        }

        // Trims this base buffer to 32 bytes. Subclasses supply the command buffers actually sent.
        trimCCWBuffer(32);
    }
}
