package com.ibm.csm.server.openswap.comm.msg.io;

/**
 * Represents a SCSI error code that can be returned for an I/O operation.
 */
public class SCSIErrorCode extends ErrorCode{
    /**
     * Constructs this error code object using the given value.
     */
    public SCSIErrorCode(CharSequence error) {
        // ErrorCode rejects null. This subtype only marks the kind of error the text carries.
        super(error);
    }

}
