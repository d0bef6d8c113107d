/*
 * Base for single read-subsystem-data CCWs. Every constructor writes device type, source LSS and
 * source volume into bytes 2, 4 and 5, and subclasses then add suborder byte 6 and their request
 * fields. A constructor either builds a fresh buffer with suborder 0x18, which may be trimmed, or
 * wraps a caller-supplied buffer and its actual size. The peer LSS and volume arguments are
 * accepted, but only the source values are written.
 */
package com.ibm.ess.api.query;

import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.tools.ByteArrayConverter;

public abstract class ReadSubSystemDataCCW extends CCWBuffer
{

    /**
     * Stays -1 when the peer-argument constructor without a buffer is used, because that path
     * never assigns it.
     */
    private int lssNumber = -1;

    private static final byte DSO_SUBORDER = 0x18;

    public static final int DEFAULT_TRIM = 0x20;

    public ReadSubSystemDataCCW(int[] options, int deviceType, int sourceLogicalSubsystem, int volumeID)
    {
        // Uses the default trim of 0x20, which is 32 bytes.
        this(DEFAULT_TRIM, options, deviceType, sourceLogicalSubsystem, volumeID);

        // Each value is cast to a byte and keeps only its low 8 bits, so a volume ID of 0x1FF is
        // written as 0xFF.
        setByteValue(2, (byte) deviceType);
        setByteValue(4, (byte) sourceLogicalSubsystem);
        setByteValue(5, (byte) volumeID);
    }

    public ReadSubSystemDataCCW(int[] options, int deviceType, int sourceLogicalSubsystem, int sourceVolumeID, int peerLogicalSubsystem,
            int peerVolumeID)
    {
        this(true, options, deviceType, sourceLogicalSubsystem, sourceVolumeID, peerLogicalSubsystem, peerVolumeID);
        setByteValue(2, (byte) deviceType);
        setByteValue(4, (byte) sourceLogicalSubsystem);
        setByteValue(5, (byte) sourceVolumeID);
    }

    public ReadSubSystemDataCCW(int[] options, byte[] ccwBuffer, int ccwBufferActualSize, int deviceType, int sourceLogicalSubsystem, int sourceVolumeID, int peerLogicalSubsystem,
            int peerVolumeID)
    {
        // Hands the caller's buffer and actual size to the superclass instead of building a new
        // buffer.
        super(2,ccwBuffer, ccwBufferActualSize, options, ByteArrayConverter.buildByteArrayFromInteger(sourceVolumeID));
        setByteValue(2, (byte) deviceType);
        setByteValue(4, (byte) sourceLogicalSubsystem);
        setByteValue(5, (byte) sourceVolumeID);

        lssNumber = sourceLogicalSubsystem;
    }

    public ReadSubSystemDataCCW(int[] options, byte[] ccwBuffer, int ccwBufferActualSize, int deviceType, int sourceLogicalSubsystem, int sourceVolumeID)
    {
        super(2,ccwBuffer, ccwBufferActualSize, options, ByteArrayConverter.buildByteArrayFromInteger(sourceVolumeID));
        setByteValue(2, (byte) deviceType);
        setByteValue(4, (byte) sourceLogicalSubsystem);
        setByteValue(5, (byte) sourceVolumeID);

        lssNumber = sourceLogicalSubsystem;
    }

    // The boolean parameter only distinguishes this constructor; no trimming is done here.
    private ReadSubSystemDataCCW(boolean trimCCWBuffer, int[] options, int deviceType, int sourceLogicalSubsystem, int sourceVolumeID,
            int peerLogicalSubsystem, int peerVolumeID)
    {

        super(2, DSO_SUBORDER, options, ByteArrayConverter.buildByteArrayFromInteger(sourceVolumeID));
        setByteValue(2, (byte) deviceType);
        setByteValue(4, (byte) sourceLogicalSubsystem);
        setByteValue(5, (byte) sourceVolumeID);
    }

    public ReadSubSystemDataCCW(int trimCCWBuffer, int[] options, int deviceType, int sourceLogicalSubsystem, int sourceVolumeID)
    {

        super(2, DSO_SUBORDER, options, ByteArrayConverter.buildByteArrayFromInteger(sourceVolumeID));
        setByteValue(2, (byte) deviceType);
        setByteValue(4, (byte) sourceLogicalSubsystem);
        setByteValue(5, (byte) sourceVolumeID);
        lssNumber = sourceLogicalSubsystem;

        // A trim length of 0 leaves the buffer at the size the superclass created.
        if (trimCCWBuffer != 0)
        {
            trimCCWBuffer(trimCCWBuffer);
        }
    }

    @Override
    public int getLSSNumber()
    {
        return lssNumber;
    }

}
